/*
 * Starts and dispatches RemoteIntentService work. IntentBuilder_ builds an intent carrying
 * ACTION_FETCH_ALL and the userUid extra, and onHandleIntent turns that intent back into a
 * fetchAll call. onCreate injects the two facades before any intent is handled.
 */
package com.up5.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.up5.data.PersistenceFacade_;
import com.up5.data.RemoteFacade_;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class RemoteIntentService_
    extends RemoteIntentService
{
    public final static String ACTION_FETCH_ALL = "com.up5.action.FETCH_ALL";
    public final static String USER_UID_EXTRA = "userUid";

    public static RemoteIntentService_.IntentBuilder_ intent(Context context) {
        return new RemoteIntentService_.IntentBuilder_(context);
    }

    private void init_() {
        remoteFacade = RemoteFacade_.getInstance_(this);
        persistenceFacade = PersistenceFacade_.getInstance_(this);
    }

    @Override
    public void onCreate() {
        // The facades are set before super.onCreate, so they exist before any intent reaches
        // onHandleIntent.
        init_();
        super.onCreate();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        String action = intent.getAction();
        // Other actions, and a FETCH_ALL intent without extras, are ignored. If the extras lack
        // userUid, fetchAll receives null.
        if (ACTION_FETCH_ALL.equals(action)) {
            Bundle extras_ = intent.getExtras();
            if (extras_!= null) {
                String userUid = extras_.getString(USER_UID_EXTRA);
                super.fetchAll(userUid);
            }
        }
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<RemoteIntentService_.IntentBuilder_>
    {


        public IntentBuilder_(Context context) {
            super(context, RemoteIntentService_.class);
        }

        /**
         * Sets both the action and the userUid extra, the two things onHandleIntent needs to reach
         * fetchAll.
         */
        public RemoteIntentService_.IntentBuilder_ fetchAll(String userUid) {
            action(ACTION_FETCH_ALL);
            super.extra(USER_UID_EXTRA, userUid);
            return this;
        }

    }

}

/*
 * Forwards each push intent to the notification service and keeps the device awake until that
 * service is done. onReceive retargets the incoming intent at GcmNotificationService_ in this
 * package. It starts the service through startWakefulService, which takes the wake lock and adds
 * its id to the intent.
 */
package com.up5.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.up5.util.LogUtils;

import org.androidannotations.annotations.EReceiver;

/**
 * Receives push (GCM) intents and hands them, unchanged, to GcmNotificationService_ while holding
 * a wake lock. The service releases the lock through completeWakefulIntent.
 */
@EReceiver
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    public static final String TAG = LogUtils.makeLogTag(GcmBroadcastReceiver.class.getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {
        // The same intent goes on, so the service reads the push extras and message type from it.
        ComponentName component = new ComponentName(context.getPackageName(), GcmNotificationService_.class.getName());
        // setComponent changes the incoming intent in place and returns it, so the explicit target
        // replaces the routing that brought the intent here.
        startWakefulService(context, intent.setComponent(component));
        LogUtils.LOGD(TAG, "Push intent handed to " + component.getClassName());
        // Only an ordered broadcast (as the push service sends) takes a result code.
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
    }
}

/*
 * Extends GcmNotificationService with the beans it needs and a builder for its start intent.
 * onCreate fills commandHelper, persistenceFacade and remoteFacade from their singletons before
 * the base class runs. intent(...) targets this subclass, the same component GcmBroadcastReceiver
 * starts.
 */
package com.up5.service;

import android.content.Context;

import com.up5.data.PersistenceFacade_;
import com.up5.data.RemoteFacade_;
import com.up5.data.db.CommandHelper_;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class GcmNotificationService_
    extends GcmNotificationService
{

    /**
     * Builds the start intent for this generated class rather than the annotated base.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    private void init_() {
        commandHelper = CommandHelper_.getInstance_(this);
        persistenceFacade = PersistenceFacade_.getInstance_(this);
        remoteFacade = RemoteFacade_.getInstance_(this);
    }

    @Override
    public void onCreate() {
        // Inject the beans before super.onCreate(), so they are set before any intent is handled.
        init_();
        super.onCreate();
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            // The builder's intent names GcmNotificationService_ as its component.
            super(context, GcmNotificationService_.class);
        }

    }

}

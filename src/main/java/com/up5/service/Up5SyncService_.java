package com.up5.service;

import android.content.Context;

import com.up5.data.PersistenceFacade_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class Up5SyncService_
    extends Up5SyncService
{

    /**
     * Builds the start intent for this generated class rather than the annotated base.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    private void init_() {
        persistenceFacade = PersistenceFacade_.getInstance_(this);
    }

    @Override
    public void onCreate() {
        // Inject the bean before super.onCreate(), so it is set before any base-class code runs.
        init_();
        super.onCreate();
    }

    @SuppressWarnings({
        "all"
    })
    @Override
    public void resetCommands() {
        // Runs the base resetCommands on the executor with no delay. Any Throwable goes to the default
        // uncaught handler, so it is not lost on the worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    Up5SyncService_.super.resetCommands();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            super(context, Up5SyncService_.class);
        }

    }

}

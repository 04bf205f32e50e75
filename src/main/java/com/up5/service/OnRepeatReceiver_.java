/*
 * Wraps OnRepeatReceiver so its beans are set and its process method runs off the main thread.
 * onReceive stores the context and injects persistenceFacade and commandHelper before the base
 * onReceive runs. process hands the base work to BackgroundExecutor.
 */
package com.up5.service;

import android.content.Context;
import android.content.Intent;

import com.up5.data.PersistenceFacade_;
import com.up5.data.db.CommandHelper_;

import org.androidannotations.api.BackgroundExecutor;

public final class OnRepeatReceiver_
    extends OnRepeatReceiver
{

    /**
     * The receiving context, saved so that init_ can pass it to the bean factories.
     */
    private Context context_;

    private void init_() {
        persistenceFacade = PersistenceFacade_.getInstance_(this.context_);
        commandHelper = CommandHelper_.getInstance_(this.context_);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Beans are injected from the receiving context before the base onReceive runs.
        this.context_ = context;
        init_();
        super.onReceive(context, intent);
    }

    @Override
    public void process(final Context context) {
        // Runs the base process on the executor with no delay. Any Throwable goes to the default
        // uncaught handler, so it is not lost on the worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    // The call goes through OnRepeatReceiver_.super because, inside the anonymous
                    // task, a plain super would refer to the task's own parent class.
                    OnRepeatReceiver_.super.process(context);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}

/*
 * Supplies CommandHelper's two facades from an Android context and moves pushCommand off the
 * caller's thread. getInstance_ returns a new helper on every call, and rebind replaces the
 * context and fetches both facades again.
 */
package com.up5.data.db;

import android.content.Context;

import com.up5.data.PersistenceFacade_;
import com.up5.data.RemoteFacade_;
import com.up5.data.db.entity.Card;
import com.up5.data.db.entity.Command;

import org.androidannotations.api.BackgroundExecutor;

public final class CommandHelper_
    extends CommandHelper
{

    private Context context_;

    private CommandHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static CommandHelper_ getInstance_(Context context) {
        return new CommandHelper_(context);
    }

    private void init_() {
        persistenceFacade = PersistenceFacade_.getInstance_(context_);
        remoteFacade = RemoteFacade_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void pushCommand(final Command.CommandType type, final Card card) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    CommandHelper_.super.pushCommand(type, card);
                } catch (Throwable e) {
                    // Any throwable from the queued work is passed to the default
                    // uncaught-exception handler, so it is reported rather than lost inside the
                    // task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}

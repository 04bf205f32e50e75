/*
 * Supplies the single PersistenceFacade instance and gives it the application context.
 * getInstance_ creates it on the first call, copies the context into the inherited field through
 * init_, and returns that same object afterwards. The constructor is private, so this method is
 * the only way to get one.
 */
package com.up5.data;

import android.content.Context;

import com.up5.Up5Application;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PersistenceFacade_
    extends PersistenceFacade
{

    private static PersistenceFacade_ instance_;
    private Context context_;

    private PersistenceFacade_(Context context) {
        super();
        context_ = context;
    }

    /**
     * Once made, the instance is returned for any context, null included (field initializers call
     * this before their fragment has an activity). Synchronized because loaders and background
     * tasks may ask for it first.
     */
    public static synchronized PersistenceFacade_ getInstance_(Context context) {
        if (instance_ == null) {
            // Up5Application makes the instance in onCreate; the application stands in for a
            // missing context only if something asks earlier.
            Context appContext = (context != null) ? context.getApplicationContext() : Up5Application.getApplication();
            // The global view-change notifier is set to null while the bean is built and restored
            // afterwards. Creating it therefore registers nothing with a notifier an activity may
            // have active.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new PersistenceFacade_(appContext);
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
    }

}

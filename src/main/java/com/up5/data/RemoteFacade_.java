/*
 * Creates and holds the single RemoteFacade instance and injects its SettingsFacade. Callers must
 * reach it through getInstance_, since the constructor is private.
 */
package com.up5.data;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RemoteFacade_
    extends RemoteFacade
{

    private static RemoteFacade_ instance_;
    private Context context_;

    private RemoteFacade_(Context context) {
        super();
        context_ = context;
    }

    /**
     * Builds the instance on the first call only, keeping the application context so that it
     * outlives the caller; the check is not synchronized.
     */
    public static RemoteFacade_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the bean is built and then restored.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new RemoteFacade_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        settingsFacade = SettingsFacade_.getInstance_(context_);
    }

}

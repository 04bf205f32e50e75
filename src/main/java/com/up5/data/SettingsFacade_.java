/*
 * Creates and holds the single SettingsFacade instance and gives it a Preferences_ built on the
 * application context. Callers must reach it through getInstance_.
 */
package com.up5.data;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingsFacade_
    extends SettingsFacade
{

    private static SettingsFacade_ instance_;
    private Context context_;

    private SettingsFacade_(Context context) {
        super();
        context_ = context;
    }

    /**
     * Creates the instance on the first call only, with no synchronization; later calls return it
     * whatever context they pass.
     */
    public static SettingsFacade_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new SettingsFacade_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // The preferences file name therefore derives from the application context's class.
        prefs = new Preferences_(context_);
    }

}

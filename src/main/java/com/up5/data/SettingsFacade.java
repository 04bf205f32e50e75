/*
 * Typed getters and setters over the stored preferences. Each setter opens an editor, puts a value
 * and applies it, and user fields passed as null remove their key instead.
 */
package com.up5.data;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * Supports Settings.
 *
 */
@EBean(scope = EBean.Scope.Singleton)
public class SettingsFacade {

    @Pref
    protected Preferences_ prefs;

    public String getLocale() {
        return prefs.locale().get();
    }

    public void setLocale(String aLocale) {
        prefs.edit().locale().put(aLocale).apply();
    }

    /**
     * getOr(true) makes a fresh install report a first run, overriding the false default declared
     * for the field.
     */
    public boolean getFirstRun() {
        return prefs.firstRun().getOr(true);
    }

    public void setFirstRun(boolean firstRun) {
        prefs.edit().firstRun().put(firstRun).apply();
    }

    public String getUserId() {
        return prefs.userId().get();
    }

    public void setUserId(String userId) {
        // A null id deletes the key, so a later get returns the empty-string default.
        if (userId == null) {
            prefs.userId().remove();
        } else {
            prefs.edit().userId().put(userId).apply();
        }
    }

    public String getUserName() {
        return prefs.userName().get();
    }

    public void setUserName(String userName) {
        if (userName == null) {
            prefs.userName().remove();
        } else {
            prefs.edit().userName().put(userName).apply();
        }
    }

    public String getUserRefId() {
        return prefs.userRefId().get();
    }

    public void setUserRefId(String userRefId) {
        if (userRefId == null) {
            prefs.userRefId().remove();
        } else {
            prefs.edit().userRefId().put(userRefId).apply();
        }
    }

}

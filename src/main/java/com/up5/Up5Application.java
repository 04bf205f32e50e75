/*
 * Keeps one process-wide reference to the application and wraps the settings singleton that holds
 * the signed-in user. onCreate sets the static instance first, so getApplication works for
 * anything started afterwards. It then applies a stored locale, creates the persistence singleton
 * and starts the sync service. loginAs and logout write the user id, name and ref id through the
 * same settings object, and isLoggedIn and isSuperuser read them back.
 */
package com.up5;

import android.app.Application;

import com.up5.data.PersistenceFacade_;
import com.up5.data.SettingsFacade;
import com.up5.data.SettingsFacade_;
import com.up5.service.RemoteIntentService;
import com.up5.service.Up5SyncService_;
import com.up5.util.LogUtils;
import com.up5.util.Utils;

import java.io.File;
import java.util.UUID;

/**
 * Application class. Holds the current user (stored in SettingsFacade) and, at start, applies the
 * stored language, makes the persistence singleton and starts the sync service.
 */
public class Up5Application extends Application {

    public static final String TAG = LogUtils.makeLogTag(Up5Application.class.getSimpleName());

    /**
     * Team accounts, not bound by the card limit (the same names as in MyCardsFragment).
     */
    private static final String[] SUPERUSERS = {
            "alpha@team.example",
            "bravo@team.example",
            "charlie@team.example",
            "delta@team.example"
    };

    /**
     * Set in onCreate. Static callers that run before the framework calls it get null.
     */
    private static Up5Application instance;

    public static Up5Application getApplication() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        String locale = getSettingsFacade().getLocale();
        // A null or empty stored locale leaves the system language in place.
        if (locale != null && !"".equals(locale)) {
            Utils.applyLanguage(locale);
        }

        // Made here, with this context: CardsListFragment asks for it before it has an activity.
        PersistenceFacade_.getInstance_(this);

        Up5SyncService_.intent(this).start();
        LogUtils.LOGD(TAG, "onCreate(..)");
    }

    public boolean isLoggedIn() {
        String userUid = getUserUid();
        // Logged in means a stored user id that is neither null nor empty. logout sets it to null,
        // so this turns false.
        return userUid != null && !"".equals(userUid);
    }

    /**
     * Stores the user, then fetches the user's own and saved cards in the background.
     */
    public void loginAs(String userUid, String userName) {
        SettingsFacade settingsFacade = getSettingsFacade();
        settingsFacade.setUserId(userUid);
        settingsFacade.setUserName(userName);
        RemoteIntentService.initAll(userUid);
    }

    public void logout() {
        SettingsFacade settingsFacade = getSettingsFacade();
        settingsFacade.setUserId(null);
        settingsFacade.setUserName(null);
        // The ref id is cleared here as well, though loginAs never sets it.
        settingsFacade.setUserRefId(null);
    }

    public String getUserUid() {
        return getSettingsFacade().getUserId();
    }

    public String getUserName() {
        return getSettingsFacade().getUserName();
    }

    public String getUserRefId() {
        return getSettingsFacade().getUserRefId();
    }

    /**
     * True for the team accounts.
     */
    public boolean isSuperuser() {
        String userName = getUserName();
        for (String superuser : SUPERUSERS) {
            // equals is called on the constant, so a null user name (logged out) gives false
            // rather than throwing.
            if (superuser.equals(userName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A new file name in the app's own storage (external files dir, or the internal one when no
     * external storage is mounted). The file itself is not created.
     */
    public File getRandomPhoto() {
        File dir = getExternalFilesDir(null);
        if (dir == null) {
            dir = getFilesDir();
        }
        if (!dir.exists() && !dir.mkdirs()) {
            LogUtils.LOGE(TAG, "Can't create directory " + dir);
        }
        // A random UUID in the name makes every call return a new path, such as photo_<uuid>.jpg.
        // A directory that can't be created is only logged, and the path is still returned.
        return new File(dir, "photo_" + UUID.randomUUID().toString() + ".jpg");
    }

    private SettingsFacade getSettingsFacade() {
        return SettingsFacade_.getInstance_(this);
    }
}

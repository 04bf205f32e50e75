/*
 * Hosts the settings screen. The preference fragment is added on first creation, and init titles
 * the action bar after the views are bound. The fragment's two callbacks are answered here.
 * Turning login on starts LoginActivity_ for a result and rebuilds the fragment when it returns.
 * Turning it off logs out through remoteFacade, and sync runs only for a logged-in user.
 */
package com.up5.ui.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.up5.R;
import com.up5.Up5Application;
import com.up5.data.RemoteFacade;
import com.up5.service.RemoteIntentService;
import com.up5.ui.fragments.BackPressedListener;
import com.up5.ui.fragments.SettingsFragment;
import com.up5.util.LogUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;

/**
 * Hosts the preference screen, SettingsFragment, in R.id.container of the framework fragment
 * manager, and acts on its login switch and sync item.
 */
@EActivity(R.layout.common_container)
public class SettingsActivity extends ActionBarActivity implements SettingsFragment.OnLoginListener, SettingsFragment.OnSyncListener {

    /**
     * Built from the subclass name, so log lines carry SettingsActivity_.
     */
    public static final String TAG = LogUtils.makeLogTag(SettingsActivity_.class.getSimpleName());

    /**
     * Filled by SettingsActivity_.init_ before this class's onCreate runs, so the fragment
     * callbacks find it set.
     */
    @Bean
    protected RemoteFacade remoteFacade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on first creation. After recreation the manager restores the tagged fragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, SettingsFragment.newInstance(), SettingsFragment.TAG).commit();
        }
    }

    /**
     * Called from SettingsActivity_.onViewChanged, after setContentView, when the support action
     * bar can be reached.
     */
    @AfterViews
    protected void init() {
        getSupportActionBar().setTitle(R.string.drawer_settings);
    }

    /**
     * Switching on opens the login screen, whose result refreshes the preferences. Switching off
     * logs out at once.
     */
    @Override
    public void onLoginChanged(boolean isLogined) {
        if (isLogined) {
            LoginActivity_.intent(this).startForResult(LoginActivity.LOGIN_REQUEST_CODE);
            // Called right after the start, so the login screen slides in from the right.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            remoteFacade.logout();
        }
    }

    /**
     * Does nothing when logged out. Otherwise it starts a full sync for the current user's uid.
     */
    @Override
    public void onSync() {
        Up5Application app = Up5Application.getApplication();
        if (app.isLoggedIn()) {
            RemoteIntentService.initAll(app.getUserUid());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Whether the login succeeded or was cancelled, a new fragment reads the stored login
        // state, so the switch, its summary and the sync item show it.
        if (requestCode == LoginActivity.LOGIN_REQUEST_CODE) {
            LogUtils.LOGD(TAG, "login result " + resultCode);
            // replace, not add, so the old fragment is removed and only one stays under
            // SettingsFragment.TAG.
            getFragmentManager().beginTransaction().replace(R.id.container, SettingsFragment.newInstance(), SettingsFragment.TAG).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment sets the result (locale change) and finishes the activity itself.
        Fragment fragment = getFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        if (fragment instanceof BackPressedListener) {
            ((BackPressedListener) fragment).onBackButtonPressed();
        } else {
            super.onBackPressed();
        }
    }
}

/*
 * Shows the app's settings list and keeps it in step with the settings facade: login state,
 * language, sync and build entries. The hosting activity must implement both listener interfaces;
 * login changes and sync requests are handed to it, while language changes are stored and applied
 * here. After each login or language change the entries are re-read from the facade, and on exit
 * the activity receives whether the language was changed.
 */
package com.up5.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.up5.R;
import com.up5.data.SettingsFacade;
import com.up5.util.LogUtils;
import com.up5.util.Up5ListPreference;
import com.up5.util.Utils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;

@EFragment
public class SettingsFragment extends PreferenceFragment implements BackPressedListener {

    public static final String TAG = LogUtils.makeLogTag(SettingsFragment.class.getSimpleName());

    @Bean
    protected SettingsFacade settingsFacade;
    private OnLoginListener mLoginCallback;
    private OnSyncListener mSyncCallback;
    /**
     * Set once any language change is accepted and reported to the activity in handleExit.
     */
    private boolean isLocaleChanged;

    public static SettingsFragment newInstance() {
        return new SettingsFragment_();
    }

    /**
     * Implemented by the host activity, which performs the actual login or logout.
     */
    public interface OnLoginListener {
        public void onLoginChanged(boolean isLogined);
    }

    public interface OnSyncListener {
        public void onSync();
    }

    /**
     * Both casts must succeed; a host lacking either interface makes attaching throw
     * ClassCastException.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        try {
            mLoginCallback = (OnLoginListener)activity;
            mSyncCallback = (OnSyncListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnLoginListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        setHasOptionsMenu(true);

        // Loads the entries whose keys init and initPreferences look up: login, locale, sync and
        // build.
        addPreferencesFromResource(R.xml.settings);
    }

    @AfterViews
    protected void init() {
        initPreferences();

        final SwitchPreference loginPreference = (SwitchPreference)findPreference("login");
        loginPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                // The host receives the switch's new value; initPreferences then redraws from what
                // the facade now holds.
                mLoginCallback.onLoginChanged((Boolean)newValue);
                initPreferences();
                return true;
            }
        });

        final Up5ListPreference localePreference = (Up5ListPreference)findPreference("locale");
        localePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                // Concatenation turns the chosen value into a string for the facade and the
                // language helper.
                final String lang = "" + newValue;
                settingsFacade.setLocale(lang);
                Utils.applyLanguage(lang);
                // Reapplies titles from resources so they appear in the newly applied language.
                initPreferences();
                isLocaleChanged = true;
                return true;
            }
        });

        // initPreferences, run above and on every login switch change, sets its enabled state.
        final Preference sync = findPreference("sync");
        sync.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {
                mSyncCallback.onSync();
                return true;
            }
        });

        final Preference version = findPreference("build");
        version.setSummary("0.45");
    }

    /**
     * Derives every entry's state from the settings facade instead of the widgets' own values, so
     * repeated calls are harmless.
     */
    private void initPreferences() {
        final SwitchPreference loginPreference = (SwitchPreference)findPreference("login");
        // Logged in means a user id that is neither null nor empty, e.g. an id of "" counts as
        // logged out and disables sync.
        final boolean isLogined = (settingsFacade.getUserId() != null) && !"".equals(settingsFacade.getUserId());
        loginPreference.setChecked(isLogined);
        if (isLogined) {
            loginPreference.setTitle(R.string.login_title_on);
            loginPreference.setSummaryOn(settingsFacade.getUserName());
        } else {
            loginPreference.setTitle(R.string.login_title_off);
            loginPreference.setSummaryOff(R.string.login_summary_off);
        }

        final Up5ListPreference localePreference = (Up5ListPreference)findPreference("locale");
        localePreference.setValue(settingsFacade.getLocale());
        // Titles are set from resources here rather than only in XML so a language change redraws
        // them.
        localePreference.setTitle(R.string.language_title);

        final Preference sync = findPreference("sync");
        sync.setEnabled(isLogined);
        sync.setTitle(R.string.settings_sync_title);
        sync.setSummary(R.string.settings_sync_summary);

        final Preference version = findPreference("build");
        version.setTitle(R.string.settings_build_title);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                handleExit();
                break;
        }

        return true;
    }

    @Override
    public void onBackButtonPressed() {
        handleExit();
    }

    private void handleExit() {
        final Activity activity = getActivity();
        final Intent resultIntent = new Intent();
        resultIntent.putExtra("locale_changed", isLocaleChanged);
        // The result is always RESULT_OK; the extra tells the caller whether to react to a
        // language change.
        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

}

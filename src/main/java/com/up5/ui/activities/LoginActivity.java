/*
 * Hosts a single login fragment in a container and passes back presses to it. The fragment is
 * added only on first creation, and after recreation the fragment manager restores it. That is why
 * onBackPressed looks it up by tag instead of using the field, which stays null in that case. If
 * the fragment found does not implement BackPressedListener, the default back handling runs.
 */
package com.up5.ui.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;

import com.up5.R;
import com.up5.ui.fragments.BackPressedListener;
import com.up5.ui.fragments.LoginFragment;
import com.up5.util.LogUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.common_container)
public class LoginActivity extends ActionBarActivity {

    public static final String TAG = LogUtils.makeLogTag(LoginActivity_.class.getSimpleName());

    public static final String LOGIN_LOGGED_IN = "logged_in";

    public static final int LOGIN_REQUEST_CODE = 0;

    private LoginFragment loginFragment;

    private void initFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (loginFragment == null) {
            loginFragment = LoginFragment.newInstance();
            fragmentManager.beginTransaction().add(R.id.container, loginFragment, LoginFragment.TAG).commit();
        }
    }

    /**
     * Nulls the field after removal, so a later initFragments adds a new fragment instead of
     * skipping.
     */
    private void resetFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (loginFragment != null) {
            fragmentManager.beginTransaction().remove(loginFragment).commit();
            loginFragment = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the restored fragment already sits in the container, so adding another
        // would duplicate it.
        if (savedInstanceState == null) {
            initFragments();
        }
    }

    @AfterViews
    protected void init() {
        // Clears the action bar title on API 11 and later; older versions keep the default title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setTitle("");
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG);
        if (fragment instanceof BackPressedListener) {
            ((BackPressedListener) fragment).onBackButtonPressed();
        } else {
            super.onBackPressed();
        }
    }
}

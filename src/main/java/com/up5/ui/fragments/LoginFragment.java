/*
 * Closing path for LoginActivity's login form. Every exit stops the progress indicator, and only a
 * logged-in user with a live activity ends the screen.
 */
package com.up5.ui.fragments;

import android.app.Activity;
import android.content.Intent;

import com.up5.R;
import com.up5.ui.activities.LoginActivity;
import com.up5.util.LogUtils;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;

/**
 * The login form of LoginActivity. A successful login or registration returns RESULT_OK with
 * LoginActivity.LOGIN_LOGGED_IN set and closes the screen; a failure keeps it open with the error.
 */
@EFragment(R.layout.fragment_login)
public class LoginFragment extends BaseLoginFragment {

    public static final String TAG = LogUtils.makeLogTag(LoginFragment_.class.getSimpleName());

    public static LoginFragment newInstance() {
        return new LoginFragment_();
    }

    @Override
    @UiThread
    protected void handleExit() {
        // Sent on every exit, so a failed attempt also stops the progress indicator.
        handler.sendEmptyMessage(MESSAGE_DISMISS_PROGRESS);

        final Activity activity = getActivity();
        // A detached fragment has no activity, so nothing is returned. A failed login leaves the
        // screen open.
        if (isLoggedIn && activity != null) {
            final Intent result = new Intent();
            result.putExtra(LoginActivity.LOGIN_LOGGED_IN, true);
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
            // Called right after finish so this slide animation replaces the default closing one.
            activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    }
}

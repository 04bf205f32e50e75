/*
 * Login form shown as a titled dialog. When the shared login flow exits, it always hides the
 * progress indicator, but closes the dialog only when the user is now logged in and the fragment
 * is still added.
 */
package com.up5.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;

import com.up5.R;
import com.up5.util.LogUtils;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;

/**
 * The login form as a dialog, opened when an action needs a logged-in user. It closes itself
 * after a successful login or registration; a failure keeps it open with the error.
 */
@EFragment(R.layout.fragment_login)
public class LoginDialogFragment extends BaseLoginFragment {

    public static final String TAG = LogUtils.makeLogTag(LoginDialogFragment_.class.getSimpleName());

    public static LoginDialogFragment newInstance() {
        // Returns the generated subclass, which binds the form's views and moves the login work
        // off the UI thread.
        return new LoginDialogFragment_();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.dialog_login);
        return dialog;
    }

    @Override
    @UiThread
    protected void handleExit() {
        // Sent on every exit, so a failed attempt also stops the progress indicator.
        handler.sendEmptyMessage(MESSAGE_DISMISS_PROGRESS);

        // Allowing state loss, because the remote call may end while the activity is stopped.
        if (isLoggedIn && isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}

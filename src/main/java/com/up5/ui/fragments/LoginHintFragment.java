package com.up5.ui.fragments;

import android.app.Activity;

import com.up5.R;
import com.up5.util.LogUtils;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;

@EFragment(R.layout.fragment_login_hint)
public class LoginHintFragment extends BaseLoginFragment {

    @SuppressWarnings("UnusedDeclaration")
    public static final String TAG = LogUtils.makeLogTag(LoginHintFragment_.class.getSimpleName());

    private SettingsFragment.OnLoginListener mLoginCallback;

    public static LoginHintFragment newInstance() {
        return new LoginHintFragment_();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement OnLoginListener. Otherwise, attaching fails with a
            // message that names the activity.
            mLoginCallback = (SettingsFragment.OnLoginListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnLoginListener");
        }
    }

    @Override
    @UiThread
    protected void handleExit(){
        // Runs on the UI thread. The handler gets MESSAGE_DISMISS_PROGRESS before the login state is
        // reported to the host.
        handler.sendEmptyMessage(MESSAGE_DISMISS_PROGRESS);
        // Away from the screen the host cannot change its fragments; its onPostResume shows the
        // login state when the screen returns.
        if (isResumed()) {
            mLoginCallback.onLoginChanged(isLoggedIn);
        }
    }
}

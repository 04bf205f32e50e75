/*
 * Login and register flow. A button click hides the last error, shows a single progress dialog and
 * starts the remote call on a background thread with the trimmed user name and the raw password.
 * Whether the call succeeds or throws, the resulting login state is stored in isLoggedIn, and a
 * refusal or failure becomes error text shown on the UI thread. handleExit then runs on the
 * background thread and must post MESSAGE_DISMISS_PROGRESS to handler, which dismisses the dialog
 * on the main thread. progressDialog is touched only from the click methods and the handler, both
 * on the main thread.
 */
package com.up5.ui.fragments;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.up5.R;
import com.up5.Up5Application;
import com.up5.data.RemoteFacade;
import com.up5.data.remote.RemoteFacadeException;
import com.up5.util.LogUtils;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * The login / register form shared by the login screen, the login dialog and the login hint. It is
 * a DialogFragment, so a subclass works both inside a layout and shown as a dialog. Subclasses
 * decide in handleExit what happens once the remote call is over.
 */
@EFragment
public abstract class BaseLoginFragment extends DialogFragment {

    private static final String TAG = LogUtils.makeLogTag(BaseLoginFragment.class);

    /**
     * The message that dismisses the progress dialog shown while the remote call runs.
     */
    protected static final int MESSAGE_DISMISS_PROGRESS = 0;

    @Bean
    protected RemoteFacade remoteFacade;

    @ViewById
    protected EditText userName;

    @ViewById
    protected EditText password;

    @ViewById
    protected TextView loginError;

    /**
     * The login state after the last login or register call; read by handleExit.
     */
    protected boolean isLoggedIn;

    /**
     * Shown in the activity's support fragment manager, so it outlives this fragment when a
     * subclass dismisses itself before MESSAGE_DISMISS_PROGRESS is handled.
     */
    private ProgressDialogFragment progressDialog;

    /**
     * Main-looper handler. Empty message MESSAGE_DISMISS_PROGRESS dismisses the progress dialog.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // Any other message code goes to the default Handler method, which does nothing with
            // it.
            if (msg.what == MESSAGE_DISMISS_PROGRESS) {
                dismissProgress();
            } else {
                super.handleMessage(msg);
            }
        }
    };

    @Click
    protected void loginButtonClicked() {
        prepareRequest();
        // Only the name is trimmed; the password is sent exactly as typed.
        login(userName.getText().toString().trim(), password.getText().toString());
    }

    @Click
    protected void registerButtonClicked() {
        prepareRequest();
        register(userName.getText().toString().trim(), password.getText().toString());
    }

    /**
     * Hides the error of a previous attempt and shows the progress dialog.
     */
    private void prepareRequest() {
        loginError.setVisibility(View.GONE);
        showProgress();
    }

    private void showProgress() {
        FragmentActivity activity = getActivity();
        // A second click while the dialog is up shows no second dialog. Without an attached
        // activity, nothing is shown.
        if (activity != null && progressDialog == null) {
            progressDialog = ProgressDialogFragment.newInstance();
            progressDialog.show(activity.getSupportFragmentManager(), ProgressDialogFragment.TAG);
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            // The manager is gone once the activity is destroyed; then there is nothing to remove.
            // Allowing state loss, because the call may end while the activity is stopped.
            if (progressDialog.getFragmentManager() != null) {
                progressDialog.dismissAllowingStateLoss();
            }
            // Cleared even when nothing was removed, so the next click can show a new dialog.
            progressDialog = null;
        }
    }

    /**
     * Runs off the UI thread. A successful login stores the user through Up5Application.loginAs.
     */
    @Background
    protected void login(String name, String password) {
        try {
            remoteFacade.login(name, password);
        } catch (RemoteFacadeException e) {
            LogUtils.LOGE(TAG, "Login failed: " + e.getMessage(), e);
            showError(errorMessage(e));
        } finally {
            // Runs on success and on failure alike, so handleExit always follows and the dialog
            // can always be dismissed. The state is read back from remoteFacade rather than
            // assumed from the outcome.
            isLoggedIn = remoteFacade.isLoggedIn();
            handleExit();
        }
    }

    /**
     * Runs off the UI thread. A successful registration logs the new user in.
     */
    @Background
    protected void register(String name, String password) {
        try {
            remoteFacade.register(name, password);
        } catch (RemoteFacadeException e) {
            LogUtils.LOGE(TAG, "Registration failed: " + e.getMessage(), e);
            showError(errorMessage(e));
        } finally {
            isLoggedIn = remoteFacade.isLoggedIn();
            handleExit();
        }
    }

    /**
     * RemoteFacade throws with a readable message and no cause when the service refuses (wrong
     * password, taken name). With a cause, the call itself failed and the message is the cause's
     * technical text, so the user gets the generic "not available" message instead.
     */
    private static String errorMessage(RemoteFacadeException e) {
        // Example: an exception with a cause gives error_service_not_available; no cause and
        // message "X" gives "X"; a null message also falls back to the generic text.
        if (e.getCause() != null || e.getMessage() == null) {
            return Up5Application.getApplication().getString(R.string.error_service_not_available);
        }
        return e.getMessage();
    }

    @UiThread
    protected void showError(String message) {
        loginError.setText(message);
        loginError.setVisibility(View.VISIBLE);
    }

    /**
     * Called on the background thread at the end of every login or register call; subclasses
     * move it to the UI thread. It must send MESSAGE_DISMISS_PROGRESS to dismiss the progress dialog.
     */
    protected abstract void handleExit();
}

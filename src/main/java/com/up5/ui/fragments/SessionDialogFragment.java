/*
 * Drives a three-panel card-session dialog, with switchView keeping one panel visible. In the
 * first panel, Start moves to the second panel, shows a spinner, asks the server for a session
 * code on a background thread and then displays it; Stop there ends that session on the server and
 * closes the dialog. Join moves to the third panel, where a keypad builds a PIN_LENGTH-digit code,
 * and OK with a full code closes the dialog. sessionUid is shared: it holds the typed digits or
 * the code from the server, and stopSession sends whatever it holds. Background methods reach
 * views only through the @UiThread methods.
 */
package com.up5.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.up5.R;
import com.up5.Up5Application;
import com.up5.data.PersistenceFacade;
import com.up5.data.RemoteFacade;
import com.up5.data.remote.RemoteFacadeException;
import com.up5.util.LogUtils;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;

@EFragment
public class SessionDialogFragment extends DialogFragment {
    public static final String TAG = LogUtils.makeLogTag(SessionDialogFragment_.class.getSimpleName());

    /**
     * The keypad stops adding digits at this length, and OK acts only at exactly this length.
     */
    public static final int PIN_LENGTH = 4;

    @Bean
    protected PersistenceFacade persistenceFacade;

    @Bean
    protected RemoteFacade remoteFacade;

    /**
     * Starts empty so the keypad length checks work before any input. Start and Stop replace it
     * with values returned by the server.
     */
    private String sessionUid = "";

    public static SessionDialogFragment newInstance(String cardUid) {
        SessionDialogFragment f = new SessionDialogFragment_();

        Bundle args = new Bundle();
        args.putString("com.up5.CARD_UID", cardUid);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Read with the same key that newInstance stores it under.
        final String cardUid  = args.getString("com.up5.CARD_UID");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.fragment_session_dialog, null);

        alertDialogBuilder.setView(dialogLayout);

        Button session1BtnStart = (Button) dialogLayout.findViewById(R.id.session1BtnStart);
        session1BtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preStartSession(cardUid, dialogLayout);
            }
        });
        Button session1BtnJoin = (Button) dialogLayout.findViewById(R.id.session1BtnJoin);

        session1BtnJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchView(R.id.session3Layout, dialogLayout);
            }
        });
        Button session2BtnStop = (Button) dialogLayout.findViewById(R.id.session2BtnStop);
        session2BtnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopSession(cardUid, dialogLayout);
            }
        });

        final TextView session3PIN = (TextView)dialogLayout.findViewById(R.id.session3PIN);
        // The ten digit buttons share one listener body, which maps the clicked view's id to its
        // digit.
        int[] ids = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9, R.id.btn0};
        for(int id: ids) {
            Button button  = (Button) dialogLayout.findViewById(id);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For example, after "123" a press of 4 gives "1234"; further presses are
                    // ignored until backspace removes a digit.
                    if (sessionUid.length() < PIN_LENGTH) {
                        switch (view.getId()) {
                            case R.id.btn1: sessionUid += "1"; break;
                            case R.id.btn2: sessionUid += "2"; break;
                            case R.id.btn3: sessionUid += "3"; break;
                            case R.id.btn4: sessionUid += "4"; break;
                            case R.id.btn5: sessionUid += "5"; break;
                            case R.id.btn6: sessionUid += "6"; break;
                            case R.id.btn7: sessionUid += "7"; break;
                            case R.id.btn8: sessionUid += "8"; break;
                            case R.id.btn9: sessionUid += "9"; break;
                            case R.id.btn0: sessionUid += "0"; break;
                        }
                        session3PIN.setText(sessionUid);
                    }
                }
            });
        }
        Button btnBS  = (Button) dialogLayout.findViewById(R.id.btnBS);
        btnBS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backspace on an empty code does nothing, but the label is refreshed either way.
                if (sessionUid.length() > 0) {
                    sessionUid = sessionUid.substring(0, sessionUid.length() - 1);
                }
                session3PIN.setText(sessionUid);
            }
        });


        Button btnOk  = (Button) dialogLayout.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK does nothing while fewer than four digits are entered.
                if (sessionUid.length() == PIN_LENGTH) {
                    switchView(R.id.session3Layout, view);

                    addSession(cardUid, dialogLayout);
                }
            }
        });

        return alertDialogBuilder.create();
    }

    /**
     * Runs on the UI thread, so the panel switch and the spinner appear before the background
     * request starts.
     */
    protected void preStartSession(String cardUid, View dialogLayout) {
        switchView(R.id.session2Layout, dialogLayout);
        showSession2Progress(true, dialogLayout);

        startSession(cardUid, dialogLayout);
    }

    /**
     * Spinner and PIN label are always shown in opposite states: one visible, the other gone.
     */
    private void showSession2Progress(boolean show, View dialogLayout) {
        ProgressBar pinProgressBar = (ProgressBar) dialogLayout.findViewById(R.id.session2PINProgress);
        pinProgressBar.setVisibility(show?View.VISIBLE:View.GONE);
        TextView pinTextView = (TextView) dialogLayout.findViewById(R.id.session2PIN);
        pinTextView.setVisibility(show?View.GONE:View.VISIBLE);
    }


    @Background
    protected void startSession(String cardUid, View dialogLayout) {
        try {
            Up5Application app = Up5Application.getApplication();

            // The server's code overwrites sessionUid, including any digits typed earlier on the
            // keypad.
            sessionUid = remoteFacade.startCardSession(app.getUserUid(), cardUid, app.getUserRefId());

            // Views can't be touched from this background thread, so the display update goes
            // through the @UiThread method.
            postStartSession(sessionUid, dialogLayout);
        } catch (RemoteFacadeException e) {
            LogUtils.LOGE(TAG, e.getMessage(), e);
            dismissDialog();
        }
    }
    /**
     * The parameter hides the field of the same name, so the label shows the value passed in.
     */
    @UiThread
    protected void postStartSession(String sessionUid, View dialogLayout) {
        showSession2Progress(false, dialogLayout);

        TextView pinTextView = (TextView) dialogLayout.findViewById(R.id.session2PIN);
        pinTextView.setText(sessionUid);
    }

    @Background
    protected void addSession(String cardUid, View dialogLayout) {
        dismissDialog();
    }

    @Background
    protected void stopSession(String cardUid, View dialogLayout) {
        try {
            // The session is stopped with whatever sessionUid holds at the time, and the server's
            // reply replaces it.
            sessionUid = remoteFacade.stopSession(sessionUid, Up5Application.getApplication().getUserUid());

        } catch (RemoteFacadeException e) {
            LogUtils.LOGE(TAG, e.getMessage(), e);
        }
        // Runs after both success and a logged failure, so Stop always closes the dialog.
        dismissDialog();
    }


    protected void switchView(int viewId, View target) {
        // The search starts at the root view, so any view in the dialog works as target, such as
        // the OK button. An id other than the three panel ids hides all three panels.
        View root = target.getRootView();

        LinearLayout session1Layout = (LinearLayout) root.findViewById(R.id.session1Layout);
        session1Layout.setVisibility(viewId == R.id.session1Layout ? View.VISIBLE : View.GONE);
        LinearLayout session2Layout = (LinearLayout) root.findViewById(R.id.session2Layout);
        session2Layout.setVisibility(viewId == R.id.session2Layout ? View.VISIBLE : View.GONE);
        LinearLayout session3Layout = (LinearLayout) root.findViewById(R.id.session3Layout);
        session3Layout.setVisibility(viewId == R.id.session3Layout ? View.VISIBLE : View.GONE);
    }

    /**
     * Posted to the UI thread because the background methods call it.
     */
    @UiThread
    protected void dismissDialog() {
        dismiss();
    }
}

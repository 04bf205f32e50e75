/*
 * Runs a three-panel session screen for one card: the first panel offers start or join, the second
 * shows the server-issued session code for a started session, and the third collects a four-digit
 * code to join one. Starting calls the remote facade on a background thread and posts the returned
 * code back to the UI thread. Joining sends the typed code and stores each returned contact card
 * that has no local uid entry, then opens the contacts list. The sessionUid field is shared: it
 * holds the typed code while joining and the server's code after starting.
 */
package com.up5.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.up5.R;
import com.up5.Up5Application;
import com.up5.data.PersistenceFacade;
import com.up5.data.RemoteFacade;
import com.up5.data.db.entity.Card;
import com.up5.data.db.entity.UidEntry;
import com.up5.data.remote.CardStub;
import com.up5.data.remote.RemoteFacadeException;
import com.up5.ui.activities.CardsListActivity_;
import com.up5.util.LogUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * The layout's three panels are shown one at a time by switchView; buttons and text views are
 * bound by field name after inflation.
 */
@EFragment(R.layout.fragment_session)
public class SessionFragment extends Fragment implements BackPressedListener {

    public static final String TAG = LogUtils.makeLogTag(SessionFragment.class.getSimpleName());

    /**
     * Number of digits a join code must have before OK sends it; digit presses beyond this count
     * are ignored.
     */
    public static final int PIN_LENGTH = 4;

    @Bean
    protected RemoteFacade remoteFacade;
    @Bean
    protected PersistenceFacade persistenceFacade;
    @ViewById
    Button session1BtnStart;
    @ViewById
    Button session1BtnJoin;
    @ViewById
    Button session2BtnStop;
    @ViewById
    TextView session2Error;
    @ViewById
    TextView session3Error;
    @ViewById
    TextView session3PIN;

    /**
     * Uid of the card this session is for, read from the fragment arguments in onCreate.
     */
    private String cardUid;
    /**
     * Starts empty so length checks in the keypad work before any digit is pressed; startSession
     * overwrites it with the code the server returns.
     */
    private String sessionUid = "";

    /**
     * Builds the generated SessionFragment_ subclass so the bean and view injection run, and
     * passes the card uid through the arguments bundle under the key onCreate reads back.
     */
    public static SessionFragment newInstance(final String cardUid) {
        final SessionFragment_ fragment = new SessionFragment_();

        final Bundle args = new Bundle();
        args.putString("session_card_uid", cardUid);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cardUid = getArguments().getString("session_card_uid");

        // The host must be an ActionBarActivity; the up arrow it enables arrives as
        // android.R.id.home in onOptionsItemSelected.
        final ActionBar actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        setHasOptionsMenu(true);
    }

    @AfterViews
    protected void init() {

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                handleExit();
                break;
        }

        // Every item is reported as handled, so no menu selection reaches the activity.
        return true;
    }

    @Override
    public void onBackButtonPressed() {
        handleExit();
    }

    private void handleExit() {
        final Activity activity = getActivity();
        // The transition is set right after finish so it applies to leaving this activity.
        activity.finish();
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Click
    protected void session1BtnStartClicked(final View view) {
        // Passes the fragment's root view, which switchView and showSession2Progress search for
        // the panel views.
        preStartSession(cardUid, getView());
    }

    @Click
    protected void session1BtnJoinClicked(final View view) {
        switchView(R.id.session3Layout, getView());
    }

    @Click
    protected void session2BtnStopClicked(final View view) {
        showContacts();
    }

    @Click
    protected void btn1Clicked(final View view) {
        onDigitPressed(view);
    }

    @Click
    protected void btn2Clicked(final View view) {
        onDigitPressed(view);
    }

    @Click
    protected void btn3Clicked(final View view) {
        onDigitPressed(view);
    }

    @Click
    protected void btn4Clicked(final View view) {
        onDigitPressed(view);
    }

    @Click
    protected void btn5Clicked(final View view) {
        onDigitPressed(view);
    }

    @Click
    protected void btn6Clicked(final View view) {
        onDigitPressed(view);
    }

    @Click
    protected void btn7Clicked(final View view) {
        onDigitPressed(view);
    }

    @Click
    protected void btn8Clicked(final View view) {
        onDigitPressed(view);
    }

    @Click
    protected void btn9Clicked(final View view) {
        onDigitPressed(view);
    }

    @Click
    protected void btn0Clicked(final View view) {
        onDigitPressed(view);
    }

    /**
     * Appends the pressed key's digit to the code and refreshes the code display, e.g. "12" plus
     * btn3 gives "123"; once the code has four digits nothing changes.
     */
    private void onDigitPressed(final View view) {
        if (sessionUid.length() < PIN_LENGTH) {
            switch (view.getId()) {
                case R.id.btn1:
                    sessionUid = sessionUid + "1";
                    break;
                case R.id.btn2:
                    sessionUid = sessionUid + "2";
                    break;
                case R.id.btn3:
                    sessionUid = sessionUid + "3";
                    break;
                case R.id.btn4:
                    sessionUid = sessionUid + "4";
                    break;
                case R.id.btn5:
                    sessionUid = sessionUid + "5";
                    break;
                case R.id.btn6:
                    sessionUid = sessionUid + "6";
                    break;
                case R.id.btn7:
                    sessionUid = sessionUid + "7";
                    break;
                case R.id.btn8:
                    sessionUid = sessionUid + "8";
                    break;
                case R.id.btn9:
                    sessionUid = sessionUid + "9";
                    break;
                case R.id.btn0:
                    sessionUid = sessionUid + "0";
                    break;
            }

            session3PIN.setText(sessionUid);
        }
    }

    @Click
    protected void btnBSClicked(final View view) {
        // Removes the last digit, e.g. "123" becomes "12"; an empty code stays empty.
        if (sessionUid.length() > 0) {
            sessionUid = sessionUid.substring(0, (sessionUid.length() - 1));
        }

        session3PIN.setText(sessionUid);
        // Any edit hides an earlier join error.
        switchSession3Error(false);
    }

    @Click
    protected void btnOkClicked(final View view) {
        // OK does nothing until exactly four digits are entered.
        if (sessionUid.length() == PIN_LENGTH) {
            switchView(R.id.session3Layout, view);
            // addSession reads the typed code from sessionUid rather than taking it as a
            // parameter.
            addSession(cardUid, getView());
        }
    }

    /**
     * Shows the second panel with its progress spinner in place of the code, then starts the
     * remote call that later fills the code in.
     */
    protected void preStartSession(final String cardUid, final View view) {
        switchView(R.id.session2Layout, view);
        showSession2Progress(true, view);

        startSession(cardUid, view);
    }

    /**
     * The spinner and the code text swap visibility, so exactly one of them is visible.
     */
    private void showSession2Progress(final boolean show, final View view) {
        final ProgressBar pinProgressBar = (ProgressBar)view.findViewById(R.id.session2PINProgress);
        pinProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        final TextView pinTextView = (TextView)view.findViewById(R.id.session2PIN);
        pinTextView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Background
    protected void startSession(final String cardUid, final View view) {
        try {
            final Up5Application app = Up5Application.getApplication();
            sessionUid = remoteFacade.startCardSession(app.getUserUid(), cardUid, app.getUserRefId());
            switchSession2Error(false);
            postStartSession(sessionUid, view);
        } catch (final RemoteFacadeException e) {
            LogUtils.LOGE(TAG, e.getMessage(), e);
            switchSession2Error(true);
        }
    }

    @UiThread
    protected void postStartSession(final String sessionUid, final View view) {
        showSession2Progress(false, view);

        final TextView pinTextView = (TextView)view.findViewById(R.id.session2PIN);
        pinTextView.setText(sessionUid);
    }

    /**
     * Sends the typed code with the user's ids and stores the returned cards. Each stub gets its
     * own try so one failed save is logged and the rest are still stored; stubs whose uid already
     * has a uid entry are skipped, so repeated joins add no duplicates. The contacts list opens
     * once the loop ends, even if some saves failed; a remote failure instead shows the join error
     * and leaves the keypad open.
     */
    @Background
    protected void addSession(final String cardUid, final View view) {
        try {
            final Up5Application app = Up5Application.getApplication();
            final CardStub[] stubs = remoteFacade.addSessionCard(sessionUid, app.getUserUid(), cardUid, app.getUserRefId());
            switchSession3Error(false);

            for (final CardStub stub : stubs) {
                final String uid = stub.getUid();

                try {
                    final UidEntry uidEntry = persistenceFacade.findUidEntry(uid);
                    if (uidEntry == null) {
                        final Card card = new Card(Card.CardType.MY_CONTACT, uid);
                        // Copies the stub's data into the new card before it is persisted.
                        RemoteFacade.stubToCard(stub, card);
                        persistenceFacade.persistCard(card);

                        final UidEntry entry = new UidEntry(uid);
                        // Recording the uid entry is what later joins check to skip this card.
                        persistenceFacade.persistUidEntry(entry);
                    }
                } catch (final Exception e) {
                    LogUtils.LOGE(TAG, "Can't save stubs.", e);
                }
            }

            showContacts();
        } catch (final RemoteFacadeException e) {
            LogUtils.LOGE(TAG, e.getMessage(), e);
            switchSession3Error(true);
        }
    }

    @UiThread
    protected void switchSession2Error(final boolean isError) {
        session2Error.setVisibility(isError ? View.VISIBLE : View.GONE);
    }

    @UiThread
    protected void switchSession3Error(final boolean isError) {
        session3Error.setVisibility(isError ? View.VISIBLE : View.GONE);
    }

    /**
     * Searches from the root of the given view, so any view on screen can be passed; exactly the
     * panel matching viewId becomes visible and the other two are hidden.
     */
    protected void switchView(final int viewId, final View view) {
        final View rootView = view.getRootView();

        final LinearLayout session1Layout = (LinearLayout)rootView.findViewById(R.id.session1Layout);
        session1Layout.setVisibility((viewId == R.id.session1Layout) ? View.VISIBLE : View.GONE);
        final LinearLayout session2Layout = (LinearLayout)rootView.findViewById(R.id.session2Layout);
        session2Layout.setVisibility((viewId == R.id.session2Layout) ? View.VISIBLE : View.GONE);
        final LinearLayout session3Layout = (LinearLayout)rootView.findViewById(R.id.session3Layout);
        session3Layout.setVisibility((viewId == R.id.session3Layout) ? View.VISIBLE : View.GONE);
    }

    @UiThread
    protected void dismissDialog() {
        handleExit();
    }

    @UiThread
    protected void showContacts() {
        final Activity activity = getActivity();
        // A join that answers after the user has left the screen finds no activity to leave.
        if (activity == null) {
            return;
        }
        final Intent intent = new Intent(activity, CardsListActivity_.class);
        // Clearing the top returns to an existing cards list instead of stacking a new one; the
        // extra selects its contacts tab.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("fragmentName", "myContacts");
        startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

}

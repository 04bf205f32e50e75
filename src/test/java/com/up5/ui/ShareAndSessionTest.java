/*
 * Robolectric tests for the share screen, the PIN session fragment, the language setting and the
 * list screen's send and progress dialogs. Each test builds activities with Robolectric and acts
 * through clicks or menu items. It then reads the next started intent, dialog shadows or the
 * contacts held by the persistence facade. Asynchronous work is awaited with waitUntil and idle.
 * Session tests first register users and upload cards through remote(), so the fragment has a card
 * uid and a PIN that the service knows. The default locale is captured before each test and put
 * back after it, because the German tests change it for the whole process.
 */
package com.up5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.up5.R;
import com.up5.Up5Application;
import com.up5.Up5TestCase;
import com.up5.data.PersistenceFacade_;
import com.up5.data.SettingsFacade_;
import com.up5.data.db.entity.Card;
import com.up5.ui.activities.CardsListActivity_;
import com.up5.ui.activities.SettingsActivity_;
import com.up5.ui.activities.ShareCardActivity_;
import com.up5.ui.adapters.binder.ShareCardItemViewBinder;
import com.up5.ui.fragments.LoginDialogFragment;
import com.up5.ui.fragments.ProgressDialogFragment;
import com.up5.ui.fragments.SendDialogFragment;
import com.up5.ui.fragments.SessionFragment;
import com.up5.ui.fragments.SettingsFragment;
import com.up5.util.Utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ShareAndSessionTest extends Up5TestCase {

    /**
     * Default locale captured before each test and read back by englishAgain.
     */
    private Locale startLocale;

    @Before
    public void keepLocale() {
        // Runs before every test body, so it holds the locale as it was before any German test
        // changed it.
        startLocale = Locale.getDefault();
    }

    /** The JVM's default locale is shared by the tests that follow: English again. */
    @After
    public void englishAgain() {
        // The language is restored both through the app's own helper and as the JVM default, since
        // the German tests change the language the app applies as well as process-wide state.
        Utils.applyLanguage(startLocale.getLanguage());
        Locale.setDefault(startLocale);
    }

    /**
     * Stores an uploaded card, opens the share screen from the list's Share menu item and taps the
     * row. The tap must start a chooser whose wrapped intent carries the subject and the card's
     * link. An OK result from the chooser then finishes the share screen.
     */
    @Test
    public void aTapOnTheShareScreenSharesTheCardTextAndTheChooserClosesIt() throws Exception {
        // A non-null uid marks the card as uploaded; the draft test passes null to get the other
        // branch.
        Card card = storeCard("Anna", "a1b2c3");
        CardsListActivity_ list = Robolectric.buildActivity(CardsListActivity_.class).setup().get();
        // The list view appears asynchronously, so the menu click waits for it.
        waitUntil("the cards list", () -> list.findViewById(R.id.list) != null);
        shadowOf(list).clickMenuItem(R.id.share);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ShareCardActivity_.class.getName(), intent.getComponent().getClassName());

        // The captured intent is passed in, so the share screen starts exactly as the list would
        // start it.
        ShareCardActivity_ share = Robolectric.buildActivity(ShareCardActivity_.class, intent).setup().get();
        ListView rows = cardRow(share);
        // Each row is the binder view itself, so the first child can be checked by type.
        assertTrue(rows.getChildAt(0) instanceof ShareCardItemViewBinder);
        assertEquals("Anna", text(rows.getChildAt(0), R.id.name_label));
        shadowOf(rows).performItemClick(0);

        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A chooser intent carries the real intent to send in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Card of Anna", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only containment is checked, because the text may surround the link with other words.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(card.getLink()));

        // Hands the chooser's result back to the share screen as though the user had picked a
        // target.
        shadowOf(share).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(share.isFinishing());
    }

    /**
     * A card with a null uid: the first tap, while logged out, brings up the login dialog. After
     * registering, a second tap shows the warning_share alert, starts nothing and leaves the
     * screen open.
     */
    @Test
    public void aCardWithoutUidIsNotSharedButAsksToLogInOrToSaveFirst() throws Exception {
        storeCard("Draft", null);
        // No intent is given, because the share screen lists the stored cards however it is
        // started.
        ShareCardActivity_ share = Robolectric.buildActivity(ShareCardActivity_.class).setup().get();
        ListView rows = cardRow(share);

        shadowOf(rows).performItemClick(0);
        // Lets the fragment transaction commit before the tag lookup.
        idle();
        assertNotNull(share.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG));

        // Now logged in, so the next tap gets past the login check to the missing-uid case.
        register("share");
        shadowOf(rows).performItemClick(0);
        AlertDialog saveFirst = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.warning_share), shadowOf(saveFirst).getMessage().toString());
        // A null next activity means no chooser was launched.
        assertNull(shadowOf(share).getNextStartedActivity());
        assertFalse(share.isFinishing());
    }

    /**
     * Checks that a card stored after the first load reaches the list, then that both Back and the
     * action bar's Up item finish the screen.
     */
    @Test
    public void backAndHomeCloseTheShareScreenAndACardsUpdateRefreshesIt() throws Exception {
        ShareCardActivity_ share = Robolectric.buildActivity(ShareCardActivity_.class).setup().get();
        ListView rows = (ListView) share.findViewById(R.id.list);
        // Waiting until the progress view is gone makes the card stored next arrive after the
        // initial load. This proves the screen refreshes on a later change.
        waitUntil("the load", () -> share.findViewById(R.id.progress).getVisibility() == View.GONE);

        storeCard("Late", "l4t3");
        // The count can only go from 0 to 1 if the screen reacted to the new card.
        waitUntil("the refresh", () -> rows.getAdapter().getCount() == 1);

        share.onBackPressed();
        assertTrue(share.isFinishing());

        // A second instance is built because the first one is already finishing.
        ShareCardActivity_ other = Robolectric.buildActivity(ShareCardActivity_.class).setup().get();
        // android.R.id.home is the id the action bar uses for its Up button.
        shadowOf(other).clickMenuItem(android.R.id.home);
        assertTrue(other.isFinishing());
    }

    /**
     * Start shows the progress view while the service is asked. It then hides the progress and
     * shows a four-digit PIN under which the service lists the session. Stop finishes the host and
     * opens the cards list on My contacts.
     */
    @Test
    public void startShowsTheFourDigitPinOfTheServiceAndStopOpensMyContacts() throws Exception {
        // The uid returned by the service is the card the fragment starts the session with.
        String mine = registerWithCard("Ben");
        SessionFragment session = hostSession(mine);
        Activity host = session.getActivity();
        View view = session.getView();

        click(view, R.id.session1BtnStart);
        // Checked straight after the click, before any answer, so the progress must show while
        // waiting.
        assertEquals(View.VISIBLE, view.findViewById(R.id.session2PINProgress).getVisibility());
        TextView pin = (TextView) view.findViewById(R.id.session2PIN);
        assertEquals(View.GONE, pin.getVisibility());

        waitUntil("the PIN", () -> pin.getVisibility() == View.VISIBLE);
        assertTrue(pin.getText().toString().matches("\\d{4}"));
        assertEquals(View.GONE, view.findViewById(R.id.session2PINProgress).getVisibility());
        // A non-null listing for this PIN and user means the service holds the session.
        assertNotNull(remote().listSessionCards(pin.getText().toString(), app().getUserUid()));

        click(view, R.id.session2BtnStop);
        waitUntil("my contacts", host::isFinishing);
        // The FRAGMENT_NAME extra selects which list the cards screen shows.
        assertEquals(CardsListActivity_.MY_CONTACTS, shadowOf(host).getNextStartedActivity().getStringExtra(CardsListActivity_.FRAGMENT_NAME));
    }

    /**
     * The user is registered, but no card was ever created under the uid "not-uploaded", so
     * starting a session with it must end on the error view.
     */
    @Test
    public void aFailedStartShowsTheErrorView() throws Exception {
        register("nocard");
        View view = hostSession("not-uploaded").getView();

        click(view, R.id.session1BtnStart);
        waitUntil("the error", () -> view.findViewById(R.id.session2Error).getVisibility() == View.VISIBLE);
    }

    /**
     * Anna's device starts a session, and Carl adds his card under the same PIN. Ben then joins
     * twice with that PIN. Each join must open My contacts, and afterwards exactly Anna's and
     * Carl's cards are stored, each once.
     */
    @Test
    public void joinWithThePinStoresTheOtherCardsAsContactsOnceEachAndOpensMyContacts() throws Exception {
        String pin = otherDeviceStartsSession("Anna");
        String carl = registerWithCard("Carl");
        // Right after registerWithCard, getUserUid belongs to Carl, so his card joins Anna's
        // session under his own user.
        remote().addSessionCard(pin, app().getUserUid(), carl, null);
        // Carl logs out so that the joins below run as Ben.
        remote().logout();
        String mine = registerWithCard("Ben");

        // Joining twice with the same PIN checks that a repeated join adds no duplicate contacts.
        for (int join = 0; join < 2; join++) {
            // A fresh host each round, because the previous one is finishing.
            SessionFragment session = hostSession(mine);
            Activity host = session.getActivity();
            View view = session.getView();
            click(view, R.id.session1BtnJoin);
            // Join switches the fragment to the keypad layout.
            assertEquals(View.VISIBLE, view.findViewById(R.id.session3Layout).getVisibility());
            type(view, pin);
            click(view, R.id.btnOk);
            waitUntil("my contacts", host::isFinishing);
            Intent next = shadowOf(host).getNextStartedActivity();
            assertEquals(CardsListActivity_.class.getName(), next.getComponent().getClassName());
            assertEquals(CardsListActivity_.MY_CONTACTS, next.getStringExtra(CardsListActivity_.FRAGMENT_NAME));
        }
        // Reads the contacts from local storage, not from the service.
        List<Card> contacts = PersistenceFacade_.getInstance_(app()).getContacts();
        assertEquals(2, contacts.size());
        // Compared as sets because the order of stored contacts is not asserted.
        assertEquals(new HashSet<>(Arrays.asList("Anna", "Carl")),
                new HashSet<>(Arrays.asList(contacts.get(0).getName(), contacts.get(1).getName())));
    }

    /**
     * The fragment is removed right after OK, before the service answers. Anna's card must still
     * be stored, but no activity may be started by a fragment that is gone.
     */
    @Test
    public void aJoinThatAnswersAfterTheUserLeftStillStoresTheCardAndOpensNothing() throws Exception {
        String pin = otherDeviceStartsSession("Anna");
        SessionFragment session = hostSession(registerWithCard("Ben"));
        Activity host = session.getActivity();
        View view = session.getView();
        click(view, R.id.session1BtnJoin);
        type(view, pin);
        click(view, R.id.btnOk);
        // executePendingTransactions applies the removal at once instead of on a later loop pass.
        session.getFragmentManager().beginTransaction().remove(session).commit();
        session.getFragmentManager().executePendingTransactions();

        waitUntil("the contact", () -> PersistenceFacade_.getInstance_(app()).getContacts().size() == 1);
        // Lets any remaining background work finish, so a late navigation would already show up
        // before the null check.
        waitForBackgroundTasks();
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    /**
     * The keypad drops digits past four, and backspace removes the last one. OK does nothing at
     * three digits. A full PIN that no session here started shows the error and stores no contact.
     */
    @Test
    public void keypadKeepsFourDigitsAndOkWaitsForThemAndAnUnknownPinShowsTheError() throws Exception {
        String mine = registerWithCard("Ben");
        View view = hostSession(mine).getView();
        TextView pin = (TextView) view.findViewById(R.id.session3PIN);
        click(view, R.id.session1BtnJoin);

        // Five presses; the fifth is ignored, leaving "1234".
        type(view, "12345");
        assertEquals("1234", pin.getText().toString());
        click(view, R.id.btnBS);
        assertEquals("123", pin.getText().toString());

        // Only "123" is entered at this point.
        click(view, R.id.btnOk);
        // An OK taken at three digits would have had the service's answer by now.
        Thread.sleep(300);
        idle();
        // A hidden error shows that OK did not send the incomplete PIN.
        assertEquals(View.GONE, view.findViewById(R.id.session3Error).getVisibility());

        // "123" plus "9" gives "1239", a PIN that no session in this test started.
        type(view, "9");
        click(view, R.id.btnOk);
        waitUntil("the error", () -> view.findViewById(R.id.session3Error).getVisibility() == View.VISIBLE);
        assertEquals(0, PersistenceFacade_.getInstance_(app()).getContacts().size());
    }

    /**
     * German is picked in settings; the choice is stored and shown translated. After returning,
     * the list's title and drawer labels are in German.
     */
    @Test
    public void pickingGermanStoresItAndTheListScreenIsRebuiltInGerman() throws Exception {
        // The controller is kept so the list can be stopped, restarted and resumed around the
        // settings screen, as on a real navigation.
        ActivityController<CardsListActivity_> controller = Robolectric.buildActivity(CardsListActivity_.class).setup();
        CardsListActivity_ list = controller.get();
        list.findViewById(R.id.settings).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(SettingsActivity_.class.getName(), intent.getComponent().getClassName());
        // Pauses and stops the list as it would be while covered by settings.
        controller.pause().stop();

        SettingsActivity_ settings = Robolectric.buildActivity(SettingsActivity_.class, intent).setup().get();
        // Settings uses a platform PreferenceFragment, so it is looked up in the platform fragment
        // manager, not the support one.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        ListView preferences = (ListView) fragment.getView().findViewById(android.R.id.list);
        // Scans the rows for the one whose item is the "locale" preference and clicks it to open
        // the choice dialog.
        for (int i = 0; i < preferences.getAdapter().getCount(); i++) {
            if (preferences.getAdapter().getItem(i) == fragment.findPreference("locale")) {
                preferences.performItemClick(null, i, i);
            }
        }
        idle();
        // Item 1 of the choice list is the entry the following asserts expect to store "de".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        // The stored code, the summary and the translated title together show the choice was saved
        // and the settings screen redrawn.
        assertEquals("de", SettingsFacade_.getInstance_(settings).getLocale());
        assertEquals("Deutsch", fragment.findPreference("locale").getSummary().toString());
        assertEquals("Sprache", fragment.findPreference("locale").getTitle().toString());

        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // Restart, then the result, then resume follows Android's order, where onActivityResult
        // arrives before onResume.
        controller.restart();
        shadowOf(list).receiveResult(intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        controller.resume();
        idle();

        // German labels in the action bar and drawer show the list was rebuilt with the new
        // locale.
        assertEquals("Meine Karten", list.getSupportActionBar().getTitle().toString());
        assertEquals("Meine Karten", text(list, R.id.myCards));
        assertEquals("Meine Kontakte", text(list, R.id.myContacts));
        assertEquals("Einstellungen", text(list, R.id.settings));
        assertEquals("Anmelden", text(list, R.id.loginButton));
    }

    /**
     * A stored "de" must be applied when the application starts, before any screen is built.
     */
    @Test
    public void theStoredLocaleIsAppliedAtStart() throws Exception {
        SettingsFacade_.getInstance_(app()).setLocale("de");
        // Runs the application's onCreate again so it reads the stored locale as on a fresh
        // process start.
        app().onCreate();

        CardsListActivity_ list = Robolectric.buildActivity(CardsListActivity_.class).setup().get();
        assertEquals("Meine Karten", text(list, R.id.myCards));
    }

    /**
     * The send dialog's positive button brings up the login dialog. The progress dialog still
     * shows after a back press.
     */
    @Test
    public void sendDialogOpensTheLoginDialogAndTheProgressDialogCantBeCancelled() throws Exception {
        CardsListActivity_ list = Robolectric.buildActivity(CardsListActivity_.class).setup().get();
        SendDialogFragment.newInstance(storeCard("Anna", null).getId()).show(list.getSupportFragmentManager(), SendDialogFragment.TAG);
        idle();
        AlertDialog send = (AlertDialog) dialogOf(list, SendDialogFragment.TAG);
        assertEquals(app().getString(R.string.dialog_send_message), shadowOf(send).getMessage().toString());
        send.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // This lookup uses the class's simple name as the tag.
        assertNotNull(list.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.class.getSimpleName()));

        ProgressDialogFragment.newInstance().show(list.getSupportFragmentManager(), ProgressDialogFragment.TAG);
        idle();
        Dialog progress = dialogOf(list, ProgressDialogFragment.TAG);
        assertEquals(app().getString(R.string.label_progress_bar_message), shadowOf((ProgressDialog) progress).getMessage().toString());
        // The dialog is expected not to be cancelable, so a back press must leave it showing.
        progress.onBackPressed();
        assertTrue(progress.isShowing());
    }

    /**
     * The application singleton, used for strings, the user uid and the facades.
     */
    private static Up5Application app() {
        return Up5Application.getApplication();
    }

    /**
     * Stores a MY_CARD locally with the given uid; null yields a draft that counts as not
     * uploaded. idle lets the store settle before the caller goes on.
     */
    private static Card storeCard(String name, String uid) {
        Card card = new Card(Card.CardType.MY_CARD, uid);
        card.setName(name);
        PersistenceFacade_.getInstance_(app()).persistCard(card);
        idle();
        return card;
    }

    /**
     * A unique name per call keeps repeated runs from clashing at the service.
     */
    private static void register(String prefix) throws Exception {
        remote().register(uniqueName(prefix), "secret");
    }

    /** Registers a user who uploads a card, as the card form does; returns its uid. */
    private static String registerWithCard(String name) throws Exception {
        // Registering leaves the new user logged in, so the upload that follows belongs to them.
        register(name);
        Card card = new Card(Card.CardType.MY_CARD);
        card.setName(name);
        return remote().createOwnCard(card);
    }

    /** Another device: a user uploads a card and starts a session with it; returns the PIN. */
    private static String otherDeviceStartsSession(String name) throws Exception {
        // Logs out after starting the session, so the next registration begins on a fresh session.
        String card = registerWithCard(name);
        String pin = remote().startCardSession(app().getUserUid(), card, null);
        remote().logout();
        return pin;
    }

    /**
     * Puts a new SessionFragment for the card into the share screen's container. idle commits the
     * transaction, so getView and getActivity are ready.
     */
    private static SessionFragment hostSession(String cardUid) {
        ShareCardActivity_ host = Robolectric.buildActivity(ShareCardActivity_.class).setup().get();
        SessionFragment session = SessionFragment.newInstance(cardUid);
        host.getSupportFragmentManager().beginTransaction().replace(R.id.container, session, SessionFragment.TAG).commit();
        idle();
        return session;
    }

    /**
     * performClick returns true only when a click listener ran, so a button without a handler
     * fails the test.
     */
    private static void click(View view, int id) {
        assertTrue(view.findViewById(id).performClick());
    }

    /**
     * Resolves btn0 to btn9 by name in the package "com.up5" and presses one per character, so
     * "12345" means five presses.
     */
    private static void type(View view, String digits) {
        for (char digit : digits.toCharArray()) {
            click(view, view.getResources().getIdentifier("btn" + digit, "id", "com.up5"));
        }
    }

    /**
     * Waits until exactly one row is loaded; every caller stores a single card.
     */
    private static ListView cardRow(ShareCardActivity_ share) throws Exception {
        ListView rows = (ListView) share.findViewById(R.id.list);
        waitUntil("the card row", () -> rows.getAdapter().getCount() == 1);
        return rows;
    }

    /**
     * Fails with an exception if no DialogFragment is registered under the tag.
     */
    private static Dialog dialogOf(CardsListActivity_ activity, String tag) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Searches the whole window, so drawer and action bar views are found too.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}

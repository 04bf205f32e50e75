/*
 * UI tests of the account flow: registering and logging in through the list's login hint, the
 * login screen and the login dialog, plus logging out and syncing from settings. Activities are
 * driven by Robolectric controllers. A start of one activity from another is played by taking the
 * started intent, building the new activity from it and handing its result back through the
 * shadow. waitUntil polls until the background login or sync has answered. Users are made on the
 * shared stub card service, each under a unique name.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.up5.R;
import com.up5.Up5Application;
import com.up5.Up5TestCase;
import com.up5.data.db.entity.Card;
import com.up5.ui.activities.CardsListActivity_;
import com.up5.ui.activities.LoginActivity;
import com.up5.ui.activities.LoginActivity_;
import com.up5.ui.activities.SettingsActivity_;
import com.up5.ui.fragments.LoginDialogFragment;
import com.up5.ui.fragments.LoginFragment;
import com.up5.ui.fragments.LoginHintFragment;
import com.up5.ui.fragments.MyCardsFragment;
import com.up5.ui.fragments.ProgressDialogFragment;
import com.up5.ui.fragments.SendDialogFragment;
import com.up5.ui.fragments.SettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class AccountTest extends Up5TestCase {

    private static final String PASSWORD = "secret";

    @Test
    public void registerLogOutAndLogInAgainThroughTheListHint() throws Exception {
        String name = uniqueName("ann");
        ActivityController<CardsListActivity_> list = startList();
        // Nobody is logged in yet, so the list shows the login hint.
        Fragment hint = fragment(list.get(), LoginHintFragment.class);
        assertTrue(hint.isVisible());

        submit(hint, name, PASSWORD, R.id.registerButton);
        // The progress dialog is there right after the click, before the background request has
        // answered.
        assertNotNull(progress(list.get()));
        waitUntil("the hint to hide", () -> hint.isHidden() && progress(list.get()) == null);
        assertEquals(name, app().getUserName());
        // Runs the RemoteIntentService_ starts that the registration queued.
        runStartedServices();

        // A card made on the service only, as if from another device; it reaches the list only
        // through the sync after the next login.
        remote().createOwnCard(card("Ann from her tablet"));

        SettingsActivity_ settings = openSettings(list);
        // While logged in, tapping the login switch logs out on the spot, with no login screen.
        tapPreference(settings, "login");
        assertFalse(app().isLoggedIn());
        assertEquals("Logged out", preference(settings, "login").getTitle().toString());
        backToList(list, settings);
        assertTrue(hint.isVisible());
        // Logged out, the list shows the hint again and an empty account name.
        assertEquals("", text(list.get(), R.id.accountName));

        submit(hint, name, PASSWORD, R.id.loginButton);
        waitUntil("the hint to hide", () -> hint.isHidden() && progress(list.get()) == null);
        assertEquals(name, app().getUserName());
        runStartedServices();
        // The sync after the login brings the service card in: one row, a counter of 1 and the
        // user's name.
        assertEquals(1, rows(list.get()).getAdapter().getCount());
        assertEquals("1", text(list.get(), R.id.myCardsCounter));
        assertEquals(name, text(list.get(), R.id.accountName));
    }

    @Test
    public void aHintLoginThatAnswersWhileTheListIsAwayOrRecreatedShowsWhenItReturns() throws Exception {
        String name = registerElsewhere("away");
        ActivityController<CardsListActivity_> list = startList();
        submit(fragment(list.get(), LoginHintFragment.class), name, PASSWORD, R.id.loginButton);
        // The list is stopped before the login answers; the answer must still hide the hint when
        // the list comes back.
        list.pause().stop();
        waitForBackgroundTasks();
        list.restart().resume();
        idle();
        assertTrue(fragment(list.get(), LoginHintFragment.class).isHidden());

        app().logout();
        // The logout goes through the app directly; pausing and resuming the list makes its hint
        // usable for the second login.
        list.pause().resume();
        submit(fragment(list.get(), LoginHintFragment.class), name, PASSWORD, R.id.loginButton);
        // The list activity is recreated while the login is under way. The new activity must show
        // no progress dialog and a hidden hint, which is why fragments are looked up again on
        // list.get().
        list.recreate();
        waitForBackgroundTasks();
        idle();
        assertNull(progress(list.get()));
        assertTrue(fragment(list.get(), LoginHintFragment.class).isHidden());
    }

    @Test
    public void loginScreenShowsWrongPasswordAndTakenNameThenReturnsLoggedIn() throws Exception {
        String name = registerElsewhere("bob");
        LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        Fragment form = login.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG);

        // A wrong password shows the error text, keeps the screen open and leaves the user logged
        // out.
        submit(form, name, "wrong", R.id.loginButton);
        waitUntil("the error", () -> isShown(form, R.id.loginError) && progress(login) == null);
        assertEquals("Wrong user name or password", text(form, R.id.loginError));
        assertFalse(app().isLoggedIn());
        assertFalse(login.isFinishing());

        // Registering a name that is already taken shows its own error.
        submit(form, name, PASSWORD, R.id.registerButton);
        waitUntil("the error", () -> isShown(form, R.id.loginError) && progress(login) == null);
        assertEquals("This user name is taken", text(form, R.id.loginError));
        assertFalse(app().isLoggedIn());

        // A right login closes the screen with RESULT_OK and the LOGIN_LOGGED_IN extra set.
        submit(form, name, PASSWORD, R.id.loginButton);
        waitUntil("the screen to close", login::isFinishing);
        ShadowActivity result = shadowOf(login);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertTrue(result.getResultIntent().getBooleanExtra(LoginActivity.LOGIN_LOGGED_IN, false));
        assertEquals(name, app().getUserName());
    }

    @Test
    public void settingsLoginSwitchOpensTheLoginScreenAndShowsTheStateAfterwards() throws Exception {
        String name = registerElsewhere("cid");
        ActivityController<CardsListActivity_> list = startList();
        SettingsActivity_ settings = openSettings(list);
        // Logged out, the sync preference is disabled.
        assertFalse(preference(settings, "sync").isEnabled());

        LoginActivity_ login = loginScreenFromSwitch(settings);
        // Leaving the login screen with back reports a result that leaves the switch off.
        login.onBackPressed();
        returnResult(settings, login);
        SwitchPreference loginSwitch = (SwitchPreference) preference(settings, "login");
        assertFalse(loginSwitch.isChecked());
        assertEquals("Logged out", loginSwitch.getTitle().toString());

        login = loginScreenFromSwitch(settings);
        // A login through the screen turns the switch on, shows the user name as its on-summary
        // and enables sync.
        submit(login.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG),
                name, PASSWORD, R.id.loginButton);
        waitUntil("the login screen to close", login::isFinishing);
        returnResult(settings, login);
        loginSwitch = (SwitchPreference) preference(settings, "login");
        assertTrue(loginSwitch.isChecked());
        assertEquals("Logged in", loginSwitch.getTitle().toString());
        assertEquals(name, loginSwitch.getSummaryOn().toString());
        assertTrue(preference(settings, "sync").isEnabled());

        backToList(list, settings);
        // Back in the list, the hint is hidden and the name is shown.
        assertTrue(fragment(list.get(), LoginHintFragment.class).isHidden());
        assertEquals(name, text(list.get(), R.id.accountName));
    }

    @Test
    public void loginDialogFromTheSendDialogStaysOpenOnErrorAndClosesOnLogin() throws Exception {
        String name = registerElsewhere("dan");
        FragmentActivity activity = startList().get();
        // The send dialog is shown while nobody is logged in; its positive button opens the login
        // dialog.
        SendDialogFragment.newInstance(1).show(activity.getSupportFragmentManager(), SendDialogFragment.TAG);
        idle();
        ((AlertDialog) ((SendDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SendDialogFragment.TAG)).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        LoginDialogFragment dialog = fragment(activity, LoginDialogFragment.class);
        assertTrue(dialog.getDialog().isShowing());

        submit(dialog, name, "wrong", R.id.loginButton);
        waitUntil("the error", () -> isShown(dialog, R.id.loginError) && progress(activity) == null);
        // A failed login shows the error inside the dialog and leaves the dialog added.
        assertTrue(dialog.isAdded());

        submit(dialog, name, PASSWORD, R.id.loginButton);
        // A right login removes the dialog and its progress dialog.
        waitUntil("the dialog to close", () -> !dialog.isAdded() && progress(activity) == null);
        assertEquals(name, app().getUserName());
    }

    @Test
    public void syncFromSettingsBringsNewCardsIntoTheListsAndCounters() throws Exception {
        remote().register(uniqueName("eve"), PASSWORD);
        String friendCard = remote().createOwnCard(card("Eve Friend"));
        remote().logout();
        // Dropping the starts that eve's session queued means the sync run next belongs to fay
        // only.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        remote().register(uniqueName("fay"), PASSWORD);
        runStartedServices();

        ActivityController<CardsListActivity_> list = startList();
        assertEquals("0", text(list.get(), R.id.myCardsCounter));
        // Behind the app's back, fay gets an own card and a saved reference to eve's card on the
        // service.
        remote().createOwnCard(card("Fay from her tablet"));
        remote().createRefCard(app().getUserUid(), friendCard);

        SettingsActivity_ settings = openSettings(list);
        // Tapping sync queues the sync start, which runStartedServices runs once the list is back.
        tapPreference(settings, "sync");
        backToList(list, settings);
        runStartedServices();

        assertEquals("1", text(list.get(), R.id.myCardsCounter));
        assertEquals("1", text(list.get(), R.id.myContactsCounter));
        ListView rows = rows(list.get());
        // MyCardsFragment's list holds only Fay's own card, while eve's card is counted as a
        // contact.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Fay from her tablet", ((Card) rows.getAdapter().getItem(0)).getName());

        settings = openSettings(list);
        // A second sync leaves both counters at 1, so synced cards are not added twice.
        tapPreference(settings, "sync");
        backToList(list, settings);
        runStartedServices();
        assertEquals("1", text(list.get(), R.id.myCardsCounter));
        assertEquals("1", text(list.get(), R.id.myContactsCounter));
    }

    private static Up5Application app() {
        return Up5Application.getApplication();
    }

    private static Card card(String name) {
        Card card = new Card(Card.CardType.MY_CARD);
        card.setName(name);
        return card;
    }

    /** A user that registered on another device; this one stays logged out. */
    private static String registerElsewhere(String prefix) throws Exception {
        String name = uniqueName(prefix);
        remote().register(name, PASSWORD);
        remote().logout();
        // Clears the service starts the registration queued, so later runStartedServices or start
        // checks do not pick up this other device's session.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return name;
    }

    private static ActivityController<CardsListActivity_> startList() throws Exception {
        ActivityController<CardsListActivity_> list = Robolectric.buildActivity(CardsListActivity_.class).setup();
        // setup runs create, start and resume; the list view may appear only after background
        // loading, so the test waits for it.
        waitUntil("the cards list", () -> list.get().findViewById(R.id.list) != null);
        return list;
    }

    private static SettingsActivity_ openSettings(ActivityController<CardsListActivity_> list) {
        list.get().findViewById(R.id.settings).performClick();
        // The click only records the start. The settings activity is built from that intent after
        // the list has been paused and stopped, as on a real switch of screens.
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(SettingsActivity_.class.getName(), intent.getComponent().getClassName());
        list.pause().stop();
        SettingsActivity_ settings = Robolectric.buildActivity(SettingsActivity_.class, intent).setup().get();
        idle();
        return settings;
    }

    private static void backToList(ActivityController<CardsListActivity_> list, SettingsActivity_ settings) {
        // Back finishes settings with a result. receiveResult delivers its code and intent to the
        // list as onActivityResult, and then the list restarts and resumes.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        shadowOf(list.get()).receiveResult(new Intent(list.get(), SettingsActivity_.class),
                shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        list.restart().resume();
        idle();
    }

    private static LoginActivity_ loginScreenFromSwitch(SettingsActivity_ settings) {
        tapPreference(settings, "login");
        // While logged out, the switch starts LoginActivity_ for a result with LOGIN_REQUEST_CODE;
        // the screen is built from that intent.
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(LoginActivity_.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(LoginActivity.LOGIN_REQUEST_CODE, started.requestCode);
        return Robolectric.buildActivity(LoginActivity_.class, started.intent).setup().get();
    }

    private static void returnResult(SettingsActivity_ settings, LoginActivity_ login) {
        assertTrue(login.isFinishing());
        // The login screen must already be finishing; its result goes to the settings activity's
        // onActivityResult.
        shadowOf(settings).receiveResult(new Intent(settings, LoginActivity_.class),
                shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        idle();
    }

    private static Preference preference(SettingsActivity_ settings, String key) {
        return settingsFragment(settings).findPreference(key);
    }

    private static PreferenceFragment settingsFragment(SettingsActivity_ settings) {
        // The settings fragment is a platform PreferenceFragment, so it lives in the platform
        // fragment manager, not the support one.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentByTag(SettingsFragment.TAG);
    }

    /** Taps the preference's row in the settings list. */
    private static void tapPreference(SettingsActivity_ settings, String key) {
        // The adapter items of the fragment's list are the shown Preference objects.
        // performItemClick at the matching position runs the click as a tap on the row would. A
        // key that is not in the list ends in an AssertionError.
        ListView rows = (ListView) settingsFragment(settings).getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) rows.getAdapter().getItem(i)).getKey())) {
                rows.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static void submit(Fragment form, String name, String password, int button) {
        ((EditText) form.getView().findViewById(R.id.userName)).setText(name);
        ((EditText) form.getView().findViewById(R.id.password)).setText(password);
        form.getView().findViewById(button).performClick();
        // Runs the fragment transactions the click started, such as adding the progress dialog, so
        // the caller can find those fragments at once.
        form.getActivity().getSupportFragmentManager().executePendingTransactions();
    }

    private static Fragment progress(FragmentActivity activity) {
        // Null when no progress dialog is added.
        return activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
    }

    private static <T> T fragment(FragmentActivity activity, Class<T> type) {
        // Returns the first added support fragment of the type, or null when there is none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private static ListView rows(FragmentActivity activity) {
        return (ListView) fragment(activity, MyCardsFragment.class).getView().findViewById(R.id.list);
    }

    private static boolean isShown(Fragment form, int id) {
        // True only for VISIBLE; INVISIBLE and GONE both count as not shown.
        return form.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Fragment form, int id) {
        return ((TextView) form.getView().findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

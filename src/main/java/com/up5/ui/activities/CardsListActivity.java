/*
 * Main screen with a navigation drawer that switches between a cards list and a contacts list, and
 * shows a login hint while no user is logged in. All three fragments are added hidden to one
 * container. showFragment then shows or hides them, records the selection in fragmentName and
 * updates the action bar title to match. View intents and scanned results queue commands through
 * CommandHelper and switch to contacts. Between onStart and onStop, update events refresh the
 * drawer counters and the matching list.
 */
package com.up5.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.up5.R;
import com.up5.Up5Application;
import com.up5.data.PersistenceFacade;
import com.up5.data.PersistenceFacade_;
import com.up5.data.RemoteFacade;
import com.up5.data.SettingsFacade;
import com.up5.data.db.CommandHelper;
import com.up5.data.db.entity.Card;
import com.up5.data.db.entity.Command;
import com.up5.service.events.CardsUpdateEvent;
import com.up5.service.events.ContactsUpdateEvent;
import com.up5.ui.fragments.LoginHintFragment;
import com.up5.ui.fragments.MyCardsFragment;
import com.up5.ui.fragments.MyContactsFragment;
import com.up5.ui.fragments.SettingsFragment;
import com.up5.util.EventObserver;
import com.up5.util.LogUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_cards_list)
public class CardsListActivity extends ActionBarActivity implements CardListListener, SettingsFragment.OnLoginListener {

    public static final String TAG = LogUtils.makeLogTag(CardsListActivity_.class.getSimpleName());

    /**
     * MY_CARDS and MY_CONTACTS are the only names that showFragment and resetTitle act on.
     * FRAGMENT_NAME is the intent extra that picks the starting one.
     */
    public static final String MY_CARDS = "myCards";
    public static final String MY_CONTACTS = "myContacts";
    public static final String FRAGMENT_NAME = "fragmentName";

    @Bean
    protected PersistenceFacade persistenceFacade;

    @Bean
    protected RemoteFacade remoteFacade;

    @Bean
    protected SettingsFacade settingsFacade;

    @Bean
    protected CommandHelper commandHelper;

    /**
     * Found by tag in onCreate or created in initFragments. The show methods and the receivers
     * dereference these fields, so they need initFragments to have run first.
     */
    private MyCardsFragment myCardsFragment;

    private MyContactsFragment myContactsFragment;

    private LoginHintFragment loginHintFragment;

    @ViewById
    protected DrawerLayout drawerLayout;

    @ViewById
    protected LinearLayout drawer;

    @ViewById
    protected TextView accountName;

    @ViewById
    protected TextView myCards;

    @ViewById
    protected TextView myContacts;

    @ViewById
    protected TextView settings;

    @ViewById
    protected TextView myCardsCounter;

    @ViewById
    protected TextView myContactsCounter;

    private ActionBarDrawerToggle drawerToggle;

    /**
     * Current selection. onCreate can replace it from the intent, and onPostResume forces it back
     * to MY_CARDS when no user is logged in.
     */
    private String fragmentName = MY_CARDS;

    /**
     * Called only while registered between onStart and onStop. It reads the lists through the
     * PersistenceFacade_ instance, not the injected field.
     */
    private final EventObserver.Receiver cardsUpdatesReceiver = new EventObserver.Receiver() {
        @Override
        protected void onReceive(Context context, EventObserver.Event event) {
            syncDrawer();
            myCardsFragment.updateAdapter(PersistenceFacade_.getInstance_(CardsListActivity.this).getCards());
        }
    };

    private final EventObserver.Receiver contactsUpdatesReceiver = new EventObserver.Receiver() {
        @Override
        protected void onReceive(Context context, EventObserver.Event event) {
            syncDrawer();
            myContactsFragment.updateAdapter(PersistenceFacade_.getInstance_(CardsListActivity.this).getContacts());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a re-creation the manager has restored the fragments under their tags, so
        // initFragments reuses them instead of adding a second set.
        FragmentManager fragmentManager = getSupportFragmentManager();
        myCardsFragment = (MyCardsFragment) fragmentManager.findFragmentByTag(MyCardsFragment.TAG);
        myContactsFragment = (MyContactsFragment) fragmentManager.findFragmentByTag(MyContactsFragment.TAG);
        loginHintFragment = (LoginHintFragment) fragmentManager.findFragmentByTag(LoginHintFragment.TAG);

        Intent intent = getIntent();

        String fragmentName = intent.getStringExtra(CardsListActivity.FRAGMENT_NAME);
        // A missing or empty extra keeps the MY_CARDS default.
        if (fragmentName != null && !"".equals(fragmentName)) {
            this.fragmentName = fragmentName;
        }

        // An up5 link carries the uid as an extra, and an http link carries it inside the link
        // text. With any other scheme, or an empty uid, nothing is queued and the selection stays
        // as it was.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            Uri data = intent.getData();
            String uid = null;
            if ("up5".equals(data.getScheme())) {
                uid = intent.getStringExtra("uid");
            } else if ("http".equals(data.getScheme())) {
                uid = RemoteFacade.parseInviteUid(data.toString());
            }
            if (uid != null && !"".equals(uid)) {
                processUid(uid);
                // The switch takes effect in onPostResume, which shows whatever fragmentName
                // holds.
                this.fragmentName = MY_CONTACTS;
            }
        }
    }

    /**
     * Runs on a worker thread and queues a TYPE_REF command carrying a contact card with the given
     * uid.
     */
    @Background
    protected void processUid(String uid) {
        commandHelper.pushCommand(Command.CommandType.TYPE_REF, new Card(Card.CardType.MY_CONTACT, uid));
    }

    @AfterViews
    protected void initViews() {
        // The drawer is clickable only while open, so it consumes touches then instead of passing
        // them to the views below.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawer.setClickable(true);
            }
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                drawer.setClickable(false);
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The counters are also refreshed in onPostResume and on every update event.
        syncDrawer();
    }

    @Click
    protected void myCardsClicked() {
        showFragment(MY_CARDS);
        drawerLayout.closeDrawer(drawer);
    }

    @Click
    protected void myContactsClicked() {
        showFragment(MY_CONTACTS);
        drawerLayout.closeDrawer(drawer);
    }

    @Click
    protected void settingsClicked() {
        // Request code 0 is the case that onActivityResult checks for a locale change.
        SettingsActivity_.intent(this).startForResult(0);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        drawerLayout.closeDrawer(drawer);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is offered to the scanner parser first. It returns null for requests it did
        // not start, and any exception is logged so that the settings handling below still runs.
        try {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null) {
                 String contents = scanResult.getContents();
                 // Only non-empty strings that URLUtil accepts as URLs are queued, as a TYPE_URL
                 // command with a contact card. Other scan contents are dropped without notice.
                 if (contents != null && !"".equals(contents) && URLUtil.isValidUrl(contents)) {
                     commandHelper.pushCommand(Command.CommandType.TYPE_URL, new Card(Card.CardType.MY_CONTACT, scanResult.getContents()));
                     showFragment(MY_CONTACTS);
                 }
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e.getMessage(), e);
        }
        switch (requestCode) {
            case 0: {
                if (resultCode == Activity.RESULT_OK) {
                    boolean localeChanged = data.getBooleanExtra("locale_changed", false);
                    // After a locale change all three fragments are removed and recreated, then
                    // the previous selection is shown again from fragmentName.
                    if (localeChanged) {
                        resetFragments();
                        initFragments();
                        showFragment(fragmentName);
                    }
                }
            } break;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Matches the toggle indicator to the drawer state restored during creation.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button only when logged in, so a logged-out user cannot open
        // the drawer from the action bar.
        return Up5Application.getApplication().isLoggedIn() && drawerToggle.onOptionsItemSelected(item) ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // The order matters: counters and fragments must exist before the hint and the selection
        // are shown. For example, a logged-out user who last chose MY_CONTACTS lands on MY_CARDS
        // with the hint visible.
        resetTitle();
        syncDrawer();
        initFragments();
        showLoginHint(!Up5Application.getApplication().isLoggedIn());
        if (!Up5Application.getApplication().isLoggedIn()) {
            fragmentName = MY_CARDS;
        }
        showFragment(fragmentName);
    }

    private void resetTitle() {
        String title = null;
        // Any other name leaves title null, and the action bar keeps its current title.
        if (MY_CARDS.equals(fragmentName)) {
            title = getResources().getString(R.string.drawer_cards);
        } else if (MY_CONTACTS.equals(fragmentName)) {
            title = getResources().getString(R.string.drawer_contacts);
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && title != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Each fragment is added hidden, once, under its tag. Repeat calls do nothing while the fields
     * are set.
     */
    private void initFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (myCardsFragment == null) {
            myCardsFragment = MyCardsFragment.newInstance();
            fragmentManager.beginTransaction().add(R.id.container, myCardsFragment, MyCardsFragment.TAG).hide(myCardsFragment).commit();
        }

        if (myContactsFragment == null) {
            myContactsFragment = MyContactsFragment.newInstance();
            fragmentManager.beginTransaction().add(R.id.container, myContactsFragment, MyContactsFragment.TAG).hide(myContactsFragment).commit();
        }

        if (loginHintFragment == null) {
            loginHintFragment = LoginHintFragment.newInstance();
            fragmentManager.beginTransaction().add(R.id.container, loginHintFragment, LoginHintFragment.TAG).hide(loginHintFragment).commit();
        }
        // The update receivers fill the lists, so their views must exist before the next event.
        fragmentManager.executePendingTransactions();
    }

    /**
     * Fields are nulled so that the next initFragments creates new instances. The removals are
     * committed without waiting, and executePendingTransactions in initFragments flushes them
     * along with the new adds.
     */
    private void resetFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (loginHintFragment != null) {
            fragmentManager.beginTransaction().remove(loginHintFragment).commit();
            loginHintFragment = null;
        }

        if (myContactsFragment != null) {
            fragmentManager.beginTransaction().remove(myContactsFragment).commit();
            myContactsFragment = null;
        }
        if (myCardsFragment != null) {
            fragmentManager.beginTransaction().remove(myCardsFragment).commit();
            myCardsFragment = null;
        }
    }

    /**
     * A name other than the two keys is still stored, but nothing is shown or hidden.
     */
    private void showFragment(String name) {
        fragmentName = name;

        if (MY_CARDS.equals(fragmentName)) {
            // The other list is hidden before this one is shown. The hint is checked again on
            // every switch, so it follows the current login state.
            showMyContactsFragment(false);
            showMyCardsFragment(true);
            showLoginHint(!Up5Application.getApplication().isLoggedIn());
        } else if (MY_CONTACTS.equals(fragmentName)) {
            showMyCardsFragment(false);
            showMyContactsFragment(true);
            showLoginHint(!Up5Application.getApplication().isLoggedIn());
        }

        resetTitle();
    }

    /**
     * Each call commits its own transaction and needs the fragment to be added already.
     */
    protected void showMyCardsFragment(boolean show) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (show) {
            fragmentManager.beginTransaction().show(myCardsFragment).commit();
        } else {
            fragmentManager.beginTransaction().hide(myCardsFragment).commit();
        }
    }

    protected void showMyContactsFragment(boolean show) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (show) {
            fragmentManager.beginTransaction().show(myContactsFragment).commit();
        } else {
            fragmentManager.beginTransaction().hide(myContactsFragment).commit();
        }
    }

    public void showLoginHint(boolean show) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (show) {
            fragmentManager.beginTransaction().show(loginHintFragment).commit();
        } else {
            fragmentManager.beginTransaction().hide(loginHintFragment).commit();
        }
    }

    @Override
    public void onCardListAction(String action) {
        // Any other action string is ignored. Re-showing the current selection refreshes the hint
        // and the title.
        if (CARD_OPERATION.equals(action)) {
            showFragment(fragmentName);
        }
    }

    @Override
    public void onLoginChanged(boolean login) {
        // Only a login triggers a refresh; after a logout the screen stays as it is until the next
        // onPostResume.
        if (login) {
            showFragment(fragmentName);
        }
    }

    private void syncDrawer() {
        accountName.setText(Up5Application.getApplication().getUserName());
        myCards.setText(R.string.drawer_cards);
        myContacts.setText(R.string.drawer_contacts);
        settings.setText(R.string.drawer_settings);

        // Counts become text by concatenation; for example, 3 becomes "3".
        myCardsCounter.setText(persistenceFacade.getCardsSize() + "");
        myContactsCounter.setText(persistenceFacade.getContactsSize() + "");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each register here has a matching unregister in onStop, so the receivers touch views and
        // fragments only while the activity is started.
        EventObserver.register(Up5Application.getApplication(), cardsUpdatesReceiver, CardsUpdateEvent.class);
        EventObserver.register(Up5Application.getApplication(), contactsUpdatesReceiver, ContactsUpdateEvent.class);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventObserver.unregister(Up5Application.getApplication(), cardsUpdatesReceiver);
        EventObserver.unregister(Up5Application.getApplication(), contactsUpdatesReceiver);
    }

}

/*
 * Drives the My Contacts page through Robolectric, using the shared fixtures of Up5TestCase. Each
 * test logs in or stays logged out, seeds a contact locally or a card of another user on the
 * service, and opens CardsListActivity_ through openContacts. It then checks the list, the detail
 * screen it opens, or what was stored locally and on the service. Invite links arrive as VIEW
 * intents passed straight into the activity, and scans are simulated by feeding a QR result back
 * to it. Where RemoteIntentService.initAll runs afterwards, the test checks that a full sync
 * leaves exactly one row for the contact's uid.
 */
package com.up5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.up5.R;
import com.up5.Up5Application;
import com.up5.Up5TestCase;
import com.up5.data.RemoteFacade;
import com.up5.data.db.entity.Card;
import com.up5.data.db.entity.Command;
import com.up5.service.RemoteIntentService;
import com.up5.ui.activities.CardDetailsActivity_;
import com.up5.ui.activities.CardsListActivity;
import com.up5.ui.activities.CardsListActivity_;
import com.up5.ui.fragments.MyContactsFragment;
import com.up5.ui.fragments.detail.ViewCardDetailFragment_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class ContactsTest extends Up5TestCase {

    @Test
    public void contactsListShowsStoredContactsOpensOneReadOnlyAndOffersTheScanWhenLoggedIn() throws Exception {
        // The test expects the scan item to be enabled for a logged-in user, so registration
        // happens before the activity is built.
        logIn();
        Card contact = new Card(Card.CardType.MY_CONTACT);
        contact.setName("Bob Contact");
        persistence().persistCard(contact);
        // idle() lets the persist settle before the list opens, so the adapter can reach exactly
        // one row.
        idle();

        CardsListActivity_ activity = openContacts(new Intent());
        MyContactsFragment contacts = contactsFragment(activity);
        ListView list = (ListView) contacts.getView().findViewById(R.id.list);
        // The list fills asynchronously, so the test waits for the single stored contact before
        // reading item 0.
        waitUntil("the contacts list", () -> list.getAdapter().getCount() == 1);
        assertEquals("Bob Contact", ((Card) list.getAdapter().getItem(0)).getName());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.scan_card).isEnabled());

        // Tapping row 0 is expected to start the detail screen for a result. The captured intent
        // is then used to build CardDetailsActivity_, so the fragment it picks can be checked.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CardDetailsActivity_.class.getName(), detail.getComponent().getClassName());
        CardDetailsActivity_ details = Robolectric.buildActivity(CardDetailsActivity_.class, detail).setup().get();
        idle();
        Fragment shown = details.getSupportFragmentManager().findFragmentById(R.id.container);
        // A contact opens in the read-only ViewCardDetailFragment_, and the intent carries the
        // stored card's id under "cardId". The default of -1 makes a missing extra fail the
        // comparison.
        assertEquals(ViewCardDetailFragment_.class, shown.getClass());
        assertEquals(contact.getId(), detail.getIntExtra("cardId", -1));
    }

    @Test
    public void inviteLinkWhileLoggedInSavesTheCardForTheUserAndOpensMyContacts() throws Exception {
        // cardOfAnotherUser returns the uid that the invite link and all later lookups use; the
        // user who follows the link is registered after it.
        String uid = cardOfAnotherUser("Invited Ann");
        logIn();

        // The invite URI is RemoteFacade.ACTION_INVITE, a slash, then the uid; for uid "abc" that
        // is ACTION_INVITE + "/abc".
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(RemoteFacade.ACTION_INVITE + "/" + uid));
        CardsListActivity_ activity = openContacts(link);
        // Saving the invited card is asynchronous, so the test waits until a card with that uid
        // exists locally.
        waitUntil("the invited contact", () -> persistence().findCardByUid(uid) != null);

        Card card = persistence().findCardByUid(uid);
        assertEquals("Invited Ann", card.getName());
        assertEquals(Card.CardType.MY_CONTACT, card.getType());
        assertTrue(savedOnServer(Up5Application.getApplication().getUserUid(), uid));
        assertTrue(contactsFragment(activity).isVisible());

        // A full sync via initAll and the services it starts must not add a second copy. The DAO
        // query counts rows by the "uid" column directly, bypassing findCardByUid, which returns a
        // single card.
        RemoteIntentService.initAll(Up5Application.getApplication().getUserUid());
        runStartedServices();
        assertEquals(1, persistence().getHelper().getCardDao().queryForEq("uid", uid).size());
    }

    @Test
    public void inviteLinkWhileLoggedOutStoresTheCardAndQueuesALinkForLater() throws Exception {
        String uid = cardOfAnotherUser("Invited Ben");

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("up5://card")).putExtra("uid", uid);
        openContacts(link);
        // Without a user, the card must be stored locally and a TYPE_LINK command must be queued
        // for its local id; both appear asynchronously, so they are polled together.
        waitUntil("the link command", () -> {
            Card card = persistence().findCardByUid(uid);
            return card != null && !persistence().findCommands(Command.CommandType.TYPE_LINK, card.getId(), true).isEmpty();
        });
        assertEquals("Invited Ben", persistence().findCardByUid(uid).getName());
    }

    @Test
    public void scannedCardLinkIsSavedAsAContactOnceHoweverOftenItIsScannedOrSynced() throws Exception {
        String uid = cardOfAnotherUser("Scanned Sue");
        logIn();
        CardsListActivity_ activity = openContacts(new Intent());

        // Two scans of the same card check that a repeated scan does not create a second contact.
        for (int scans = 0; scans < 2; scans++) {
            // clickMenuItem must report the click handled, and the scan must start an activity for
            // result with the ZXing SCAN action.
            assertTrue(shadowOf(activity).clickMenuItem(R.id.scan_card));
            ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());

            // The scanned text is the link of a card built with the other user's uid, returned as
            // a QR_CODE result.
            Card link = new Card(Card.CardType.MY_CONTACT, uid);
            shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                    new Intent().putExtra("SCAN_RESULT", link.getLink()).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
            waitUntil("the scanned contact", () -> persistence().findCardByUid(uid) != null && savedOnServer(Up5Application.getApplication().getUserUid(), uid));
            // Letting the first save finish completely makes the second pass a true repeat rather
            // than a race with the first.
            waitForBackgroundTasks();
        }
        assertEquals("Scanned Sue", persistence().findCardByUid(uid).getName());
        RemoteIntentService.initAll(Up5Application.getApplication().getUserUid());
        runStartedServices();
        assertEquals(1, persistence().getHelper().getCardDao().queryForEq("uid", uid).size());
    }

    /**
     * The caller's intent keeps its action, data and extras, and is retargeted at
     * CardsListActivity_ with FRAGMENT_NAME set to the My Contacts page. The method returns only
     * once the contacts fragment exists and has a view, because callers read that view at once.
     */
    private static CardsListActivity_ openContacts(Intent intent) throws Exception {
        intent.setClass(Up5Application.getApplication(), CardsListActivity_.class);
        intent.putExtra(CardsListActivity.FRAGMENT_NAME, CardsListActivity.MY_CONTACTS);
        CardsListActivity_ activity = Robolectric.buildActivity(CardsListActivity_.class, intent).setup().get();
        waitUntil("the lists", () -> contactsFragment(activity) != null && contactsFragment(activity).getView() != null);
        return activity;
    }

    /**
     * Returns the first attached MyContactsFragment, or null while none is attached yet;
     * openContacts polls on that null.
     */
    private static MyContactsFragment contactsFragment(CardsListActivity_ activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyContactsFragment) {
                return (MyContactsFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Registers a fresh user under a unique name. Later calls read getUserUid, so registration is
     * expected to leave that user logged in.
     */
    private static void logIn() throws Exception {
        remote().register(uniqueName("me"), "secret");
    }

}

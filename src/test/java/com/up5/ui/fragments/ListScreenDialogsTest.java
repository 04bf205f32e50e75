/*
 * Tests in the fragments package, so they can call the protected members that open the list
 * screen's dialogs. The session dialog is opened for an uploaded card: Start must produce a
 * four-digit PIN the service lists, and Stop must end that session and close the dialog. The
 * operations dialog is titled with the card's name and info. Send opens a chooser and closes the
 * dialog, and Delete asks for confirmation and then removes the card locally and at the service.
 */
package com.up5.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.up5.R;
import com.up5.Up5Application;
import com.up5.Up5TestCase;
import com.up5.data.PersistenceFacade_;
import com.up5.data.db.entity.Card;
import com.up5.ui.activities.CardsListActivity_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Dialogs that the list screen's fragments open through protected members. */
public class ListScreenDialogsTest extends Up5TestCase {

    @Test
    public void sessionCardOpensTheDialogWhoseStartShowsThePinAndWhoseStopEndsTheSession() throws Exception {
        Card card = uploadedCard("Ben", null);
        CardsListActivity_ list = Robolectric.buildActivity(CardsListActivity_.class).setup().get();
        // Reachable because the test shares the fragment's package.
        myCards(list).sessionCard(card);
        idle();
        Dialog dialog = dialogOf(list, SessionDialogFragment.class.getSimpleName());

        dialog.findViewById(R.id.session1BtnStart).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.session2PINProgress).getVisibility());
        TextView pin = (TextView) dialog.findViewById(R.id.session2PIN);
        waitUntil("the PIN", () -> pin.getVisibility() == View.VISIBLE);
        // Read after registration, so this is the user who owns the card.
        String userUid = Up5Application.getApplication().getUserUid();
        assertTrue(pin.getText().toString().matches("\\d{4}"));
        assertNotNull(remote().listSessionCards(pin.getText().toString(), userUid));

        dialog.findViewById(R.id.session2BtnStop).performClick();
        waitUntil("the dialog to close", () -> !dialog.isShowing());
        // A null listing after Stop shows the service no longer holds the session.
        assertNull(remote().listSessionCards(pin.getText().toString(), userUid));
    }

    @Test
    public void operationsDialogNamesTheCardSendSharesItAndDeleteConfirmsAndDeletesIt() throws Exception {
        // The info "CEO" is expected after the name in the dialog title.
        Card card = uploadedCard("Anna", "CEO");
        CardsListActivity_ list = Robolectric.buildActivity(CardsListActivity_.class).setup().get();
        MyCardsFragment cards = myCards(list);

        cards.showOperationsDialog(card);
        idle();
        // The operations dialog is registered under CardsListFragment's tag.
        AlertDialog dialog = (AlertDialog) dialogOf(list, CardsListFragment.TAG);
        assertEquals("Card Anna CEO", shadowOf(dialog).getTitle().toString());
        ListView operations = (ListView) dialog.findViewById(R.id.list);
        assertEquals("Send", rowTitle(operations, 0));
        assertEquals("Delete", rowTitle(operations, 1));
        // Row 0 is Send; it must start a chooser and dismiss the dialog.
        shadowOf(operations).performItemClick(0);
        idle();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(card.getLink()));
        assertFalse(dialog.isShowing());

        // Opened again because Send dismissed the first dialog.
        cards.showOperationsDialog(card);
        idle();
        operations = (ListView) dialogOf(list, CardsListFragment.TAG).findViewById(R.id.list);
        // Row 1 is Delete; it must first ask for confirmation.
        shadowOf(operations).performItemClick(1);
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.confirm_delete), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the delete", () -> PersistenceFacade_.getInstance_(list).getCards().isEmpty());
        String userUid = Up5Application.getApplication().getUserUid();
        // Deletion at the service is confirmed by an empty list of the user's own cards.
        waitUntil("the delete at the service", () -> remote().listOwnCards(userUid).length == 0);
    }

    /** A card of a newly registered user, uploaded as the card form does and stored with its uid. */
    private static Card uploadedCard(String name, String info) throws Exception {
        remote().register(uniqueName(name), "secret");
        Card card = new Card(Card.CardType.MY_CARD);
        card.setName(name);
        card.setInfo(info);
        // Storing the uid the service returned makes the local card count as uploaded.
        card.setUid(remote().createOwnCard(card));
        PersistenceFacade_.getInstance_(Up5Application.getApplication()).persistCard(card);
        idle();
        return card;
    }

    /**
     * Waits for the list to be built, then returns the first My cards fragment, or fails if there
     * is none.
     */
    private static MyCardsFragment myCards(CardsListActivity_ list) throws Exception {
        waitUntil("the cards list", () -> list.findViewById(R.id.list) != null);
        for (Fragment fragment : list.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyCardsFragment) {
                return (MyCardsFragment) fragment;
            }
        }
        throw new AssertionError("no My cards fragment");
    }

    private static Dialog dialogOf(CardsListActivity_ list, String tag) {
        return ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String rowTitle(ListView operations, int position) {
        // Asks the adapter for a new row view, so the title can be read whether or not the list
        // has laid out its children.
        View row = operations.getAdapter().getView(position, null, operations);
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }
}

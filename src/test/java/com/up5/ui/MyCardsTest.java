package com.up5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.up5.R;
import com.up5.Up5Application;
import com.up5.Up5TestCase;
import com.up5.data.PersistenceFacade_;
import com.up5.data.RemoteFacade_;
import com.up5.data.db.entity.Card;
import com.up5.ui.activities.CardDetailsActivity;
import com.up5.ui.activities.CardDetailsActivity_;
import com.up5.ui.activities.CardsListActivity_;
import com.up5.ui.activities.ShareCardActivity_;
import com.up5.data.remote.CardStub;
import com.up5.ui.activities.TemplatesListActivity_;
import com.up5.ui.adapters.masterdata.ContactEntry;
import com.up5.ui.fragments.MyCardsFragment;
import com.up5.ui.fragments.detail.CardDetailFragment;
import com.up5.ui.widgets.HintTextView;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import com.up5.ui.fragments.MyCardsLimitsDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MyCardsTest extends Up5TestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listShowsCardsAndMenuActsAndTapOpensCard() throws Exception {
        String user = login();
        Card card = persist(card("Anna", "Boss", "0:+100;1:anna@mail.example;"));

        CardsListActivity_ activity = Robolectric.buildActivity(CardsListActivity_.class).setup().get();
        MyCardsFragment fragment = myCards(activity);
        ListView list = (ListView) fragment.getView().findViewById(R.id.list);
        waitUntil("the card row", () -> list.getAdapter().getCount() == 1);

        assertEquals(View.GONE, fragment.getView().findViewById(R.id.addCardLayout).getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Anna", ((TextView) row.findViewById(R.id.name_label)).getText().toString());
        assertEquals("Boss", ((TextView) row.findViewById(R.id.info_label)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.phone).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.email).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.skype).getVisibility());

        Menu menu = menu(activity, fragment);
        assertFalse(menu.findItem(R.id.create_card).isEnabled());
        fragment.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals(ShareCardActivity_.class.getName(), nextStarted().getComponent().getClassName());

        list.performItemClick(row, 0, 0);
        Intent open = nextStarted();
        assertEquals(CardDetailsActivity_.class.getName(), open.getComponent().getClassName());
        assertEquals(card.getId(), open.getIntExtra("cardId", -1));
        assertEquals(CardDetailsActivity.Mode.EDIT_DETAIL.ordinal(), open.getIntExtra("modeValue", -1));
    }

    @Test
    public void createCardWithContactAndTemplatePhotoUploadsIt() throws Exception {
        String user = login();
        shadowOf(AccountManager.get(app)).addAccount(new Account("anna@mail.example", "com.google"));
        CardDetailsActivity_ activity = detailsActivity(0, CardDetailsActivity.Mode.CREATE_DETAIL);
        View view = detail(activity).getView();
        field(view, R.id.editName).getEdit().setText("Anna");
        field(view, R.id.editInfo).getEdit().setText("Boss");

        view.findViewById(R.id.add_contact_entry).performClick();
        idle();
        ListView entries = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
        assertEquals(ContactEntry.values().length, entries.getAdapter().getCount());
        View emailRow = entries.getAdapter().getView(1, null, entries);
        assertEquals("E-mail", ((TextView) emailRow.findViewById(R.id.title)).getText().toString());
        entries.performItemClick(emailRow, 1, 1);
        idle();
        assertEquals(View.VISIBLE, field(view, R.id.editEmail).getVisibility());
        assertEquals("anna@mail.example", field(view, R.id.editEmail).getText());

        view.findViewById(R.id.btnPhoto).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(TemplatesListActivity_.class.getName(), pick.getComponent().getClassName());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, pickTemplate(pick));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        File cropped = CropImage.crop(crop.getStringExtra("image-path"), crop.getIntExtra("aspectX", 0),
                crop.getIntExtra("aspectY", 0), crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("image-path", cropped.getPath()));

        assertTrue(menu(activity, detail(activity)).findItem(R.id.action_ok).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_ok);
        assertTrue(activity.isFinishing());
        Card card = PersistenceFacade_.getInstance_(app).getCards().get(0);
        assertEquals("Anna", card.getName());
        assertEquals("file:///" + cropped.getPath(), card.getPhoto());
        waitUntil("the uploaded card's uid", () -> !card.isUidEmpty());

        CardStub[] remote = RemoteFacade_.getInstance_(app).listOwnCards(userUid());
        assertEquals(1, remote.length);
        assertEquals(card.getUid(), remote[0].getUid());
        assertEquals("Boss", remote[0].getPosition());
        assertNotNull(remote[0].getPhoto());
        assertTrue(remote[0].getActions().contains("anna@mail.example"));
    }

    private String login() throws Exception {
        String user = uniqueName("cards");
        RemoteFacade_.getInstance_(app).register(user, "secret");
        return user;
    }

    private static Card card(String name, String info, String actions) {
        Card card = new Card(Card.CardType.MY_CARD);
        card.setName(name);
        card.setInfo(info);
        card.setActions(actions);
        return card;
    }

    private Card persist(Card card) {
        PersistenceFacade_.getInstance_(app).persistCard(card);
        idle();
        return card;
    }

    private Intent pickTemplate(Intent pick) throws Exception {
        TemplatesListActivity_ templates = Robolectric.buildActivity(TemplatesListActivity_.class, pick).setup().get();
        ListView list = (ListView) templates.findViewById(R.id.list);
        waitUntil("the templates", () -> list.getAdapter().getCount() == 3);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(templates).getResultCode());
        return shadowOf(templates).getResultIntent();
    }

    private CardDetailsActivity_ detailsActivity(int cardId, CardDetailsActivity.Mode mode) {
        Intent intent = new Intent(app, CardDetailsActivity_.class)
                .putExtra("cardId", cardId).putExtra("modeValue", mode.ordinal());
        return Robolectric.buildActivity(CardDetailsActivity_.class, intent).setup().get();
    }

    private static CardDetailFragment detail(CardDetailsActivity_ activity) {
        return (CardDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static HintTextView field(View view, int id) {
        return (HintTextView) view.findViewById(id);
    }

    private String userUid() {
        return Up5Application.getApplication().getUserUid();
    }

    private static MyCardsFragment myCards(CardsListActivity_ activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyCardsFragment) {
                return (MyCardsFragment) fragment;
            }
        }
        return null;
    }

    private static Menu menu(android.app.Activity activity, Fragment fragment) {
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        fragment.onCreateOptionsMenu(menu, new MenuInflater(activity));
        fragment.onPrepareOptionsMenu(menu);
        return menu;
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }
}

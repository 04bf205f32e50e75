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
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.DataSetObserver;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.ImageView;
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
import com.up5.data.RemoteFacade;
import com.up5.data.RemoteFacade_;
import com.up5.data.db.entity.Card;
import com.up5.ui.activities.CardDetailsActivity;
import com.up5.ui.activities.CardDetailsActivity_;
import com.up5.ui.activities.CardsListActivity_;
import com.up5.ui.activities.ShareCardActivity_;
import com.up5.data.remote.CardStub;
import com.up5.ui.activities.TemplatesListActivity_;
import com.up5.ui.adapters.masterdata.ContactEntry;
import com.up5.ui.activities.QRActivity_;
import com.up5.ui.fragments.LoginDialogFragment;
import com.up5.ui.adapters.binder.CardOperationViewBinder;
import com.up5.ui.fragments.MyCardsFragment;
import com.up5.ui.fragments.NicknameDialogFragment;
import com.up5.ui.widgets.NicknameTextView;
import com.up5.ui.fragments.detail.EditCardDetailFragment;
import com.up5.ui.fragments.detail.ViewCardDetailFragment;
import com.up5.util.Utils;
import com.up5.ui.fragments.detail.CardDetailFragment;
import com.up5.ui.widgets.HintTextView;

import eu.janmuller.android.simplecropimage.CropImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.imageio.ImageIO;
import com.up5.ui.fragments.MyCardsLimitsDialogFragment;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MyCardsTest extends Up5TestCase {

    /** Runs the app's @Background work, so a test can wait until all of it has ended. */
    private static final ScheduledThreadPoolExecutor BACKGROUND = new ScheduledThreadPoolExecutor(4);

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void countBackgroundTasks() {
        BackgroundExecutor.setExecutor(BACKGROUND);
    }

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

        String userpic = pickFromGallery(activity, R.id.btnUserpic);

        assertTrue(okVisible(activity));
        shadowOf(activity).clickMenuItem(R.id.action_ok);
        assertTrue(activity.isFinishing());
        Card card = PersistenceFacade_.getInstance_(app).getCards().get(0);
        assertEquals("Anna", card.getName());
        assertEquals("file:///" + cropped.getPath(), card.getPhoto());
        assertEquals("file:///" + userpic, card.getUserpic());
        waitUntil("the uploaded card's uid", () -> !card.isUidEmpty());

        CardStub[] remote = RemoteFacade_.getInstance_(app).listOwnCards(userUid());
        assertEquals(1, remote.length);
        assertEquals(card.getUid(), remote[0].getUid());
        assertEquals("Boss", remote[0].getPosition());
        assertNotNull(remote[0].getPhoto());
        assertNotNull(remote[0].getUserpic());
        assertTrue(remote[0].getActions().contains("anna@mail.example"));
    }

    @Test
    public void viewShowsTheCardOpensItsContactsCopiesSharesShowsQrAndEdits() throws Exception {
        login();
        Card card = card("Anna", "Boss", "0:+100;1:anna@mail.example;2:anna.s;7:Site.example;");
        card.setAddress("1 Main St");
        card.setUid("abc123");
        persist(card);
        CardDetailsActivity_ activity = detailsActivity(card.getId(), CardDetailsActivity.Mode.EDIT_DETAIL);
        View view = detail(activity).getView();
        assertEquals("Anna", ((TextView) view.findViewById(R.id.name_label)).getText().toString());
        assertEquals("Boss", field(view, R.id.editInfo).getText());
        assertEquals(View.GONE, field(view, R.id.editTwitter).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.btnPhoto).getVisibility());

        assertEquals("tel:+100", clickField(view, R.id.editPhone).getDataString());
        Intent mail = clickField(view, R.id.editEmail);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("anna@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("market://details?id=com.skype.raider", clickField(view, R.id.editSkype).getDataString());
        PackageInfo skype = new PackageInfo();
        skype.packageName = Utils.SKYPE_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(skype);
        assertEquals("skype:anna.s?chat", clickField(view, R.id.editSkype).getDataString());
        assertEquals("http://site.example", clickField(view, R.id.editLink).getDataString());
        assertEquals("https://www.google.com/maps/place/1+Main+St", clickField(view, R.id.editAddress).getDataString());

        String link = "http://cards.example/id/abc123";
        view.findViewById(R.id.cardLink).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        view.findViewById(R.id.btnShare).performClick();
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(link));
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        view.findViewById(R.id.btnShowQR).performClick();
        QRActivity_ qr = Robolectric.buildActivity(QRActivity_.class, nextStarted()).setup().get();
        assertEquals("QR code of Anna", ((TextView) qr.findViewById(R.id.qrTitle)).getText().toString());
        assertNotNull(((ImageView) qr.findViewById(R.id.qrImage)).getDrawable());

        shadowOf(activity).clickMenuItem(R.id.action_edit);
        idle();
        View edit = detail(activity).getView();
        assertTrue(detail(activity) instanceof EditCardDetailFragment);
        field(edit, R.id.editName).getEdit().setText("Changed");
        shadowOf(activity).clickMenuItem(R.id.action_cancel);
        idle();
        assertTrue(detail(activity) instanceof ViewCardDetailFragment);
        assertEquals("Anna", PersistenceFacade_.getInstance_(app).findCardById(card.getId()).getName());
        assertEquals("Anna", ((TextView) detail(activity).getView().findViewById(R.id.name_label)).getText().toString());
    }

    @Test
    public void shareAndQrWithoutUidAskToLogInOrToSaveFirst() throws Exception {
        Card card = persist(card("Anna", null, "0:+100;"));
        CardDetailsActivity_ activity = detailsActivity(card.getId(), CardDetailsActivity.Mode.EDIT_DETAIL);
        View view = detail(activity).getView();
        view.findViewById(R.id.btnShare).performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG));

        login();
        view.findViewById(R.id.btnShowQR).performClick();
        assertEquals(app.getString(R.string.warning_share),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(nextStarted());
    }

    @Test
    public void nicknameDialogSuggestsAndSavesTheNicknameIntoTheLink() throws Exception {
        login();
        String taken = "taken" + System.nanoTime();
        remote().updateNickname(remote().createOwnCard(card("Other", null, "0:1;")), taken);
        Card card = uploaded(card("Anna", null, "0:+100;"));
        CardDetailsActivity_ activity = detailsActivity(card.getId(), CardDetailsActivity.Mode.EDIT_DETAIL);
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        idle();

        AlertDialog dialog = openNickname(activity);
        NicknameTextView nickname = (NicknameTextView) dialog.findViewById(R.id.nickname);
        Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(save.isEnabled());
        nickname.setText("abcd");
        assertFalse(save.isEnabled());
        nickname.setText("");
        assertTrue(save.isEnabled());

        View progress = dialog.findViewById(R.id.progress_bar);
        int[] progressWhileAsking = {-1};
        nickname.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                progressWhileAsking[0] = progress.getVisibility();
            }
        });
        nickname.setText(taken);
        waitUntil("the suggestions", () -> nickname.getAdapter().getCount() == 3);
        assertEquals(View.VISIBLE, progressWhileAsking[0]);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(taken + "1", nickname.getAdapter().getItem(0));
        save.performClick();
        waitForBackgroundTasks();
        assertNull(remote().get(card.getUid()).getNickname());
        assertNull(PersistenceFacade_.getInstance_(app).findCardById(card.getId()).getNickname());

        dialog = openNickname(activity);
        NicknameTextView free = (NicknameTextView) dialog.findViewById(R.id.nickname);
        String wanted = "anna" + System.nanoTime();
        free.setText(wanted);
        waitUntil("the free nickname", () -> free.getAdapter().getCount() == 4);
        assertEquals(wanted, free.getAdapter().getItem(0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView link = (TextView) detail(activity).getView().findViewById(R.id.cardLink);
        waitUntil("the nickname link", () -> ("http://cards.example/" + wanted).equals(link.getText().toString()));
        assertEquals(wanted, remote().get(card.getUid()).getNickname());
        assertEquals(wanted, PersistenceFacade_.getInstance_(app).findCardById(card.getId()).getNickname());
    }

    @Test
    public void deleteFromTheViewScreenRemovesTheContactHereAndOnTheService() throws Exception {
        login();
        String ownerCard = remote().createOwnCard(card("Bob", null, "0:1;"));
        Up5Application.getApplication().logout();
        login();
        Card contact = new Card(Card.CardType.MY_CONTACT);
        RemoteFacade.stubToCard(remote().createRefCard(userUid(), ownerCard), contact);
        persist(contact);
        assertEquals(1, remote().listRefCards(userUid()).length);

        CardDetailsActivity_ activity = detailsActivity(contact.getId(), CardDetailsActivity.Mode.VIEW_DETAIL);
        detail(activity).getView().findViewById(R.id.btnDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this card?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the activity to close", activity::isFinishing);
        assertTrue(PersistenceFacade_.getInstance_(app).getContacts().isEmpty());
        assertNull(PersistenceFacade_.getInstance_(app).findCardById(contact.getId()));
        waitUntil("the service to drop it", () -> remote().listRefCards(userUid()).length == 0);
        assertNotNull(remote().get(ownerCard));
    }

    @Test
    public void deleteFromTheListRemovesTheOwnCardHereAndOnTheService() throws Exception {
        login();
        Card card = uploaded(card("Anna", null, "0:+100;"));
        CardsListActivity_ activity = Robolectric.buildActivity(CardsListActivity_.class).setup().get();
        MyCardsFragment fragment = myCards(activity);
        ListView list = (ListView) fragment.getView().findViewById(R.id.list);
        waitUntil("the card row", () -> list.getAdapter().getCount() == 1);

        fragment.onItemClick(CardOperationViewBinder.CardOperation.DELETE, card.getId());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the list to empty", () -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.addCardLayout).getVisibility());
        assertNull(PersistenceFacade_.getInstance_(app).findCardById(card.getId()));
        waitUntil("the service to drop it", () -> remote().listOwnCards(userUid()) == null
                || remote().listOwnCards(userUid()).length == 0);
        assertNull(remote().get(card.getUid()));
    }

    @Test
    public void createIsOfferedForAFirstCardOrToTeamAccountsAndPastTheLimitTheLimitsDialogShows() throws Exception {
        CardsListActivity_ activity = Robolectric.buildActivity(CardsListActivity_.class).setup().get();
        MyCardsFragment fragment = myCards(activity);
        assertFalse(menu(activity, fragment).findItem(R.id.create_card).isEnabled());
        login();
        MenuItem create = menu(activity, fragment).findItem(R.id.create_card);
        assertTrue(create.isEnabled());
        fragment.onOptionsItemSelected(create);
        assertEquals(CardDetailsActivity.Mode.CREATE_DETAIL.ordinal(), nextStarted().getIntExtra("modeValue", -1));

        persist(card("One", null, "0:1;"));
        assertFalse(menu(activity, fragment).findItem(R.id.create_card).isEnabled());
        persist(card("Two", null, "0:2;"));
        fragment.onOptionsItemSelected(create);
        idle();
        DialogFragment limits = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MyCardsLimitsDialogFragment.TAG);
        assertEquals("You can keep at most 2 cards.",
                ((TextView) limits.getDialog().findViewById(R.id.info_value)).getText().toString());
        assertNull(nextStarted());

        Up5Application.getApplication().loginAs(userUid(), "alpha@team.example");
        create = menu(activity, fragment).findItem(R.id.create_card);
        assertTrue(create.isEnabled());
        fragment.onOptionsItemSelected(create);
        assertEquals(CardDetailsActivity_.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void okShowsOnlyWithANamePhotoAndContactAndHiddenContactsDoNotCount() throws Exception {
        CardDetailsActivity_ activity = detailsActivity(0, CardDetailsActivity.Mode.CREATE_DETAIL);
        View view = detail(activity).getView();
        field(view, R.id.editName).getEdit().setText("Anna");
        assertFalse(okVisible(activity));

        addEntry(view, 0);
        HintTextView phone = field(view, R.id.editPhone);
        phone.getEdit().setText("+100");
        assertFalse(okVisible(activity));

        pickFromGallery(activity, R.id.btnPhoto);
        assertTrue(okVisible(activity));

        field(view, R.id.editName).getEdit().setText("");
        assertFalse(okVisible(activity));
        field(view, R.id.editName).getEdit().setText("Anna");
        phone.findViewById(R.id.delete).performClick();
        assertEquals(View.GONE, phone.getVisibility());
        assertFalse(okVisible(activity));

        ListView entries = addEntry(view, 1);
        assertEquals(ContactEntry.values().length, entries.getAdapter().getCount());
        HintTextView email = field(view, R.id.editEmail);
        email.getEdit().setText("a@b.c");
        assertTrue(okVisible(activity));
        email.getEdit().setText("");
        field(view, R.id.editName).getEdit().requestFocus();
        assertEquals(View.GONE, email.getVisibility());
        assertFalse(okVisible(activity));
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

    private Card uploaded(Card card) throws Exception {
        card.setUid(remote().createOwnCard(card));
        return persist(card);
    }

    private AlertDialog openNickname(CardDetailsActivity_ activity) {
        detail(activity).getView().findViewById(R.id.cardLink).performClick();
        idle();
        DialogFragment nickname = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(NicknameDialogFragment.TAG);
        return (AlertDialog) nickname.getDialog();
    }

    private static void waitForBackgroundTasks() throws Exception {
        waitUntil("the background tasks", () -> BACKGROUND.getCompletedTaskCount() == BACKGROUND.getTaskCount());
    }

    private RemoteFacade remote() {
        return RemoteFacade_.getInstance_(app);
    }

    private ListView addEntry(View view, int position) {
        view.findViewById(R.id.add_contact_entry).performClick();
        idle();
        ListView entries = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
        entries.performItemClick(null, position, position);
        idle();
        return entries;
    }

    private String pickFromGallery(CardDetailsActivity_ activity, int button) throws Exception {
        detail(activity).getView().findViewById(button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picture = File.createTempFile("picked", ".jpg");
        writeJpeg(picture);
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(picture.length(), new File(crop.getStringExtra("image-path")).length());
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("image-path", picture.getPath()));
        return picture.getPath();
    }

    private static boolean okVisible(CardDetailsActivity_ activity) {
        return menu(activity, detail(activity)).findItem(R.id.action_ok).isVisible();
    }

    private static void writeJpeg(File file) throws Exception {
        BufferedImage image = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(10, 10, 30, 20);
        assertTrue(ImageIO.write(image, "jpg", file));
    }

    private Intent clickField(View view, int id) {
        view.findViewById(id).performClick();
        return nextStarted();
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

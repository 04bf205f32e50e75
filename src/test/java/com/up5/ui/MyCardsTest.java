/*
 * Exercises the user's own cards through Robolectric: the My Cards list in CardsListActivity_, and
 * CardDetailsActivity_ in create, view and edit modes, including the nickname, share, QR, delete
 * and card-limit flows. Tests log in through the service when needed, seed cards locally with
 * persist or on the service and locally with uploaded, and open a screen with detailsActivity or
 * the list activity. They then drive views, dialogs and result intents, and check both local
 * persistence and the remote service. Photo flows run end to end: nextStarted catches each started
 * intent, receiveResult answers it, and writeJpeg supplies the image. Menus are rebuilt on demand
 * with menu(), because fragments create and prepare them themselves.
 */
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
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.up5.R;
import com.up5.Up5Application;
import com.up5.Up5TestCase;
import com.up5.data.PersistenceFacade_;
import com.up5.data.RemoteFacade;
import com.up5.data.db.entity.Card;
import com.up5.data.remote.CardStub;
import com.up5.ui.activities.CardDetailsActivity;
import com.up5.ui.activities.CardDetailsActivity_;
import com.up5.ui.activities.CardsListActivity_;
import com.up5.ui.activities.QRActivity_;
import com.up5.ui.activities.ShareCardActivity_;
import com.up5.ui.activities.TemplatesListActivity_;
import com.up5.ui.adapters.binder.CardOperationViewBinder;
import com.up5.ui.adapters.masterdata.ContactEntry;
import com.up5.ui.fragments.LoginDialogFragment;
import com.up5.ui.fragments.MyCardsFragment;
import com.up5.ui.fragments.MyCardsLimitsDialogFragment;
import com.up5.ui.fragments.NicknameDialogFragment;
import com.up5.ui.fragments.detail.CardDetailFragment;
import com.up5.ui.fragments.detail.EditCardDetailFragment;
import com.up5.ui.fragments.detail.ViewCardDetailFragment;
import com.up5.ui.widgets.HintTextView;
import com.up5.ui.widgets.NicknameTextView;

import eu.janmuller.android.simplecropimage.CropImage;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MyCardsTest extends Up5TestCase {

    /**
     * The Robolectric application, used to build intents, to reach system services, and as the
     * source of the started activities that nextStarted reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listShowsCardsAndMenuActsAndTapOpensCard() throws Exception {
        login();
        // The actions string holds index:value entries separated by semicolons. Here it carries a
        // phone entry and an e-mail entry, which is why the row later shows the phone and email
        // icons but not skype.
        Card card = persist(card("Anna", "Boss", "0:+100;1:anna@mail.example;"));

        MyCardsFragment fragment = myCards(Robolectric.buildActivity(CardsListActivity_.class).setup().get());
        ListView list = (ListView) fragment.getView().findViewById(R.id.list);
        waitUntil("the card row", () -> list.getAdapter().getCount() == 1);

        // With one card the add-card placeholder stays hidden; the delete test checks that it
        // reappears once the list is empty.
        assertFalse(shown(fragment.getView(), R.id.addCardLayout));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Anna", text(row, R.id.name_label));
        assertEquals("Boss", text(row, R.id.info_label));
        assertTrue(shown(row, R.id.phone));
        assertTrue(shown(row, R.id.email));
        assertFalse(shown(row, R.id.skype));

        // The share item is taken from a freshly built menu and passed straight to
        // onOptionsItemSelected, with no toolbar click involved.
        fragment.onOptionsItemSelected(menu(fragment).findItem(R.id.share));
        assertEquals(ShareCardActivity_.class.getName(), nextStarted().getComponent().getClassName());
        // Tapping an own card opens it in EDIT_DETAIL mode, which is sent as the enum's ordinal
        // under "modeValue".
        list.performItemClick(row, 0, 0);
        Intent open = nextStarted();
        assertEquals(card.getId(), open.getIntExtra("cardId", -1));
        assertEquals(CardDetailsActivity.Mode.EDIT_DETAIL.ordinal(), open.getIntExtra("modeValue", -1));
    }

    @Test
    public void createCardWithContactAndTemplatePhotoUploadsIt() throws Exception {
        login();
        // The new e-mail entry is expected to prefill with this account's address, so the account
        // is added before the screen opens.
        shadowOf(AccountManager.get(app)).addAccount(new Account("anna@mail.example", "com.google"));
        CardDetailsActivity_ activity = detailsActivity(0, CardDetailsActivity.Mode.CREATE_DETAIL);
        View view = detail(activity).getView();
        field(view, R.id.editName).getEdit().setText("Anna");
        field(view, R.id.editInfo).getEdit().setText("Boss");

        // Position 1 in the entry picker is the one titled "E-mail", and choosing it makes the
        // editEmail field visible.
        ListView entries = addEntry(view, 1);
        assertEquals("E-mail", text(entries.getAdapter().getView(1, null, entries), R.id.title));
        assertTrue(shown(view, R.id.editEmail));
        assertEquals("anna@mail.example", field(view, R.id.editEmail).getText());

        // Photo dialog item 2 leads to the templates list, and pickTemplate answers that pick. The
        // crop that follows is performed by calling CropImage.crop with the crop intent's own
        // extras, and the resulting file is returned as the crop result.
        view.findViewById(R.id.btnPhoto).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent pick = nextStarted();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, pickTemplate(pick));
        Intent crop = nextStarted();
        File cropped = CropImage.crop(crop.getStringExtra("image-path"), crop.getIntExtra("aspectX", 0),
                crop.getIntExtra("aspectY", 0), crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("image-path", cropped.getPath()));

        // The userpic goes through the gallery path. OK becomes visible only once the card has a
        // name, a photo and a contact.
        String userpic = pickFromGallery(activity, R.id.btnUserpic);
        assertTrue(okVisible(activity));
        shadowOf(activity).clickMenuItem(R.id.action_ok);
        assertTrue(activity.isFinishing());
        Card card = PersistenceFacade_.getInstance_(app).getCards().get(0);
        assertEquals("Anna", card.getName());
        assertEquals("file:///" + cropped.getPath(), card.getPhoto());
        assertEquals("file:///" + userpic, card.getUserpic());
        // The upload runs asynchronously, so the test waits for a uid before reading the service's
        // copy. The service reports the card's info as its position.
        waitUntil("the uploaded card's uid", () -> !card.isUidEmpty());

        CardStub remote = remote().listOwnCards(userUid())[0];
        assertEquals(card.getUid(), remote.getUid());
        assertEquals("Boss", remote.getPosition());
        assertTrue(remote.getActions().contains("anna@mail.example"));
        assertNotNull(remote.getPhoto());
        assertNotNull(remote.getUserpic());
    }

    @Test
    public void viewShowsTheCardOpensItsContactsCopiesSharesShowsQrAndEditsOrCancels() throws Exception {
        login();
        // Besides phone, e-mail and skype, the actions include a link whose query holds another
        // URL, so the test can check that the query survives when the scheme is added.
        Card card = card("Anna", "Boss", "0:+100;1:anna@mail.example;2:anna.s;7:Site.example/Go?to=http://b.example;");
        card.setAddress("1 Main St");
        card.setPhoto("anna.jpg");
        // uploaded gives the card a uid, which the copy, share and QR steps below depend on.
        uploaded(card);
        CardDetailsActivity_ activity = detailsActivity(card.getId(), CardDetailsActivity.Mode.EDIT_DETAIL);
        View view = detail(activity).getView();
        assertEquals("Anna", text(view, R.id.name_label));
        assertEquals("Boss", field(view, R.id.editInfo).getText());
        assertFalse(shown(view, R.id.editTwitter));

        // Each clickField taps a field and returns the intent it started. Phone gives a tel: URI,
        // e-mail an ACTION_SEND with EXTRA_EMAIL, skype a market URI, and the link gains an http
        // prefix with its query kept. The address becomes a maps place URL with spaces as plus
        // signs, so "1 Main St" turns into "1+Main+St".
        assertEquals("tel:+100", clickField(view, R.id.editPhone).getDataString());
        Intent mail = clickField(view, R.id.editEmail);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("anna@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("market://details?id=com.skype.raider", clickField(view, R.id.editSkype).getDataString());
        assertEquals("http://Site.example/Go?to=http://b.example", clickField(view, R.id.editLink).getDataString());
        assertEquals("tel:+100", clickField(view, R.id.phone).getDataString());
        assertEquals("http://Site.example/Go?to=http://b.example", clickField(view, R.id.link).getDataString());
        assertEquals("https://www.google.com/maps/place/1+Main+St", clickField(view, R.id.editAddress).getDataString());

        // The public link is a fixed path followed by the card uid; tapping cardLink must copy
        // exactly that text to the clipboard.
        String link = "http://cards.example/id/" + card.getUid();
        view.findViewById(R.id.cardLink).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText());

        // Share starts a wrapping intent whose EXTRA_INTENT is an image send. That send carries
        // the link in its text and a non-empty image file as its stream.
        view.findViewById(R.id.btnShare).performClick();
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(link));
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        view.findViewById(R.id.btnShowQR).performClick();
        // The QR screen is built from the started intent; its title includes the card name and its
        // image view must receive a drawable.
        QRActivity_ qr = Robolectric.buildActivity(QRActivity_.class, nextStarted()).setup().get();
        assertEquals("QR code of Anna", text(qr.getWindow().getDecorView(), R.id.qrTitle));
        assertNotNull(((ImageView) qr.findViewById(R.id.qrImage)).getDrawable());

        // Edit, change the name, then cancel: the screen returns to the view fragment, and both
        // the shown and the stored name stay unchanged.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        idle();
        assertTrue(detail(activity) instanceof EditCardDetailFragment);
        field(detail(activity).getView(), R.id.editName).getEdit().setText("Changed");
        shadowOf(activity).clickMenuItem(R.id.action_cancel);
        idle();
        assertTrue(detail(activity) instanceof ViewCardDetailFragment);
        assertEquals("Anna", text(detail(activity).getView(), R.id.name_label));
        assertEquals("Anna", persistence().findCardById(card.getId()).getName());

        // Saving an edit updates the view at once, while the upload to the service is awaited
        // separately by polling its copy.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        idle();
        field(detail(activity).getView(), R.id.editName).getEdit().setText("Bert");
        assertTrue(okVisible(activity));
        shadowOf(activity).clickMenuItem(R.id.action_ok);
        idle();
        assertEquals("Bert", text(detail(activity).getView(), R.id.name_label));
        waitUntil("the edit to upload", () -> "Bert".equals(remote().get(card.getUid()).getName()));
    }

    @Test
    public void shareAndQrWithoutUidAskToLogInOrToSaveFirst() throws Exception {
        // The card has no uid and no user is logged in, so share opens the login dialog. After
        // login the card still lacks a uid, so QR shows the warning_share alert and starts
        // nothing.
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
    public void nicknameDialogSuggestsWhileTypingAndSaveShowsTheNicknameInTheLink() throws Exception {
        login();
        Card card = uploaded(card("Anna", null, "0:+100;"));
        CardDetailsActivity_ activity = editScreen(card);
        AlertDialog dialog = openNickname(activity);
        NicknameTextView nickname = (NicknameTextView) dialog.findViewById(R.id.nickname);
        View progress = dialog.findViewById(R.id.progress_bar);
        // A one-element array lets the anonymous observer record the progress bar's visibility
        // each time the suggestions change. It starts at -1, so an observer that never fires fails
        // the check.
        int[] progressWhileAsking = {-1};
        nickname.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                progressWhileAsking[0] = progress.getVisibility();
            }
        });
        // The nanoTime suffix makes the nickname unique per run, so the service should not already
        // hold it.
        String wanted = "anną" + System.nanoTime();
        nickname.setText(wanted);
        // Four suggestions come back with the free typed text first. The bar was visible while
        // they were fetched and is hidden afterwards.
        waitUntil("the suggestions", () -> nickname.getAdapter().getCount() == 4);
        assertEquals(wanted, nickname.getAdapter().getItem(0));
        assertEquals(View.VISIBLE, progressWhileAsking[0]);
        assertFalse(progress.isShown());

        // Saving puts the nickname into the card link and stores it both on the service and
        // locally.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the nickname link", () -> text(detail(activity).getView(), R.id.cardLink)
                .equals("http://cards.example/" + wanted));
        assertEquals(wanted, remote().get(card.getUid()).getNickname());
        assertEquals(wanted, persistence().findCardById(card.getId()).getNickname());
    }

    @Test
    public void nicknameSaveIsEnabledWhenEmptyOrLongEnoughAndATakenNicknameIsNeitherOfferedNorSaved() throws Exception {
        login();
        String taken = "taken" + System.nanoTime();
        // Another own card on the service claims this nickname first, so the card under test
        // cannot have it.
        remote().updateNickname(remote().createOwnCard(card("Other", null, "0:1;")), taken);
        Card card = uploaded(card("Anna", null, "0:+100;"));
        AlertDialog dialog = openNickname(editScreen(card));
        NicknameTextView nickname = (NicknameTextView) dialog.findViewById(R.id.nickname);
        Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Save starts disabled and stays disabled for a four-letter entry, but becomes enabled
        // once the field is empty.
        assertFalse(save.isEnabled());
        nickname.setText("abcd");
        assertFalse(save.isEnabled());
        nickname.setText("");
        assertTrue(save.isEnabled());

        nickname.setText(taken);
        // For a taken nickname three suggestions arrive, the first being the nickname with "1"
        // appended. Saving the taken name leaves the stored nickname null.
        waitUntil("the suggestions", () -> nickname.getAdapter().getCount() == 3);
        assertEquals(taken + "1", nickname.getAdapter().getItem(0));
        save.performClick();
        waitForBackgroundTasks();
        assertNull(persistence().findCardById(card.getId()).getNickname());
    }

    @Test
    public void deleteFromTheListOrTheViewScreenRemovesTheCardHereAndOnTheService() throws Exception {
        login();
        // ownerCard is a second own card whose uid later backs a reference contact; it must
        // outlive that contact's deletion.
        String ownerCard = remote().createOwnCard(card("Bob", null, "0:1;"));
        Card card = uploaded(card("Anna", null, "0:+100;"));
        MyCardsFragment fragment = myCards(Robolectric.buildActivity(CardsListActivity_.class).setup().get());
        ListView list = (ListView) fragment.getView().findViewById(R.id.list);
        waitUntil("the card row", () -> list.getAdapter().getCount() == 1);
        // The DELETE operation is sent to onItemClick directly, and the confirm dialog's positive
        // button carries out the deletion.
        fragment.onItemClick(CardOperationViewBinder.CardOperation.DELETE, card.getId());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the list to empty", () -> list.getAdapter().getCount() == 0);
        assertTrue(shown(fragment.getView(), R.id.addCardLayout));
        assertNull(persistence().findCardById(card.getId()));
        waitUntil("the service to drop it", () -> remote().get(card.getUid()) == null);

        Up5Application.getApplication().logout();
        // A newly registered user receives a reference to ownerCard. stubToCard copies the service
        // stub into a MY_CONTACT card, which is then stored locally.
        login();
        Card contact = new Card(Card.CardType.MY_CONTACT);
        RemoteFacade.stubToCard(remote().createRefCard(userUid(), ownerCard), contact);
        persist(contact);

        CardDetailsActivity_ activity = detailsActivity(contact.getId(), CardDetailsActivity.Mode.VIEW_DETAIL);
        detail(activity).getView().findViewById(R.id.btnDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this card?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting a contact from the view screen closes the screen and drops the local row and
        // the user's reference, while the owner's card stays on the service.
        waitUntil("the activity to close", activity::isFinishing);
        assertNull(persistence().findCardById(contact.getId()));
        waitUntil("the service to drop it", () -> remote().listRefCards(userUid()).length == 0);
        assertNotNull(remote().get(ownerCard));
    }

    @Test
    public void aDeleteThatEndsAfterTheUserLeftStillRemovesTheCard() throws Exception {
        login();
        Card card = uploaded(card("Anna", null, "0:+100;"));
        ActivityController<CardDetailsActivity_> screen = Robolectric.buildActivity(CardDetailsActivity_.class,
                new Intent(app, CardDetailsActivity_.class).putExtra("cardId", card.getId())
                        .putExtra("modeValue", CardDetailsActivity.Mode.EDIT_DETAIL.ordinal())).setup();
        detail(screen.get()).getView().findViewById(R.id.btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls up to 500 times at 10 ms, about 5 s, for the local row to vanish. The screen is
        // then torn down, so any remaining work finishes after the activity is destroyed, and the
        // row must still be gone.
        for (int i = 0; i < 500 && persistence().findCardById(card.getId()) != null; i++) {
            Thread.sleep(10);
        }
        screen.pause().stop().destroy();
        waitForBackgroundTasks();
        assertNull(persistence().findCardById(card.getId()));
    }

    @Test
    public void createIsOfferedUpToTheLimitAndPastItTheLimitsDialogShowsExceptToTeamAccounts() throws Exception {
        // Logged out, create is disabled. Logged in with 0 or 1 stored card, it opens
        // CREATE_DETAIL. With 2 cards it shows the limits dialog and starts nothing. After loginAs
        // with the team address it opens the details screen again.
        CardsListActivity_ activity = Robolectric.buildActivity(CardsListActivity_.class).setup().get();
        MyCardsFragment fragment = myCards(activity);
        assertFalse(menu(fragment).findItem(R.id.create_card).isEnabled());
        login();
        MenuItem create = menu(fragment).findItem(R.id.create_card);
        assertTrue(create.isEnabled());
        fragment.onOptionsItemSelected(create);
        assertEquals(CardDetailsActivity.Mode.CREATE_DETAIL.ordinal(), nextStarted().getIntExtra("modeValue", -1));

        persist(card("One", null, "0:1;"));
        create = menu(fragment).findItem(R.id.create_card);
        assertTrue(create.isEnabled());
        fragment.onOptionsItemSelected(create);
        assertEquals(CardDetailsActivity.Mode.CREATE_DETAIL.ordinal(), nextStarted().getIntExtra("modeValue", -1));
        persist(card("Two", null, "0:2;"));
        create = menu(fragment).findItem(R.id.create_card);
        assertTrue(create.isEnabled());
        fragment.onOptionsItemSelected(create);
        idle();
        DialogFragment limits = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MyCardsLimitsDialogFragment.TAG);
        assertEquals("You can keep at most 2 cards.", text(limits.getDialog().getWindow().getDecorView(), R.id.info_value));
        assertNull(nextStarted());

        Up5Application.getApplication().loginAs(userUid(), "alpha@team.example");
        create = menu(fragment).findItem(R.id.create_card);
        assertTrue(create.isEnabled());
        fragment.onOptionsItemSelected(create);
        assertEquals(CardDetailsActivity_.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void okShowsOnlyWithANamePhotoAndContactAndHiddenContactsDoNotCount() throws Exception {
        // OK needs a name, a photo and at least one visible contact; each step adds or removes one
        // condition and checks the result.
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
        // The entry's delete button hides the phone field, and a hidden field no longer counts as
        // a contact.
        phone.findViewById(R.id.delete).performClick();
        assertEquals(View.GONE, phone.getVisibility());
        assertFalse(okVisible(activity));

        ListView entries = addEntry(view, 1);
        // The picker offers one row per ContactEntry value.
        assertEquals(ContactEntry.values().length, entries.getAdapter().getCount());
        HintTextView email = field(view, R.id.editEmail);
        email.getEdit().setText("a@b.c");
        assertTrue(okVisible(activity));
        // An emptied e-mail field hides itself once focus moves to the name, and then stops
        // counting as a contact.
        email.getEdit().setText("");
        field(view, R.id.editName).getEdit().requestFocus();
        assertEquals(View.GONE, email.getVisibility());
        assertFalse(okVisible(activity));
    }

    @Test
    public void aCardWhoseOnlyContactIsItsAddressCanBeEditedAndSaved() throws Exception {
        // With empty actions, the address is the only contact, and together with the name and
        // photo it is enough for OK.
        Card card = card("Anna", null, "");
        card.setAddress("1 Main St");
        card.setPhoto("anna.jpg");
        CardDetailsActivity_ activity = editScreen(persist(card));
        field(detail(activity).getView(), R.id.editName).getEdit().setText("Bert");
        assertTrue(okVisible(activity));
    }

    @Test
    public void aNewCardStartsWithTheDevicePhoneNumberAsAContact() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The device's line number prefills the phone field of a new card, so a name and a photo
        // are all that OK still needs.
        shadowOf(telephony).setLine1Number("+4912345");
        CardDetailsActivity_ activity = detailsActivity(0, CardDetailsActivity.Mode.CREATE_DETAIL);
        View view = detail(activity).getView();
        assertEquals("+4912345", field(view, R.id.editPhone).getText());
        field(view, R.id.editName).getEdit().setText("Anna");
        pickFromGallery(activity, R.id.btnPhoto);
        assertTrue(okVisible(activity));
    }

    @Test
    public void aRecreatedDetailScreenStillSwitchesToEditAndCropsAPhotoPickedMeanwhile() throws Exception {
        Card card = persist(card("Anna", null, "0:+100;"));
        ActivityController<CardDetailsActivity_> controller = Robolectric.buildActivity(CardDetailsActivity_.class,
                new Intent(app, CardDetailsActivity_.class).putExtra("cardId", card.getId())
                        .putExtra("modeValue", CardDetailsActivity.Mode.EDIT_DETAIL.ordinal())).setup();
        // The first recreate checks that a rebuilt screen still switches to edit mode and opens
        // the keyboard. The second recreate happens while a gallery pick is outstanding; its
        // result goes straight to the new fragment with REQUEST_CODE_PICK_PHOTO, and the started
        // crop must point at a file of the same size.
        controller.recreate();
        shadowOf(controller.get()).clickMenuItem(R.id.action_edit);
        idle();
        assertTrue(detail(controller.get()) instanceof EditCardDetailFragment);
        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue("open for the one stored contact", shadowOf(keyboard).isSoftInputVisible());

        detail(controller.get()).getView().findViewById(R.id.btnPhoto).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(Intent.ACTION_PICK, nextStarted().getAction());
        controller.recreate();
        assertEquals("Anna", field(detail(controller.get()).getView(), R.id.editName).getText());
        assertEquals("+100", field(detail(controller.get()).getView(), R.id.editPhone).getText());
        File picture = File.createTempFile("picked", ".jpg");
        writeJpeg(picture);
        detail(controller.get()).onActivityResult(EditCardDetailFragment.REQUEST_CODE_PICK_PHOTO, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        assertEquals(picture.length(), new File(nextStarted().getStringExtra("image-path")).length());
    }

    @Test
    public void fieldShowsItsTextAttributeAndItsLabelFollowsTheEditHintAndThePlaceholder() {
        // Per the asserts, the text attribute fills the edit and setEditHint replaces the label.
        // Focusing the empty edit shows hintValue with "%s" rendered as "{}", turning "Phone: %s"
        // into "Phone: {}".
        AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.text, "+100")
                .addAttribute(R.attr.editHint, "Phone").addAttribute(R.attr.hintValue, "Phone: %s").build();
        HintTextView field = new HintTextView(app, attributes);
        assertEquals("+100", field.getEdit().getText().toString());
        field.setEditHint("Mobile");
        assertEquals("Mobile", field.getHint().getText().toString());
        field.getEdit().setText("");
        field.getEdit().getOnFocusChangeListener().onFocusChange(field.getEdit(), true);
        assertEquals("Phone: {}", field.getHint().getText().toString());
    }

    /**
     * Registers a fresh user under a unique name; later calls read that user through getUserUid.
     */
    private void login() throws Exception {
        remote().register(uniqueName("cards"), "secret");
    }

    /**
     * Builds an unsaved MY_CARD; pass null for info when it is not needed.
     */
    private static Card card(String name, String info, String actions) {
        Card card = new Card(Card.CardType.MY_CARD);
        card.setName(name);
        card.setInfo(info);
        card.setActions(actions);
        return card;
    }

    /**
     * Saves the card, lets pending work run, and returns the same card so calls can be nested.
     */
    private Card persist(Card card) {
        persistence().persistCard(card);
        idle();
        return card;
    }

    /**
     * Builds the templates screen from the pick intent and waits for its three templates. It taps
     * the first, requires RESULT_OK, and returns the result intent for feeding back to the
     * caller's activity.
     */
    private Intent pickTemplate(Intent pick) throws Exception {
        TemplatesListActivity_ templates = Robolectric.buildActivity(TemplatesListActivity_.class, pick).setup().get();
        ListView list = (ListView) templates.findViewById(R.id.list);
        waitUntil("the templates", () -> list.getAdapter().getCount() == 3);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(templates).getResultCode());
        return shadowOf(templates).getResultIntent();
    }

    /**
     * Pass a cardId of 0 for CREATE_DETAIL, where no stored card exists yet.
     */
    private CardDetailsActivity_ detailsActivity(int cardId, CardDetailsActivity.Mode mode) {
        Intent intent = new Intent(app, CardDetailsActivity_.class)
                .putExtra("cardId", cardId).putExtra("modeValue", mode.ordinal());
        return Robolectric.buildActivity(CardDetailsActivity_.class, intent).setup().get();
    }

    /**
     * The container's fragment is replaced on each mode switch, so callers must fetch it again
     * after edit, cancel or OK.
     */
    private static CardDetailFragment detail(CardDetailsActivity_ activity) {
        return (CardDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static HintTextView field(View view, int id) {
        return (HintTextView) view.findViewById(id);
    }

    /**
     * The card is created on the service first, so its uid is set before the local save.
     */
    private Card uploaded(Card card) throws Exception {
        card.setUid(remote().createOwnCard(card));
        return persist(card);
    }

    /**
     * Opens in EDIT_DETAIL mode, then presses action_edit to reach the editing fragment.
     */
    private CardDetailsActivity_ editScreen(Card card) {
        CardDetailsActivity_ activity = detailsActivity(card.getId(), CardDetailsActivity.Mode.EDIT_DETAIL);
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        idle();
        return activity;
    }

    /**
     * On the edit screen, tapping cardLink opens the nickname dialog, found by its tag. The method
     * returns its AlertDialog so the buttons and the field can be reached.
     */
    private AlertDialog openNickname(CardDetailsActivity_ activity) {
        detail(activity).getView().findViewById(R.id.cardLink).performClick();
        idle();
        DialogFragment nickname = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(NicknameDialogFragment.TAG);
        return (AlertDialog) nickname.getDialog();
    }

    private static boolean shown(View view, int id) {
        return view.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Opens the entry picker from the add button and taps the row at the given position in the
     * latest alert's list. The list is returned so callers can read its rows.
     */
    private ListView addEntry(View view, int position) {
        view.findViewById(R.id.add_contact_entry).performClick();
        idle();
        ListView entries = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
        entries.performItemClick(null, position, position);
        idle();
        return entries;
    }

    /**
     * Dialog item 1 is the gallery. The crop must be handed a file as long as the picked one, and
     * the picked path itself is returned as the crop result and to the caller.
     */
    private String pickFromGallery(CardDetailsActivity_ activity, int button) throws Exception {
        detail(activity).getView().findViewById(button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = nextStarted();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picture = File.createTempFile("picked", ".jpg");
        writeJpeg(picture);
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = nextStarted();
        assertEquals(picture.length(), new File(crop.getStringExtra("image-path")).length());
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("image-path", picture.getPath()));
        return picture.getPath();
    }

    /**
     * Rebuilds the detail fragment's menu, so the result reflects the current field state rather
     * than a stale menu.
     */
    private static boolean okVisible(CardDetailsActivity_ activity) {
        return menu(detail(activity)).findItem(R.id.action_ok).isVisible();
    }

    /**
     * Writes an 80×60 JPEG with a filled rectangle; the assert fails if ImageIO has no jpg writer.
     */
    private static void writeJpeg(File file) throws Exception {
        BufferedImage image = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(10, 10, 30, 20);
        assertTrue(ImageIO.write(image, "jpg", file));
    }

    /**
     * Returns the intent started by the tap, or null if the tap started nothing.
     */
    private Intent clickField(View view, int id) {
        view.findViewById(id).performClick();
        return nextStarted();
    }

    private String userUid() {
        return Up5Application.getApplication().getUserUid();
    }

    /**
     * Returns the first attached MyCardsFragment, or null if none is attached.
     */
    private static MyCardsFragment myCards(CardsListActivity_ activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyCardsFragment) {
                return (MyCardsFragment) fragment;
            }
        }
        return null;
    }

    private static Menu menu(Fragment fragment) {
        // PopupMenu only supplies an empty Menu. Create must run before prepare, because prepare
        // sets the enabled and visible state the tests read.
        Menu menu = new PopupMenu(fragment.getActivity(), fragment.getView()).getMenu();
        fragment.onCreateOptionsMenu(menu, new MenuInflater(fragment.getActivity()));
        fragment.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Takes the next activity started through the application, or null when none is queued, which
     * lets tests assert that nothing was started.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }
}

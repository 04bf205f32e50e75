/*
 * Shows one card, either a new blank card of the user's own type or one looked up in the cache by
 * id, and lets its contact values be acted on, shared, shown as a QR code or deleted. initInject
 * reads the arguments before the views exist, and initViews then copies the card's fields into the
 * bound views through updateControls and showContact. Tapping a contact icon or a read-only field
 * passes its value to the matching Utils action. Sharing renders a view into a half-size JPEG and
 * calls exit() when the chooser returns. Deletion is confirmed on the UI thread, done on a
 * background thread, and then finishes the activity back on the UI thread.
 */
package com.up5.ui.fragments.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.up5.R;
import com.up5.Up5Application;
import com.up5.data.PersistenceFacade;
import com.up5.data.PersistenceFacade_;
import com.up5.data.RemoteFacade;
import com.up5.data.db.CommandHelper;
import com.up5.data.db.CommandHelper_;
import com.up5.data.db.entity.Card;
import com.up5.data.db.entity.Command;
import com.up5.ui.activities.CardDetailsActivity;
import com.up5.ui.activities.QRActivity_;
import com.up5.ui.adapters.binder.CardItemViewBinder;
import com.up5.ui.adapters.masterdata.ContactEntry;
import com.up5.ui.fragments.LoginDialogFragment;
import com.up5.ui.widgets.HintTextView;
import com.up5.util.PicassoUtils;
import com.up5.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment
public class CardDetailFragment extends DetailFragment {

    /**
     * Passed to startActivityForResult in share so that onActivityResult can tell the share
     * chooser's result apart from any other.
     */
    public static final int REQUEST_CODE_SHARE = 2;

    @ViewById
    protected RelativeLayout cardPreview;

    @ViewById
    protected ImageView userpic;
    /**
     * Userpic reference last read from the card by updateControls; null when the card has none.
     */
    protected String userpicValue;

    @ViewById
    protected ImageView photo;
    /**
     * Photo reference last read by updateControls; when null, the photo view shows a default
     * drawable chosen by card type.
     */
    protected String photoValue;

    @ViewById
    protected TextView name_label;

    @ViewById
    protected TextView info_label;

    @ViewById
    protected HintTextView editName;

    @ViewById
    protected HintTextView editInfo;

    @ViewById
    protected HintTextView editPhone;

    @ViewById
    protected HintTextView editEmail;

    @ViewById
    protected HintTextView editSkype;

    @ViewById
    protected HintTextView editFacebook;

    @ViewById
    protected HintTextView editLinkedin;

    @ViewById
    protected HintTextView editTwitter;

    @ViewById
    protected HintTextView editFoursquare;

    @ViewById
    protected HintTextView editVkontakte;

    @ViewById
    protected HintTextView editAddress;

    @ViewById
    protected HintTextView editLink;

    @ViewById
    protected TextView cardLink;

    @ViewById
    protected ImageButton btnUserpic;

    @ViewById
    protected ImageButton btnPhoto;

    @Bean
    protected PersistenceFacade persistenceFacade;

    @Bean
    protected RemoteFacade remoteFacade;

    @Bean
    protected CommandHelper commandHelper;

    /**
     * Set once in initInject; updateControls reads every shown field from it, and showQR takes its
     * name and link from it.
     */
    protected Card card;
    /**
     * Zero marks a new card: initInject then builds an empty MY_CARD instead of a cache lookup,
     * and initViews prefills the phone number.
     */
    protected int cardId;
    /**
     * Ordinal of CardDetailsActivity.Mode, resolved through values()[modeValue], so 0 gives the
     * first constant and any value outside the enum's range throws ArrayIndexOutOfBoundsException.
     */
    protected int modeValue;
    protected CardDetailsActivity.Mode mode;

    @AfterInject
    protected void initInject() {
        Bundle args = getArguments();
        cardId = args.getInt("com.up5.CARD_ID");
        modeValue = args.getInt("com.up5.MODE_VALUE");
        mode = CardDetailsActivity.Mode.values()[modeValue];

        card = cardId == 0 ? new Card(Card.CardType.MY_CARD) : persistenceFacade.findInCacheById(cardId);
    }

    @AfterViews
    protected void initViews() {
        // Must run here rather than in initInject, because it writes to the @ViewById views and
        // calls getView(), and both exist only once the views are bound.
        updateControls();

        // Only a new card is prefilled with the device's line number, once the views are bound.
        // A null or blank number leaves the phone field untouched.
        if (cardId == 0) {
            TelephonyManager mTelephonyMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            String mPhoneNumber = mTelephonyMgr.getLine1Number();
            if (mPhoneNumber != null && mPhoneNumber.trim().length() != 0) {
                showContact(ContactEntry.PHONE, mPhoneNumber);
            }
        }
    }

    /**
     * Copies the card into the views. A null photo falls back to photo_no for MY_CARD and to
     * photo_up5 for any other type, while a null userpic leaves that image as it is. Views are
     * only ever made visible here, never hidden, so a null value leaves its views as the layout
     * set them.
     */
    protected void updateControls() {
        photoValue = card.getPhoto();
        if (photoValue != null) {
            PicassoUtils.loadCard(CardItemViewBinder.getPhotoUrl(photoValue), photo);
        } else {
            if (card.getType().equals(Card.CardType.MY_CARD))
                PicassoUtils.loadCard(R.drawable.photo_no, photo);
            else
                PicassoUtils.loadCard(R.drawable.photo_up5, photo);
        }

        userpicValue = card.getUserpic();
        if (userpicValue != null) {
            PicassoUtils.loadUserpic(CardItemViewBinder.getPhotoUrl(userpicValue), userpic);
        }

        name_label.setText(card.getName());
        info_label.setText(card.getInfo());
        editName.setText(card.getName());
        editInfo.setText(card.getInfo());
        editAddress.setText(card.getAddress());
        // The address row is revealed only for a non-null, non-empty address, whereas the name and
        // info labels and edit fields are set whatever their value.
        if (card.getAddress() != null && !"".equals(card.getAddress()))
            showContact(ContactEntry.ADDRESS, card.getAddress());

        // The actions array is keyed by ContactEntry ordinal, so each entry reads the key equal to
        // its position in the enum. ADDRESS is skipped because its value came from
        // card.getAddress() above, not from this array.
        SparseArray<String> actionsArray = card.getActionsArray();
        for (ContactEntry entry : ContactEntry.values()) {
            if (!entry.equals(ContactEntry.ADDRESS)) {
                String value = actionsArray.get(entry.ordinal());
                if (value != null) {
                    showContact(entry, value);
                }
            }
        }

        cardLink.setText(card.getLink());
    }

    /**
     * Reveals up to two views for one entry: the linked view, an icon or a label, and the entry's
     * own field, each found in the fragment's root view by the ids ContactEntry supplies. A lookup
     * that returns null just skips that half. getView() must be non-null, so this may only run
     * once the views exist.
     */
    protected void showContact(ContactEntry entry, String value) {
        View linkedView = getView().findViewById(entry.getLinkedViewId());

        if (linkedView != null) {
            linkedView.setVisibility(View.VISIBLE);
            // An icon keeps the value as its tag, which the plain click handlers below read back,
            // while a label shows it as text.
            if (linkedView instanceof ImageView) {
                ImageView imageView = (ImageView) linkedView;
                imageView.setVisibility(View.VISIBLE);
                imageView.setTag(value);
            } else if (linkedView instanceof TextView) {
                TextView textView = (TextView) linkedView;
                textView.setVisibility(View.VISIBLE);
                textView.setText(value);
            }
        }

        View view = getView().findViewById(entry.getViewId());

        if (view != null) {
            view.setVisibility(View.VISIBLE);
            // HintTextView is tested first, so it receives the value through its own setText.
            if (view instanceof HintTextView) {
                ((HintTextView) view).setText(value);
            } else if (view instanceof TextView) {
                ((EditText) view).setText(value);
            }
        }
    }

    protected void hideContact(ContactEntry entry) {

    }

    @Click
    protected void phoneClicked(View v) {
        // The plain handlers serve the linked icons and take the value from the icon's tag, which
        // only the read-only screen sets. The edit* handlers act only when the field is read-only,
        // so tapping a field while editing does not launch an action, and take the value from the
        // field's text.
        if (v instanceof ImageView)
            Utils.phoneClicked((String) v.getTag(), getActivity());
    }

    @Click
    protected void editPhoneClicked(View v) {
        if (v instanceof HintTextView && ((HintTextView) v).isReadOnly())
            Utils.phoneClicked(((HintTextView) v).getText(), getActivity());
    }

    @Click
    protected void emailClicked(View v) {
        if (v instanceof ImageView)
            Utils.emailClicked((String) v.getTag(), getActivity());
    }

    @Click
    protected void editEmailClicked(View v) {
        if (v instanceof HintTextView && ((HintTextView) v).isReadOnly())
            Utils.emailClicked(((HintTextView) v).getText(), getActivity());

    }

    @Click
    protected void skypeClicked(View v) {
        if (v instanceof ImageView)
            Utils.skypeClicked((String) v.getTag(), getActivity());
    }

    @Click
    protected void editSkypeClicked(View v) {
        if (v instanceof HintTextView && ((HintTextView) v).isReadOnly())
            Utils.skypeClicked(((HintTextView) v).getText(), getActivity());
    }

    @Click
    protected void facebookClicked(View v) {
        if (v instanceof ImageView)
            Utils.facebookClicked((String) v.getTag(), getActivity());
    }

    @Click
    protected void editFacebookClicked(View v) {
        if (v instanceof HintTextView && ((HintTextView) v).isReadOnly())
            Utils.facebookClicked(((HintTextView) v).getText(), getActivity());
    }

    @Click
    protected void linkedinClicked(View v) {
        if (v instanceof ImageView)
            Utils.linkedinClicked((String) v.getTag(), getActivity());
    }

    @Click
    protected void editLinkedinClicked(View v) {
        if (v instanceof HintTextView && ((HintTextView) v).isReadOnly())
            Utils.linkedinClicked(((HintTextView) v).getText(), getActivity());
    }

    @Click
    protected void twitterClicked(View v) {
        if (v instanceof ImageView)
            Utils.twitterClicked((String) v.getTag(), getActivity());
    }

    @Click
    protected void editTwitterClicked(View v) {
        if (v instanceof HintTextView && ((HintTextView) v).isReadOnly())
            Utils.twitterClicked(((HintTextView) v).getText(), getActivity());
    }

    @Click
    protected void foursquareClicked(View v) {
        if (v instanceof ImageView)
            Utils.foursquareClicked((String) v.getTag(), getActivity());
    }

    @Click
    protected void editFoursquareClicked(View v) {
        if (v instanceof HintTextView && ((HintTextView) v).isReadOnly())
            Utils.foursquareClicked(((HintTextView) v).getText(), getActivity());
    }

    @Click
    protected void vkontakteClicked(View v) {
        if (v instanceof ImageView)
            Utils.vkontakteClicked((String) v.getTag(), getActivity());
    }

    @Click
    protected void editVkontakteClicked(View v) {
        if (v instanceof HintTextView && ((HintTextView) v).isReadOnly())
            Utils.vkontakteClicked(((HintTextView) v).getText(), getActivity());
    }

    @Click
    protected void addressClicked(View v) {
        if (v instanceof ImageView)
            Utils.addressClicked((String) v.getTag(), getActivity());
    }

    @Click
    protected void editAddressClicked(View v) {
        if (v instanceof HintTextView && ((HintTextView) v).isReadOnly())
            Utils.addressClicked(((HintTextView) v).getText(), getActivity());
    }

    @Click
    protected void linkClicked(View v) {
        if (v instanceof ImageView)
            Utils.linkClicked((String) v.getTag(), getActivity());
    }

    @Click
    protected void editLinkClicked(View v) {
        if (v instanceof HintTextView && ((HintTextView) v).isReadOnly())
            Utils.linkClicked(((HintTextView) v).getText(), getActivity());
    }

    /**
     * Shows the login dialog through the activity's support fragment manager, registered under
     * LoginDialogFragment.TAG.
     */
    protected void loginFirst() {
        LoginDialogFragment fragment = LoginDialogFragment.newInstance();
        fragment.show(getActivity().getSupportFragmentManager(), LoginDialogFragment.TAG);
    }

    /**
     * Shows the share warning with a single OK button. The listener runs only on OK, so closing
     * the dialog any other way does nothing further.
     */
    protected void saveFirst(DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.warning_share)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    /**
     * Shares a snapshot of v, with a subject and invite text built from the given card's name and
     * link.
     */
    protected void share(Card card, View v) {
        Resources resources = getResources();
        String subject = String.format(resources.getString(R.string.card), card.getName());
        String text = String.format(resources.getString(R.string.invite_text), card.getLink(), card.getName());

        int width = v.getWidth();
        // The bottom shadow_height pixels are left out of the snapshot: for a 600x400 view and a
        // shadow height of 10, the bitmap is 600x390, and the 0.5 scale below turns it into
        // 300x195.
        int height = v.getHeight() - getResources().getInteger(R.integer.shadow_height);
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Drawing the view onto this canvas renders its current content into b.
        v.draw(c);

        Matrix mtx = new Matrix();
        mtx.postScale(0.5f, 0.5f);

        // createBitmap with the matrix and filtering on builds the scaled copy that is written to
        // the file.
        b = Bitmap.createBitmap(b, 0, 0, width, height, mtx, true);

        // If writing fails, the error is logged and the intent is still sent, pointing at the same
        // file.
        File f = Up5Application.getApplication().getRandomPhoto();
        try {
            OutputStream fout = new FileOutputStream(f);

            // Quality 100 keeps the JPEG at full quality, and the flush before close makes sure
            // every byte reaches the file.
            b.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            fout.flush();
            fout.close();
        } catch (Exception e) {
            Log.e(TAG, "Error while creating card background", e);
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser's result comes back under REQUEST_CODE_SHARE, and onActivityResult answers
        // it with exit().
        startActivityForResult(Intent.createChooser(sendIntent, null), REQUEST_CODE_SHARE);
        // deleteOnExit only marks the file for removal when the virtual machine ends, so the file
        // stays on disk while the receiving app reads it.
        f.deleteOnExit();
    }

    /**
     * Opens QRActivity with the card's link as the contents to encode and a title containing the
     * card's name, then slides the new screen in from the right.
     */
    protected void showQR() {
        Intent i = QRActivity_.intent(getActivity()).get();
        i.putExtra("title", String.format(getResources().getString(R.string.qr_title_my_cards), card.getName()));
        i.putExtra("contents", card.getLink());
        startActivity(i);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * The confirmation cannot be cancelled, so only Yes or No close it. Only Yes calls delete, and
     * No just dismisses it.
     */
    protected void beforeDelete(final Card card) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.confirm_delete)
                .setCancelable(false)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                delete(card);
                            }
                        })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Runs deleteCard off the UI thread, then posts afterDelete back to it, so the activity
     * finishes only once the card has been removed.
     */
    @Background
    protected void delete(Card card) {
        deleteCard(card);

        afterDelete();
    }

    protected void deleteCard(Card card) {
        // A delete command is queued only for a card with a uid; a card without one skips the
        // queue and is only removed locally.
        if (!card.isUidEmpty()) {
            CommandHelper commandHelper_ = CommandHelper_.getInstance_(getActivity());
            commandHelper_.pushCommand(Command.CommandType.TYPE_DELETE, card);
        }

        PersistenceFacade persistenceFacade_ = PersistenceFacade_.getInstance_(getActivity());

        // Takes the card out of the in-memory list for its type. Any other type skips this step
        // but still reaches deleteCard below.
        switch (card.getType()) {
            case MY_CARD:
                persistenceFacade_.getCards().remove(card);
                break;
            case MY_CONTACT:
                persistenceFacade_.getContacts().remove(card);
                break;
        }
        persistenceFacade_.deleteCard(card);
    }

    @UiThread
    protected void afterDelete() {
        // A delete that ends after the user has left the screen finds no activity to finish.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked, so cancelling the chooser also calls exit().
        if (requestCode == REQUEST_CODE_SHARE) {
            exit();
        }
    }
}

/*
 * Base fragment with the card actions shared by the card lists. It opens the details screen to
 * create, view or edit a card, deletes cards, shares a card as text or as an image of its view,
 * and opens the nickname, login and session dialogs. Details and share screens are started for a
 * result. onActivityResult routes only share results to handleShareCard, an empty hook that
 * subclasses may override, and edit and nickname results are not acted on here.
 */
package com.up5.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

import com.up5.R;
import com.up5.Up5Application;
import com.up5.data.PersistenceFacade_;
import com.up5.data.db.CommandHelper;
import com.up5.data.db.CommandHelper_;
import com.up5.data.db.entity.Card;
import com.up5.data.db.entity.Command;
import com.up5.ui.activities.CardDetailsActivity;
import com.up5.ui.activities.CardDetailsActivity_;
import com.up5.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class CardsFragment extends Fragment {
    /**
     * Request codes passed with startActivityForResult and setTargetFragment; only
     * REQUEST_CODE_SHARE is checked in onActivityResult.
     */
    public static final int EDIT_CARD_REQUEST_CODE = 1;
    public static final int REQUEST_CODE_SHARE = 2;
    public static final int NICKNAME_REQUEST_CODE = 3;
    public static final String TAG = LogUtils.makeLogTag(CardsFragment.class.getSimpleName());

    protected void createCard() {
        Intent intent_ = new Intent(getActivity(), CardDetailsActivity_.class);
        // The details activity receives the Mode as its ordinal under "modeValue"; create mode
        // sends no "cardId".
        intent_.putExtra("modeValue", CardDetailsActivity.Mode.CREATE_DETAIL.ordinal());
        startActivityForResult(intent_, EDIT_CARD_REQUEST_CODE);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    protected void editCard(Card card, boolean readOnly) {
        Intent intent_ = new Intent(getActivity(), CardDetailsActivity_.class);
        intent_.putExtra("cardId", card.getId());
        // readOnly picks VIEW_DETAIL, otherwise EDIT_DETAIL, both for the card whose id goes under
        // "cardId".
        intent_.putExtra("modeValue",
                readOnly ? CardDetailsActivity.Mode.VIEW_DETAIL.ordinal()
                        : CardDetailsActivity.Mode.EDIT_DETAIL.ordinal());
        startActivityForResult(intent_, EDIT_CARD_REQUEST_CODE);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    protected void deleteCard(Card card) {
        // A card with an empty uid gets no TYPE_DELETE command queued; the local removal below
        // runs either way.
        if (!card.isUidEmpty()) {
            CommandHelper commandHelper = CommandHelper_.getInstance_(getActivity());
            commandHelper.pushCommand(Command.CommandType.TYPE_DELETE, card);
        }
        PersistenceFacade_ persistenceFacade = PersistenceFacade_.getInstance_(getActivity());
        // MY_CARD and MY_CONTACT cards are also removed from the matching cached list; other types
        // are only deleted through deleteCard.
        switch (card.getType()) {
            case MY_CARD:
                persistenceFacade.getCards().remove(card);
                break;
            case MY_CONTACT:
                persistenceFacade.getContacts().remove(card);
                break;
            default:
                break;
        }
        persistenceFacade.deleteCard(card);
    }

    protected void saveFirst(DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.warning_share).
                setPositiveButton(R.string.ok, listener).show();
    }

    protected void loginFirst() {
        LoginDialogFragment.newInstance().show(getActivity().getSupportFragmentManager(), LoginDialogFragment.TAG);
    }

    protected void nickname(Card card) {
        NicknameDialogFragment nicknameDialogFragment = NicknameDialogFragment.newInstance(card);
        // Registers this fragment as the dialog's target with NICKNAME_REQUEST_CODE, so the dialog
        // can reach back to it.
        nicknameDialogFragment.setTargetFragment(this, NICKNAME_REQUEST_CODE);
        nicknameDialogFragment.show(getActivity().getSupportFragmentManager(), NicknameDialogFragment.TAG);
    }

    protected void share(Card card) {
        Resources resources = getResources();
        String subject = String.format(resources.getString(R.string.card), card.getName());
        String text = String.format(resources.getString(R.string.invite_text), card.getLink(),
                card.getName());

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        // A null chooser title leaves the system default, and the result arrives as
        // REQUEST_CODE_SHARE.
        startActivityForResult(Intent.createChooser(sendIntent, null), REQUEST_CODE_SHARE);
    }

    protected void share(Card card, View view) {
        Resources resources = getResources();
        String subject = String.format(resources.getString(R.string.card), card.getName());
        String text = String.format(resources.getString(R.string.invite_text), card.getLink(),
                card.getName());

        //get the dimensions of the list item/view
        int width = view.getWidth();
        // The shadow_height resource is cut from the bottom of the capture. With a 600x400 view
        // and a shadow height of 10, the capture is 600x390 and the scaled copy below is 300x195.
        int height = view.getHeight() - getResources().getInteger(R.integer.shadow_height);
        //get the bitmap
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        Matrix matrix = new Matrix();
        matrix.postScale(0.5f, 0.5f);

        // Half scale with filtering; the JPEG written below is this smaller copy.
        Bitmap out = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        File out_file = Up5Application.getApplication().getRandomPhoto();
        try {
            OutputStream fout = new FileOutputStream(out_file);
            out.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            fout.flush();
            fout.close();
        } catch (Exception e) {
            Log.e(TAG, "Error while creating card background", e);
        }

        //share the prepared bitmap
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(out_file));
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        startActivityForResult(Intent.createChooser(sendIntent, null), REQUEST_CODE_SHARE);

        // The receiving app reads the file after this method returns, so the file is only marked
        // for removal when the VM exits, not deleted now.
        out_file.deleteOnExit();
    }

    protected void sessionCard(Card card) {
        FragmentActivity activity = getActivity();
        // Skips the dialog when the fragment is not attached to an activity.
        if (activity != null) {
            String uid = card.getUid();
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            SessionDialogFragment.newInstance(uid).show(fragmentManager, SessionDialogFragment.class.getSimpleName());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SHARE) {
            handleShareCard();
        }
    }

    /**
     * Called after a share activity returns, whatever its result code; it does nothing unless a
     * subclass overrides it.
     */
    protected void handleShareCard() {
    }
}

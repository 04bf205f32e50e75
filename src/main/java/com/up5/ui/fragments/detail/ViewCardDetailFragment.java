/*
 * Shows a card's details read-only, hiding the photo and userpic buttons and offering copy-link,
 * share, QR and delete actions. newInstance stores the card id and mode in the fragment arguments.
 * Share and QR need the card to have a uid: when it lacks one, the user is sent to log in first,
 * or asked to save first if already logged in. The edit menu item asks the host activity to switch
 * to edit mode.
 */
package com.up5.ui.fragments.detail;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.up5.R;
import com.up5.Up5Application;
import com.up5.ui.activities.CardDetailsActivity;
import com.up5.ui.common.EditableActivity;
import com.up5.util.LogUtils;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_view_card_detail)
public class ViewCardDetailFragment extends CardDetailFragment {

    public static final String TAG = LogUtils.makeLogTag(ViewCardDetailFragment.class.getSimpleName());
    public static final int NICKNAME_REQUEST_CODE = 100;

    /**
     * The argument keys "com.up5.CARD_ID" and "com.up5.MODE_VALUE" must match whatever reads them
     * in the base fragment; the bound subclass is created so click wiring and injection take
     * effect.
     */
    public static CardDetailFragment newInstance(int cardId, int modeValue) {
        // Instantiate a new fragment.
        final CardDetailFragment f = new ViewCardDetailFragment_();

        // Save the parameters.
        final Bundle args = new Bundle();
        args.putInt("com.up5.CARD_ID", cardId);
        args.putInt("com.up5.MODE_VALUE", modeValue);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing drops items added by the activity or the base class, so this menu is inflated
        // only when mode is EDIT_DETAIL and is otherwise left empty.
        menu.clear();

        if (mode == CardDetailsActivity.Mode.EDIT_DETAIL) {
            inflater.inflate(R.menu.menu_view_detail, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_edit:
                ((EditableActivity)getActivity()).onModeChange(CardDetailsActivity.Mode.EDIT_DETAIL);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void updateControls() {
        super.updateControls();

        // These buttons are hidden after the base setup, so this read-only view never exposes
        // image pickers even if the base made them visible.
        btnUserpic.setVisibility(View.GONE);
        btnPhoto.setVisibility(View.GONE);
    }

    @Click
    protected void cardLinkClicked() {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // Appending "" turns the link's CharSequence into a plain String for the clip.
        ClipData clip = ClipData.newPlainText("link", cardLink.getText()+"");
        clipboard.setPrimaryClip(clip);

        Toast.makeText(getActivity(), R.string.cardlink_copied, Toast.LENGTH_LONG).show();
    }

    @Click
    protected void btnShareClicked() {
        if (card.isUidEmpty()) {
            if (!Up5Application.getApplication().isLoggedIn()) {
                loginFirst();
            } else saveFirst(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        } else share(card, cardPreview);
    }

    @Click
    protected void btnShowQR() {
        if (card.isUidEmpty()) {
            if (!Up5Application.getApplication().isLoggedIn()) {
                loginFirst();
            } else saveFirst(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        } else showQR();
    }

    @Click
    protected void btnDelete() {
        // Confirmation and the background delete are left to beforeDelete in the base class.
        beforeDelete(card);
    }

}

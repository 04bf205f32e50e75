/*
 * Edits a card's nickname. The dialog loads the card by id from the persistence cache, prefills
 * the field, attaches a NicknameAutoCompleteAdapter built on remoteFacade, and enables Save only
 * when the text is empty or has at least MIN_NICKNAME_LENGTH characters. Save hides the keyboard
 * and runs updateNickname on a background thread; only a server reply of true stores the nickname
 * locally and reports RESULT_OK to the target fragment. Cancel reports RESULT_CANCELED. Both paths
 * call the target fragment directly, so the caller must set one before showing the dialog.
 */
package com.up5.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.up5.R;
import com.up5.data.PersistenceFacade;
import com.up5.data.RemoteFacade;
import com.up5.data.db.entity.Card;
import com.up5.data.remote.RemoteFacadeException;
import com.up5.ui.widgets.NicknameAutoCompleteAdapter;
import com.up5.ui.widgets.NicknameTextView;
import com.up5.util.LogUtils;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;

/**
 * A dialog fragment to ask and store the nickname of a card
 *
 */
@EFragment
public class NicknameDialogFragment extends DialogFragment {

    /**
     * Serves both as the autocomplete threshold and as the shortest nickname Save accepts. For
     * example, "abcd" (4 characters) disables Save and "abcde" (5) enables it.
     */
    public static final int MIN_NICKNAME_LENGTH = 5;

    public static final String TAG = LogUtils.makeLogTag(NicknameDialogFragment_.class.getSimpleName());

    /**
     * Set in onCreateDialog from the cached card, and used later by updateNickname on the
     * background thread.
     */
    private Card card;
    /**
     * Kept so setPositiveButtonEnabled and dismissDialog can reach the built AlertDialog.
     */
    private AlertDialog dialog;
    private TextView hint;
    private NicknameTextView nickname;

    @Bean
    protected PersistenceFacade persistenceFacade;

    @Bean
    protected RemoteFacade remoteFacade;

    public static NicknameDialogFragment newInstance(Card card) {
        NicknameDialogFragment_ result = new NicknameDialogFragment_();

        Bundle args = new Bundle();
        // Only the id goes into the arguments. onCreateDialog needs the card in the persistence
        // cache, including when the dialog is re-created.
        args.putInt("com.up5.CARD_ID", card.getId()); //pass only id, get entity from cache (by id)
        result.setArguments(args);

        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int cardId = getArguments().getInt("com.up5.CARD_ID");
        card = persistenceFacade.findInCacheById(cardId);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.nickname_title);
        RelativeLayout layout = (RelativeLayout) LayoutInflater
                .from(getActivity())
                .inflate(R.layout.fragment_dialog_nickname, null);

        hint = (TextView) layout.findViewById(R.id.hint);
        nickname = (NicknameTextView) layout.findViewById(R.id.nickname);
        if (card.getNickname() != null) {
            nickname.setText(card.getNickname());
        }
        // Suggestions begin at the same length that enables Save.
        nickname.setThreshold(MIN_NICKNAME_LENGTH);
        nickname.setAdapter(new NicknameAutoCompleteAdapter(remoteFacade, getActivity()));
        nickname.setLoadingIndicator((android.widget.ProgressBar) layout.findViewById(R.id.progress_bar));
        nickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
            }

            public void onTextChanged(CharSequence s, int i, int i2, int i3) {
                String value = s + "";
                // An empty field is allowed, so Save can send "" to the server. For example,
                // lengths 0 and 5 or more enable Save, and lengths 1 to 4 disable it.
                boolean isEnabled = value.length() == 0 || value.length() >= MIN_NICKNAME_LENGTH;

                setPositiveButtonEnabled(isEnabled);
            }

            public void afterTextChanged(Editable editable) {
            }
        });

        builder.setView(layout);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                hideKeyboard();
                // Appending "" turns the Editable into a plain String before it is handed to the
                // background method.
                updateNickname(nickname.getText() + "");
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                hideKeyboard();
                dismissDialog(Activity.RESULT_CANCELED);
            }
        });

        dialog = builder.create();
        // The buttons exist only once the dialog is shown, so the first disable happens here. The
        // prefilled text was set before the watcher was added, so Save stays disabled until the
        // text is edited, even when the current nickname is valid.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                setPositiveButtonEnabled(false);
            }
        });

        return dialog;
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
        inputManager.hideSoftInputFromWindow(nickname.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void setPositiveButtonEnabled(boolean enabled) {
        Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btn.setEnabled(enabled);
    }

    @Background
    protected void updateNickname(String newNickname) {
        try {
            // The server is updated first. If it throws or refuses the nickname, for example because
            // another card holds it, the local card stays unchanged and nothing is reported to the
            // target; a throw leaves only a log entry.
            if (Boolean.TRUE.equals(remoteFacade.updateNickname(card.getUid(), newNickname))) {
                // The card is changed and persisted only after the server accepts, so the local
                // copy never gets ahead of the server.
                card.setNickname(newNickname);
                persistenceFacade.persistCard(card);
                dismissDialog(Activity.RESULT_OK);
            }
        } catch (RemoteFacadeException e) {
            LogUtils.LOGE(TAG, e.getMessage(), e);
        }
    }

    /**
     * Called from both the background save and the Cancel button, so it is posted to the UI
     * thread.
     */
    @UiThread
    protected void dismissDialog(int resultCode) {
        Fragment targetFragment = getTargetFragment();
        // The result goes straight to the target's onActivityResult with a null Intent, not
        // through the activity.
        targetFragment.onActivityResult(getTargetRequestCode(), resultCode, null);
        dialog.dismiss();
    }
}

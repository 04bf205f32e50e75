/*
 * Shows a titled message with one login button. Tapping that button opens a LoginDialogFragment on
 * the activity's support fragment manager, tagged with LoginDialogFragment's simple class name.
 * newInstance stores the given card id in the arguments under EXTRA_CARD_ID.
 */
package com.up5.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.up5.R;
import com.up5.data.PersistenceFacade;
import com.up5.util.LogUtils;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;

@EFragment
public class SendDialogFragment extends DialogFragment {
    public static final String TAG = LogUtils.makeLogTag(SendDialogFragment_.class.getSimpleName());

    /**
     * Argument key under which newInstance stores the card id.
     */
    public static final String EXTRA_CARD_ID = "it.up5.extras.CARD_ID";

    @Bean
    PersistenceFacade persistenceFacade;

    public static SendDialogFragment newInstance(int cardId) {
        SendDialogFragment f = new SendDialogFragment_();

        Bundle args = new Bundle();
        args.putInt(EXTRA_CARD_ID,cardId);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        getArguments().getInt(EXTRA_CARD_ID);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // set title
        alertDialogBuilder.setTitle(R.string.dialog_send_title);

        // set dialog message
        alertDialogBuilder
                .setMessage(R.string.dialog_send_message)
                .setPositiveButton(R.string.dialog_login,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // The login dialog is added to the activity's fragment manager, so it
                        // stays independent of this dialog, which closes after the click.
                        LoginDialogFragment.newInstance().show(getActivity().getSupportFragmentManager(), LoginDialogFragment.class.getSimpleName());
                    }
                });

        return alertDialogBuilder.create();
    }
}

/*
 * Shows a dialog that states the card limit: MyCardsFragment.MAX_CARDS_AMOUNT is formatted into
 * the limits text and placed in a text view of an inflated layout. newInstance turns off
 * canceling, and onCreateDialog hands a builder to initDialogView, which sets the view, the title,
 * the text and a neutral button. The dialog also ignores touches outside it, so the user has to
 * press that button to close it.
 */
package com.up5.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.up5.R;
import com.up5.util.LogUtils;

import org.androidannotations.annotations.EFragment;

/**
 * A dialog fragment displaying information about the cards limits
 *
 */
@EFragment
public class MyCardsLimitsDialogFragment extends DialogFragment {

    public static final String TAG = LogUtils.makeLogTag(MyCardsLimitsDialogFragment.class);

    public static MyCardsLimitsDialogFragment newInstance() {
        // The underscore subclass is created instead of this class so the annotation-generated
        // code runs. setCancelable(false) keeps the back key from closing the dialog.
        MyCardsLimitsDialogFragment limitsDialogFragment = new MyCardsLimitsDialogFragment_();
        limitsDialogFragment.setCancelable(false);
        return limitsDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        initDialogView(builder);
        AlertDialog dialog = builder.create();

        // setCancelable covers the back key; this call also keeps a touch outside the window from
        // closing the dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void initDialogView(AlertDialog.Builder builder) {
        final String title = getString(R.string.limits_title);
        // The limit is turned into a String first, so the limits_text resource must use a string
        // placeholder. For example, a limit of 10 is inserted as "10".
        final String info = String.format(getString(R.string.limits_text), String.valueOf(MyCardsFragment.MAX_CARDS_AMOUNT));

        // The layout is inflated with no parent; the builder attaches it to the dialog.
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_my_cards_limits_dialog, null);
        builder.setView(dialogView);

        builder.setTitle(title);

        TextView textView = (TextView) dialogView.findViewById(R.id.info_value);
        textView.setText(info);

        // An empty listener is enough because AlertDialog dismisses itself after any button click.
        builder.setNeutralButton(R.string.info_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //do nothing, the dialog is just closed
            }
        });
    }

}

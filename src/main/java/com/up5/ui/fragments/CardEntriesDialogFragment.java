/*
 * Shows a list of contact entries in a dialog and reports the one the user taps. The caller
 * creates it through newInstance, then supplies entries with setDataToShow and a listener with
 * setEntriesClickListener, then shows it. onCreateDialog builds the list from those two fields.
 * Neither is kept in the arguments, so both must be set again if the fragment is recreated.
 */
package com.up5.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.up5.R;
import com.up5.ui.adapters.CardEntriesAdapter;
import com.up5.ui.adapters.masterdata.ContactEntry;
import com.up5.util.LogUtils;

import org.androidannotations.annotations.EFragment;

@EFragment
public class CardEntriesDialogFragment extends DialogFragment {
    @SuppressWarnings("UnusedDeclaration")
    public static final String TAG =
            LogUtils.makeLogTag(CardEntriesDialogFragment_.class.getSimpleName());

    private ContactEntry[] dataToShow;

    private EntriesClickListener listener;

    public interface EntriesClickListener {
        void addContactEntrySelected(ContactEntry entry);
    }

    /**
     * Returns the AndroidAnnotations subclass, which is the type that must be instantiated for the
     * annotations to take effect.
     */
    public static CardEntriesDialogFragment newInstance() {
        return new CardEntriesDialogFragment_();
    }

    public void setEntriesClickListener(EntriesClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        final ListView list = (ListView) getActivity().getLayoutInflater().
                inflate(R.layout.common_list, null);
        // The adapter wraps dataToShow as it stands when the dialog is built, so later
        // setDataToShow calls do not reach an open dialog.
        final CardEntriesAdapter entriesAdapter = new CardEntriesAdapter(getActivity(), dataToShow);
        list.setAdapter(entriesAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Without a listener, a tap does nothing and the dialog stays open.
                if (listener != null) {
                    listener.addContactEntrySelected(
                            entriesAdapter.getItem(position));
                    dismiss();
                }
            }
        });
        alertDialog.setView(list);
        // The positive button carries the cancel label and no handler, so it only closes the
        // dialog.
        alertDialog.setPositiveButton(android.R.string.cancel, null);
        final String title = getString(R.string.add_new_element);
        alertDialog.setTitle(title);

        return alertDialog.create();
    }

    public void setDataToShow(ContactEntry... dataToShow) {
        this.dataToShow = dataToShow;
    }

}

/*
 * Dialog that lists operations for one card and reports the chosen operation together with the
 * card id. newInstance stores the id and the uploaded flag in the arguments, while setDataToShow
 * and setOperationClickListener fill plain fields that onCreateDialog reads. A tap forwards to the
 * listener, tells the host activity through CardListListener with the action "cardOperation", then
 * dismisses. onDetach sends the same action to the host. The title comes from the card found in
 * the persistence cache by the stored id.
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
import com.up5.data.PersistenceFacade;
import com.up5.data.PersistenceFacade_;
import com.up5.data.db.entity.Card;
import com.up5.ui.activities.CardListListener;
import com.up5.ui.adapters.CardOperationAdapter;
import com.up5.ui.adapters.binder.CardOperationViewBinder;
import com.up5.util.LogUtils;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;

@EFragment
public class CardOperationDialogFragment extends DialogFragment {
    @SuppressWarnings("UnusedDeclaration")
    public static final String TAG =
            LogUtils.makeLogTag(CardOperationDialogFragment_.class.getSimpleName());

    private CardOperationViewBinder.CardOperation[] dataToShow;

    private OperationClickListener listener;

    @Bean
    protected PersistenceFacade persistenceFacade;

    public interface OperationClickListener {
        /**
         * cardId is the id passed to newInstance, read back from the arguments.
         */
        void onItemClick(CardOperationViewBinder.CardOperation clickedItem, int cardId);
    }

    /**
     * Card id and uploaded flag go into the arguments Bundle, so they survive recreation. The
     * operation list and the listener are plain fields and must be set again.
     */
    public static CardOperationDialogFragment newInstance(int id, boolean uploaded) {
        CardOperationDialogFragment result = new CardOperationDialogFragment_();
        Bundle args = new Bundle();
        args.putInt("com.up5.CARD_ID", id);
        args.putBoolean("com.up5.CARD_UPLOADED", uploaded);
        result.setArguments(args);
        return result;
    }

    public void setOperationClickListener(OperationClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        // The keys must match those written in newInstance; a missing key reads as 0 or false.
        final int cardId = args.getInt("com.up5.CARD_ID");
        boolean isUploaded = args.getBoolean("com.up5.CARD_UPLOADED");

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        final ListView list = (ListView) getActivity().getLayoutInflater().
                inflate(R.layout.common_list, null);
        final CardOperationAdapter operationAdapter = new CardOperationAdapter(getActivity(),
                dataToShow) {
            // Overrides whatever enabled state the adapter reports, so every row accepts clicks.
            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        list.setAdapter(operationAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (listener != null) {
                    listener.onItemClick(operationAdapter.getItem(position),
                            cardId);
                    // The host activity must implement CardListListener, or this cast throws.
                    CardListListener cardListListener = ((CardListListener) getActivity());
                    if(cardListListener != null){
                        cardListListener.onCardListAction("cardOperation");
                    }
                    dismiss();
                }
            }

        });
        alertDialog.setView(list);
        // The title is menu_title formatted with the full name of the cached card with this id.
        Card card = PersistenceFacade_.getInstance_(getActivity()).findInCacheById(cardId);
        String title = String.format(getString(R.string.menu_title), card.getFullname());
        alertDialog.setTitle(title);
        return alertDialog.create();
    }

    public void setDataToShow(CardOperationViewBinder.CardOperation... dataToShow) {
        this.dataToShow = dataToShow;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Notifies the host whenever the dialog leaves the activity, including dismissals without
        // a selection such as a back press.
        CardListListener cardListListener = ((CardListListener) getActivity());
        if(cardListListener != null){
            cardListListener.onCardListAction("cardOperation");
        }
    }
}

/*
 * Abstract list of cards fed by a loader that subclasses create in onCreateLoader. The adapter is
 * installed empty once the views are bound. Each load hides the progress bar and replaces the
 * adapter's contents, sorted by descending id. A long press shares a card as text.
 * showOperationsDialog offers send and delete, and the choice comes back through onItemClick;
 * delete asks for confirmation and then runs deleteCard off the UI thread.
 */
package com.up5.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.up5.R;
import com.up5.data.PersistenceFacade;
import com.up5.data.PersistenceFacade_;
import com.up5.data.db.entity.Card;
import com.up5.ui.adapters.CardsAdapter;
import com.up5.ui.adapters.binder.CardOperationViewBinder;
import com.up5.util.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ItemLongClick;
import org.androidannotations.annotations.ViewById;

@EFragment
public abstract class CardsListFragment extends CardsFragment implements
        LoaderManager.LoaderCallbacks<List<Card>>, CardOperationDialogFragment.OperationClickListener {

    protected static final String TAG = LogUtils.makeLogTag(CardsListFragment.class.getSimpleName());

    @ViewById
    protected LinearLayout addCardLayout;
    @ViewById
    protected FrameLayout addCardPreview;

    @ViewById
    protected ListView list;
    @ViewById
    protected ProgressBar progress;

    protected PersistenceFacade persistenceFacade = PersistenceFacade_.getInstance_(getActivity());

    public CardsListFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // initLoader with id 0 reuses an existing loader and redelivers its data, so repeated
        // onStart calls do not reload.
        getLoaderManager().initLoader(0, null, this);
    }

    @AfterViews
    protected void init() {
        // Installs an empty CardsAdapter so the cast in getCardsAdapter works before the first
        // load finishes.
        CardsAdapter adapter = new CardsAdapter(getActivity(), new ArrayList<Card>());
        list.setAdapter(adapter);
    }

    protected CardsAdapter getCardsAdapter(){
        return (CardsAdapter) list.getAdapter();
    }

    @Override
    public void onLoadFinished(Loader<List<Card>> listLoader, final List<Card> cards) {
        progress.setVisibility(View.GONE);
        updateAdapter(cards);
    }

    public void updateAdapter(final List<Card> cards) {
        CardsAdapter adapter = getCardsAdapter();
        adapter.set(cards);
        // Descending id order: for ids 3 and 7, compare(3, 7) returns 7 - 3 = 4, so 7 is listed
        // first.
        adapter.sort(new Comparator<Card>() {
            @Override
            public int compare(Card lhs, Card rhs) {
                return rhs.getId() - lhs.getId();
            }
        });
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<Card>> listLoader) {
    }

    @Override
    public abstract Loader<List<Card>> onCreateLoader(int id, Bundle args);

    /**
     * No action by default; subclasses override it to open a card.
     */
    @ItemClick
    protected void listItemClicked(int position) {
    }

    @ItemLongClick
    protected void listItemLongClicked(int position) {
        // A long press goes straight to text sharing, without the uid check done for SEND in
        // onItemClick.
        CardsAdapter adapter = getCardsAdapter();
        Card card = adapter.getItem(position);
        share(card);
    }

    protected void showOperationsDialog(Card card) {
        CardOperationDialogFragment operationDialog = CardOperationDialogFragment.newInstance(card.getId(),
                card.isUploaded());
        operationDialog.setOperationClickListener(this);
        // Only SEND and DELETE are offered, and the dialog reports the choice back to onItemClick
        // with the card id.
        operationDialog.setDataToShow(CardOperationViewBinder.CardOperation.SEND,
                CardOperationViewBinder.CardOperation.DELETE);
        operationDialog.show(getFragmentManager(), TAG);
    }

    @Override
    public void onItemClick(CardOperationViewBinder.CardOperation clickedItem, int cardId) {
        // The card is looked up again by id from the cache, since the dialog passes only the id.
        Card card = persistenceFacade.findInCacheById(cardId);

        switch(clickedItem){
            case DELETE:
                confirmDelete(card);
                break;
            case SEND:
                if(card.isUidEmpty()) {
                    // A card without a uid is not shared; the warning's OK button has a no-op
                    // listener, so it only closes the message.
                    saveFirst(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                } else {
                    share(card);
                }
                break;
            default:
                break;
        }
    }

    protected void confirmDelete(final Card card) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog is not cancelable, so only Yes or No closes the confirmation; Yes calls
        // delete.
        builder.setMessage(R.string.confirm_delete)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        delete(card);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Runs deleteCard on a background thread through AndroidAnnotations, off the UI thread.
     */
    @Background
    protected void delete(Card card) {
        deleteCard(card);
    }

    /**
     * Subclasses recompute their card counter here.
     */
    protected abstract void syncCounter();
}

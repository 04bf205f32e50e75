/*
 * Reuses the inherited cards list to let the user pick a card to share. It installs its own
 * ShareCardsAdapter, clears the options menu and suppresses the operations dialog. While started
 * it listens for card update events and reloads the list from persistence, showing the add-card
 * panel only when there are none. A picked card is shared if it already has a uid; otherwise the
 * user is asked to log in or to save the card first.
 */
package com.up5.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.up5.R;
import com.up5.Up5Application;
import com.up5.data.PersistenceFacade;
import com.up5.data.PersistenceFacade_;
import com.up5.data.db.entity.Card;
import com.up5.data.loader.CardsLoader;
import com.up5.service.events.CardsUpdateEvent;
import com.up5.ui.adapters.CardsAdapter;
import com.up5.ui.adapters.ShareCardsAdapter;
import com.up5.util.EventObserver;
import com.up5.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_cards)
public class ShareCardFragment extends CardsListFragment implements BackPressedListener {

    public static final String TAG = LogUtils.makeLogTag(ShareCardFragment_.class.getSimpleName());

    /**
     * Reloads all cards and refreshes the list on each card update event; with zero cards the
     * add-card panel becomes visible, otherwise it is hidden.
     */
    private final EventObserver.Receiver cardsUpdatesReceiver = new EventObserver.Receiver() {

        @Override
        protected void onReceive(final Context context, final EventObserver.Event event) {
            final PersistenceFacade persistenceFacade = PersistenceFacade_.getInstance_(getActivity());
            final List<Card> cards = persistenceFacade.getCards();
            addCardLayout.setVisibility(cards.size() > 0 ? View.GONE : View.VISIBLE);
            updateAdapter(cards);
        }

    };

    public static ShareCardFragment newInstance() {
        return new ShareCardFragment_();
    }

    @Override
    @AfterViews
    protected void init() {
        // Starts with an empty list; the loader and the update receiver fill it.
        final ShareCardsAdapter adapter = new ShareCardsAdapter(getActivity(), new ArrayList<Card>());
        list.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final ActionBar actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        setHasOptionsMenu(true);

        // Hidden at start; only the update receiver shows it again when no cards are stored.
        addCardLayout.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Removes every item so none of the inherited menu entries appear here.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                handleExit();
                break;
            case R.id.back:
                handleExit();
                break;
        }

        return true;
    }

    @Override
    public Loader<List<Card>> onCreateLoader(final int id, final Bundle args) {
        return new CardsLoader(getActivity());
    }

    /**
     * A card without a uid cannot be shared yet: a logged-out user is sent to log in, a logged-in
     * one is asked to save first, with an empty click handler.
     */
    @Override
    protected void listItemClicked(final int position) {
        final CardsAdapter adapter = getCardsAdapter();
        final Card card = adapter.getItem(position);
        if (card.isUidEmpty()) {
            if (!Up5Application.getApplication().isLoggedIn()) {
                loginFirst();
            } else {
                saveFirst(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                });
            }
        } else {
            share(card);
        }
    }

    /**
     * Inherited hook; on this screen it closes the activity.
     */
    @Override
    protected void handleShareCard() {
        handleExit();
    }

    /**
     * Empty on purpose of this screen's flow: selecting a card opens no operations dialog.
     */
    @Override
    protected void showOperationsDialog(final Card selectedCard) {
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The new-cards count is recalculated both when the fragment attaches and when it
        // detaches.
        syncCounter();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        syncCounter();
    }

    @Override
    protected void syncCounter() {
        persistenceFacade.calcNewCardsCount();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with unregistration in onStop, so list refreshes happen only
        // while the fragment is started.
        EventObserver.register(Up5Application.getApplication(), cardsUpdatesReceiver, CardsUpdateEvent.class);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventObserver.unregister(Up5Application.getApplication(), cardsUpdatesReceiver);
    }

    @Override
    public void onBackButtonPressed() {
        handleExit();
    }

    private void handleExit() {
        final Activity activity = getActivity();
        activity.finish();
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

}

/*
 * Lists the user's own cards, with an options menu to share a card or create one. Cards come from
 * CardsLoader, and each update and each resume shows the add-card placeholder only when there are
 * no cards. Creating a card needs a login and is capped at MAX_CARDS_AMOUNT cards, a cap
 * superusers skip; past the cap, the limits dialog opens. Attaching and detaching recompute the
 * new-cards count through the persistence facade.
 */
package com.up5.ui.fragments;

import android.app.Activity;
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
import com.up5.data.PersistenceFacade_;
import com.up5.data.db.entity.Card;
import com.up5.data.loader.CardsLoader;
import com.up5.ui.activities.ShareCardActivity_;
import com.up5.ui.adapters.CardsAdapter;
import com.up5.util.LogUtils;

import java.util.List;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_cards)
public class MyCardsFragment extends CardsListFragment {

    public static final String TAG = LogUtils.makeLogTag(MyCardsFragment_.class.getSimpleName());

    /**
     * Plain users may create a card while they hold fewer than this many, so a third card is
     * refused.
     */
    public static final int MAX_CARDS_AMOUNT = 2;

    public static MyCardsFragment newInstance() {
        return new MyCardsFragment_();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be an ActionBarActivity with a support action bar; the home button is
        // shown as up.
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        List<Card> cards = PersistenceFacade_.getInstance_(getActivity()).getCards();
        // Visibility here uses the facade's cached list, and updateAdapter sets it again from each
        // load.
        addCardLayout.setVisibility(cards.size() > 0 ? View.GONE : View.VISIBLE);
        addCardPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The placeholder only appears when there are zero cards, so its click needs no
                // limit check, only the login check.
                if (Up5Application.getApplication().isLoggedIn()) {
                    onCreateClick();
                }
            }
        });
        // Re-runs onPrepareOptionsMenu so that item 0's enabled state follows the current login
        // state.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu before inflating this fragment's menu.
        menu.clear();
        inflater.inflate(R.menu.menu_my_cards, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Item 0 is enabled whenever the user is logged in. Its click checks the card limit, which
        // the team accounts bypass, and shows the limits dialog past it.
        menu.getItem(0).setEnabled(Up5Application.getApplication().isLoggedIn());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                ShareCardActivity_.intent(getActivity()).start();
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.create_card:
                // With 1 card, a plain user gets the create screen; with 2, the limits dialog
                // shows instead.
                if (testMaxCardsAmount()) {
                    onCreateClick();
                } else {
                    MyCardsLimitsDialogFragment.newInstance().show(getFragmentManager(),
                            MyCardsLimitsDialogFragment.TAG);
                }
                break;
            default:
                break;
        }
        // Every item, including unknown ids, is reported as handled.
        return true;
    }

    private boolean testMaxCardsAmount() {
        return Up5Application.getApplication().isSuperuser() ||
                persistenceFacade.getCardsSize() < MAX_CARDS_AMOUNT;
    }

    private void onCreateClick() {
        createCard();
    }


    @Override
    public Loader<List<Card>> onCreateLoader(int id, Bundle args) {
        return new CardsLoader(getActivity());
    }

    @Override
    protected void listItemClicked(int position) {
        CardsAdapter adapter = getCardsAdapter();
        Card card = adapter.getItem(position);
        // Own cards open in edit mode, not read-only.
        editCard(card, false);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        syncCounter();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        syncCounter();
    }

    @Override
    protected void syncCounter(){
        persistenceFacade.calcNewCardsCount();
    }

    @Override
    public void updateAdapter(List<Card> cards) {
        addCardLayout.setVisibility(cards.size() > 0 ? View.GONE : View.VISIBLE);

        super.updateAdapter(cards);
    }
}

/*
 * Lists the user's contacts as cards, using the list behavior of CardsListFragment with data from
 * ContactsLoader and with the add-card area hidden. The screen enables up navigation in the action
 * bar and an options menu. The menu's first item starts a zxing QR scan and is enabled only while
 * the application reports a logged-in user; the scan result goes back to the activity that
 * IntentIntegrator was built with. Tapping a row opens that card through the inherited editCard.
 * Attaching and detaching both recount new contacts through persistenceFacade.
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

import com.google.zxing.integration.android.IntentIntegrator;
import com.up5.R;
import com.up5.Up5Application;
import com.up5.data.db.entity.Card;
import com.up5.data.loader.ContactsLoader;
import com.up5.ui.adapters.CardsAdapter;
import com.up5.util.LogUtils;

import java.util.List;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_cards)
public class MyContactsFragment extends CardsListFragment {
    public static final String TAG = LogUtils.makeLogTag(MyContactsFragment_.class.getSimpleName());

    public static MyContactsFragment newInstance() {
        return new MyContactsFragment_();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be an ActionBarActivity; any other activity type makes this cast throw.
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        setHasOptionsMenu(true);
        // addCardLayout is inherited from CardsListFragment. Hiding it removes the add-card
        // control from the contacts list.
        addCardLayout.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items that the activity or other fragments added, so only
        // menu_my_contacts is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_my_contacts, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The item is looked up by position, so the scan item must stay first in menu_my_contacts.
        // This runs each time the menu is prepared, so a login or logout is picked up.
        menu.getItem(0).setEnabled(Up5Application.getApplication().isLoggedIn());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.scan_card:
                IntentIntegrator integrator = new IntentIntegrator(this.getActivity());
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                integrator.setPrompt("Scan QR code");
                // A display duration of zero means the scan result screen is not held after a code
                // is read.
                integrator.setResultDisplayDuration(0);
                integrator.initiateScan();
                break;
        }

        // Every item, matched by the switch or not, is reported as handled.
        return true;
    }

    @Override
    public Loader<List<Card>> onCreateLoader(int id, Bundle bundle) {
        return new ContactsLoader(getActivity());
    }

    @Override
    protected void listItemClicked(int position) {
        final CardsAdapter adapter = getCardsAdapter();
        // The adapter position maps directly to the card shown in that row.
        Card card = adapter.getItem(position);
        editCard(card, true);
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

    /**
     * Both onAttach and onDetach use this, so the new-contacts count is recalculated on entering
     * and leaving the screen.
     */
    @Override
    protected void syncCounter() {
        persistenceFacade.calcNewContactsCount();
    }

}

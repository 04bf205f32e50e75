/*
 * Shows card templates in a list and returns the picked one. init builds an empty adapter and
 * starts loader 0. That loader's TemplatesLoader result reaches the adapter in onLoadFinished. A
 * tap reads the card at that position, sets the result and finishes.
 */
package com.up5.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.widget.ListView;

import com.up5.R;
import com.up5.data.db.entity.Card;
import com.up5.data.loader.TemplatesLoader;
import com.up5.ui.adapters.CardsAdapter;
import com.up5.ui.adapters.binder.CardItemViewBinder;
import com.up5.ui.adapters.binder.TemplateCardItemViewBinder_;
import com.up5.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

/**
 * Lists the card templates. A tap returns RESULT_OK with the template's drawable id, as text, in
 * the "resource_id" extra.
 */
@EActivity(R.layout.common_list)
public class TemplatesListActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<List<Card>> {

    public static final String TAG = LogUtils.makeLogTag(TemplatesListActivity_.class.getSimpleName());

    /**
     * Key of the result extra. Callers read the chosen template from it in onActivityResult.
     */
    public static final String RESOURCE_ID = "resource_id";

    @ViewById
    protected ListView list;

    /**
     * Assigned in init before the loader starts, since the loader callbacks use it.
     */
    private CardsAdapter adapter;

    @AfterViews
    protected void init() {
        getSupportActionBar().setTitle(R.string.choose_template);

        // Starts empty. Rows arrive through onLoadFinished.
        adapter = new CardsAdapter(this, new ArrayList<Card>()) {
            // Template rows show the template drawable as the photo.
            @Override
            protected CardItemViewBinder buildView(Context context) {
                return TemplateCardItemViewBinder_.build(context);
            }
        };
        list.setAdapter(adapter);
        // With id 0 and no args, initLoader reuses an existing loader of that id after recreation
        // instead of making a new one.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * position indexes the adapter's current rows, the ones last handed over in onLoadFinished.
     */
    @ItemClick
    protected void listItemClicked(int position) {
        Card card = adapter.getItem(position);
        // The photo of a template is its drawable id as text.
        setResult(RESULT_OK, new Intent().putExtra(RESOURCE_ID, card.getPhoto()));
        finish();
        // Called after finish so the closing slide applies to this screen.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public Loader<List<Card>> onCreateLoader(int id, Bundle args) {
        return new TemplatesLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<Card>> loader, List<Card> cards) {
        // Runs for every delivery from the loader, so the adapter can be set more than once.
        adapter.set(cards);
    }

    @Override
    public void onLoaderReset(Loader<List<Card>> loader) {
        // The loader's data is no longer valid, so the rows built from it go too.
        adapter.clear();
    }
}

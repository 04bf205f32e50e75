/*
 * Shows cards in a list. getView reuses a CardItemViewBinder row when one is given, otherwise asks
 * buildView for a new one, then binds the card at that position. set swaps the whole content with
 * a single change notification. buildView is the hook that ShareCardsAdapter overrides.
 */
package com.up5.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.up5.data.db.entity.Card;
import com.up5.ui.adapters.binder.CardItemViewBinder;
import com.up5.ui.adapters.binder.CardItemViewBinder_;

import java.util.ArrayList;
import java.util.List;

/**
 * List of cards, one CardItemViewBinder row per card. Rows are reused through convertView.
 */
public class CardsAdapter extends ArrayAdapter<Card> {

    public CardsAdapter(Context context, List<Card> cards) {
        // Resource id 0 is never used, because getView builds its own rows. The given list becomes
        // the adapter's backing list, so later changes made through the adapter reach it.
        super(context, 0, cards);
    }

    /**
     * Replaces the content with the given cards. They are copied first, so the caller's list (a
     * cache, for example) is neither cleared nor reordered by this adapter. A null list empties
     * the adapter.
     */
    public void set(List<Card> cards) {
        List<Card> copy = cards != null ? new ArrayList<Card>(cards) : new ArrayList<Card>();
        // Without this, clear and addAll would each notify observers, and the list could redraw
        // once with no rows.
        setNotifyOnChange(false);
        clear();
        addAll(copy);
        // notifyDataSetChanged also turns notify-on-change back on.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardItemViewBinder view;
        // A ShareCardItemViewBinder row is also a CardItemViewBinder, so this check accepts rows
        // of either kind.
        if (convertView instanceof CardItemViewBinder) {
            view = (CardItemViewBinder) convertView;
        } else {
            view = buildView(getContext());
        }
        view.bind(getItem(position));
        return view;
    }

    /**
     * Creates a new row. Subclasses return their own binder kind.
     */
    protected CardItemViewBinder buildView(Context context) {
        return CardItemViewBinder_.build(context);
    }
}

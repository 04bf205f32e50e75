/*
 * Keeps all of CardsAdapter's listing and set logic and changes only buildView, so new rows come
 * from ShareCardItemViewBinder_.build.
 */
package com.up5.ui.adapters;

import android.content.Context;

import com.up5.data.db.entity.Card;
import com.up5.ui.adapters.binder.CardItemViewBinder;
import com.up5.ui.adapters.binder.ShareCardItemViewBinder_;

import java.util.List;

/**
 * Cards list of the share screen: same as CardsAdapter, with share_card_item rows.
 */
public class ShareCardsAdapter extends CardsAdapter {

    public ShareCardsAdapter(Context context, List<Card> cards) {
        super(context, cards);
    }

    @Override
    protected CardItemViewBinder buildView(Context context) {
        return ShareCardItemViewBinder_.build(context);
    }
}

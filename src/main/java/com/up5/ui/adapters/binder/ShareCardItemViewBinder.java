/*
 * Card row that uses the share_card_item layout; all binding and click handling come unchanged
 * from CardItemViewBinder.
 */
package com.up5.ui.adapters.binder;

import android.content.Context;

import com.up5.R;

import org.androidannotations.annotations.EViewGroup;

/**
 * A card row of the share screen (share_card_item). It binds like CardItemViewBinder.
 */
@EViewGroup(R.layout.share_card_item)
public class ShareCardItemViewBinder extends CardItemViewBinder {

    public ShareCardItemViewBinder(Context context) {
        super(context);
    }
}

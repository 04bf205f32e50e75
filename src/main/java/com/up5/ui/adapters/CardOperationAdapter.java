/*
 * Adapts CardOperation values to a list. getView builds rows through
 * CardOperationViewBinder_.build and binds each row to the operation at its position.
 */
package com.up5.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.up5.ui.adapters.binder.CardOperationViewBinder;
import com.up5.ui.adapters.binder.CardOperationViewBinder_;

/**
 * Operations offered for one card (send, delete), one CardOperationViewBinder row each.
 */
public class CardOperationAdapter extends ArrayAdapter<CardOperationViewBinder.CardOperation> {

    /**
     * Resource id 0 is passed because getView builds its own rows and never uses it.
     */
    public CardOperationAdapter(Context context, CardOperationViewBinder.CardOperation[] operations) {
        // A dialog rebuilt by the system has lost its operations (they are not in its
        // arguments): it then shows an empty list instead of failing.
        super(context, 0, operations != null ? operations : new CardOperationViewBinder.CardOperation[0]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardOperationViewBinder view;
        // Only a row of the binder type is reused. A null convertView, or one of any other type,
        // is replaced by a newly built row that already has list_item inflated.
        if (convertView instanceof CardOperationViewBinder) {
            view = (CardOperationViewBinder) convertView;
        } else {
            view = CardOperationViewBinder_.build(getContext());
        }
        view.bind(getItem(position));
        return view;
    }
}

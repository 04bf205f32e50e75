/*
 * Row view for a card operation. The CardOperation enum pairs each operation with a string id and
 * a drawable id, and bind sets both on the icon and title fields that CardOperationViewBinder_
 * fills.
 */
package com.up5.ui.adapters.binder;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.up5.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * One row of the card operations dialog: the operation's icon and title (list_item).
 */
@EViewGroup(R.layout.list_item)
public class CardOperationViewBinder extends LinearLayout {

    /**
     * What can be done with a card from its list, each with its title and icon.
     */
    public enum CardOperation {
        /**
         * SEND uses the platform's send menu icon; DELETE uses an app drawable.
         */
        SEND(R.string.send, android.R.drawable.ic_menu_send),
        DELETE(R.string.delete, R.drawable.ico_delete);

        private final int titleId;
        private final int iconId;

        private CardOperation(int titleId, int iconId) {
            this.titleId = titleId;
            this.iconId = iconId;
        }

        public int getTitleId() {
            return titleId;
        }

        public int getIconId() {
            return iconId;
        }
    }

    @ViewById
    protected ImageView icon;

    @ViewById
    protected TextView title;

    public CardOperationViewBinder(Context context) {
        super(context);
    }

    /**
     * Both values are resource ids, so setText looks up the title string. icon and title must
     * already be set by inflation, or these calls fail on null.
     */
    public void bind(CardOperation operation) {
        icon.setImageResource(operation.getIconId());
        title.setText(operation.getTitleId());
    }
}

/*
 * Twitter entry that ties the card's twitter icon to the editTwitter input. Its default value
 * comes from Utils for the Twitter action type.
 */
package com.up5.ui.adapters.masterdata;

import com.up5.R;
import com.up5.data.db.entity.CardActionType;
import com.up5.util.Utils;

public class TwitterContact extends Contact {
    public TwitterContact() {
        iconId = R.drawable.ico_editmode_twitter;
        titleId = R.string.menu_twitter;
        linkedViewId = R.id.twitter;
        viewId = R.id.editTwitter;
    }

    public String getValue() {
        return Utils.getDefaultActionTypeValue(CardActionType.TYPE_TWITTER);
    }
}

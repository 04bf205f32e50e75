/*
 * Web link entry that uses the www icon, the card's link view and the editLink input. Its default
 * value comes from Utils for the link action type.
 */
package com.up5.ui.adapters.masterdata;

import com.up5.R;
import com.up5.data.db.entity.CardActionType;
import com.up5.util.Utils;

public class LinkContact extends Contact {
    public LinkContact() {
        iconId = R.drawable.ico_editmode_www;
        titleId = R.string.menu_link;
        linkedViewId = R.id.link;
        viewId = R.id.editLink;
    }

    public String getValue() {
        return Utils.getDefaultActionTypeValue(CardActionType.TYPE_LINK);
    }
}

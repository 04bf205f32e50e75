/*
 * Skype entry that ties the card's skype icon to the editSkype input. Its default value comes from
 * Utils for the Skype action type.
 */
package com.up5.ui.adapters.masterdata;

import com.up5.R;
import com.up5.data.db.entity.CardActionType;
import com.up5.util.Utils;

public class SkypeContact extends Contact {
    public SkypeContact() {
        iconId = R.drawable.ico_editmode_skype;
        titleId = R.string.menu_skype;
        linkedViewId = R.id.skype;
        viewId = R.id.editSkype;
    }

    public String getValue() {
        return Utils.getDefaultActionTypeValue(CardActionType.TYPE_SKYPE);
    }
}

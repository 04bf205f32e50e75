/*
 * Facebook entry that ties the card's facebook icon to the editFacebook input. Its default value
 * comes from Utils for the Facebook action type.
 */
package com.up5.ui.adapters.masterdata;

import com.up5.R;
import com.up5.data.db.entity.CardActionType;
import com.up5.util.Utils;

public class FacebookContact extends Contact {
    public FacebookContact() {
        iconId = R.drawable.ico_editmode_facebook;
        titleId = R.string.menu_facebook;
        linkedViewId = R.id.facebook;
        viewId = R.id.editFacebook;
    }

    public String getValue() {
        return Utils.getDefaultActionTypeValue(CardActionType.TYPE_FACEBOOK);
    }
}

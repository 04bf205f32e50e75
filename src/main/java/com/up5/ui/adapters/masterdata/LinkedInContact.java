/*
 * LinkedIn entry that ties the card's linkedin icon to the editLinkedin input. Its default value
 * comes from Utils for the LinkedIn action type.
 */
package com.up5.ui.adapters.masterdata;

import com.up5.R;
import com.up5.data.db.entity.CardActionType;
import com.up5.util.Utils;

public class LinkedInContact extends Contact {
    public LinkedInContact() {
        iconId = R.drawable.ico_editmode_linkedin;
        titleId = R.string.menu_linked_in;
        linkedViewId = R.id.linkedin;
        viewId = R.id.editLinkedin;
    }

    public String getValue() {
        return Utils.getDefaultActionTypeValue(CardActionType.TYPE_LINKEDIN);
    }
}

/*
 * Foursquare entry that ties the card's foursquare icon to the editFoursquare input. Its default
 * value comes from Utils for the Foursquare action type.
 */
package com.up5.ui.adapters.masterdata;

import com.up5.R;
import com.up5.data.db.entity.CardActionType;
import com.up5.util.Utils;

public class FoursquareContact extends Contact {
    public FoursquareContact() {
        iconId = R.drawable.ico_editmode_foursquare;
        titleId = R.string.menu_foursquare;
        linkedViewId = R.id.foursquare;
        viewId = R.id.editFoursquare;
    }

    public String getValue() {
        return Utils.getDefaultActionTypeValue(CardActionType.TYPE_FOURSQUARE);
    }
}

/*
 * Phone entry that uses the call icon and ties the card's phone view to editPhone. Its default
 * value comes from Utils for the phone action type.
 */
package com.up5.ui.adapters.masterdata;

import com.up5.R;
import com.up5.data.db.entity.CardActionType;
import com.up5.util.Utils;

public class PhoneContact extends Contact {
    public PhoneContact() {
        iconId = R.drawable.ico_editmode_call;
        titleId = R.string.menu_phone;
        linkedViewId = R.id.phone;
        viewId = R.id.editPhone;
    }

    public String getValue() {
        return Utils.getDefaultActionTypeValue(CardActionType.TYPE_PHONE);
    }
}

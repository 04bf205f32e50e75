/*
 * Email entry that ties the card's email icon to the editEmail input. Its default value comes from
 * Utils for the email action type.
 */
package com.up5.ui.adapters.masterdata;

import com.up5.R;
import com.up5.data.db.entity.CardActionType;
import com.up5.util.Utils;

public class MailContact extends Contact {

    public MailContact() {
        iconId = R.drawable.ico_editmode_email;
        titleId = R.string.menu_email;
        linkedViewId = R.id.email;
        viewId = R.id.editEmail;
    }

    public String getValue() {
        return Utils.getDefaultActionTypeValue(CardActionType.TYPE_EMAIL);
    }
}

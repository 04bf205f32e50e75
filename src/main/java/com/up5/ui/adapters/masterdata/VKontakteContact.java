/*
 * VKontakte entry that ties the card's vkontakte icon to the editVkontakte input. Its default
 * value comes from Utils for the VKontakte action type.
 */
package com.up5.ui.adapters.masterdata;

import com.up5.R;
import com.up5.data.db.entity.CardActionType;
import com.up5.util.Utils;

public class VKontakteContact extends Contact {
    public VKontakteContact() {
        iconId = R.drawable.ico_editmode_vkontakte;
        titleId = R.string.menu_vkontakte;
        linkedViewId = R.id.vkontakte;
        viewId = R.id.editVkontakte;
    }

    public String getValue() {
        return Utils.getDefaultActionTypeValue(CardActionType.TYPE_VKONTAKTE);
    }
}

/*
 * Position entry linked to the card's info_label text rather than an icon and edited through
 * editInfo. Its default value is empty.
 */
package com.up5.ui.adapters.masterdata;

import com.up5.R;

public class PositionContact extends Contact {
    public PositionContact() {
        iconId = R.drawable.ico_info;
        titleId = R.string.menu_position;
        linkedViewId = R.id.info_label;
        viewId = R.id.editInfo;
    }

    public String getValue() {
        return "";
    }
}

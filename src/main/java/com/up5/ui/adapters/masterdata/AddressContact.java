/*
 * Address entry linked to the address icon and edited through editAddress. It has no default
 * value, so getValue returns an empty string.
 */
package com.up5.ui.adapters.masterdata;

import com.up5.R;

public class AddressContact extends Contact {
    public AddressContact() {
        iconId = R.drawable.ico_editmode_address;
        titleId = R.string.menu_address;
        linkedViewId = R.id.address;
        viewId = R.id.editAddress;
    }

    public String getValue() {
        return "";
    }
}

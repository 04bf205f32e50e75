/*
 * Host callback invoked with the new mode when the card details mode changes.
 */
package com.up5.ui.common;

import com.up5.ui.activities.CardDetailsActivity;

public interface EditableActivity {
    void onModeChange(CardDetailsActivity.Mode mode);
}

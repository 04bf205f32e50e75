/*
 * A list preference that shows the label of its current value as summary and redraws itself
 * whenever a value is set.
 */
package com.up5.util;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * ListPreference whose summary is the entry of the selected value, e.g. "Deutsch" for "de". With
 * no value selected the summary from the XML (if any) is shown.
 */
public class Up5ListPreference extends ListPreference {

    public Up5ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        CharSequence entry = getEntry();
        // getEntry finds no label when the value is unset or not among the entry values, so the
        // summary from the XML is used then.
        return entry != null ? entry : super.getSummary();
    }

    /**
     * Also refreshes the shown summary: ListPreference of API 16 stores the value without
     * notifying the view.
     */
    @Override
    public void setValue(String value) {
        super.setValue(value);
        notifyChanged();
    }
}

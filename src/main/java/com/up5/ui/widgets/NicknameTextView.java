/*
 * Pairs an auto-complete field with an optional progress bar: performFiltering shows the bar as a
 * lookup starts, and onFilterComplete hides it when the results arrive.
 */
package com.up5.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

/**
 * Nickname field whose suggestions come from the card service. An optional progress bar is shown
 * while the suggestions are being looked up.
 */
public class NicknameTextView extends AutoCompleteTextView {

    /**
     * Optional; while it is null, lookups run with no indicator shown. It is set after the view is
     * inflated.
     */
    private ProgressBar loadingIndicator;

    /**
     * The two-argument constructor lets the view be declared in a layout.
     */
    public NicknameTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingIndicator(ProgressBar loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
    }

    /**
     * Called when the typed text is long enough to filter: the lookup starts here.
     */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }
        super.performFiltering(text, keyCode);
    }

    /**
     * Called on the main thread once the last lookup has ended, found anything or not.
     */
    @Override
    public void onFilterComplete(int count) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
        super.onFilterComplete(count);
    }
}

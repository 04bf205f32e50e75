package com.up5.ui.fragments;

/**
 * Interface to handle onBackPressed event in Fragment.
 */
public interface BackPressedListener {
    /**
     * Takes no arguments and returns nothing, so it cannot refuse the back press.
     */
    void onBackButtonPressed();
}

/*
 * Gives the card detail screens a shared base: the options menu is requested in onCreate, and exit
 * finishes the host activity with a reversed slide transition.
 */
package com.up5.ui.fragments.detail;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.up5.R;
import com.up5.util.LogUtils;

/**
 * Base of the card detail screens. It asks for the options menu and closes the host activity with
 * the transition that mirrors the one used to open it.
 */
public class DetailFragment extends Fragment {

    /**
     * Built from the simple name, giving "up5_DetailFragment", which at 18 characters is not cut.
     */
    public static final String TAG = LogUtils.makeLogTag(DetailFragment.class.getSimpleName());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The detail screens contribute their own actions (OK, cancel, edit) to the action bar.
        setHasOptionsMenu(true);
    }

    /**
     * Finishes the host activity. The screen was opened with slide_in_right / slide_out_left, so
     * it leaves sliding the other way.
     */
    protected void exit() {
        Activity activity = getActivity();
        // Nothing to close once the fragment is detached.
        if (activity != null) {
            activity.finish();
            // Called right after finish so the transition applies to this closing activity.
            activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }
}

/*
 * Hosts the card-sharing fragment. It adds the fragment once, titles the action bar and hands back
 * presses to the fragment.
 */
package com.up5.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

import com.up5.R;
import com.up5.ui.fragments.BackPressedListener;
import com.up5.ui.fragments.ShareCardFragment;
import com.up5.util.LogUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

/**
 * Hosts ShareCardFragment, tagged ShareCardFragment.TAG, in R.id.container of the support fragment
 * manager. A tap on a card there shares it.
 */
@EActivity(R.layout.common_container)
public class ShareCardActivity extends ActionBarActivity {

    /**
     * Made from the subclass name, as in the other activities here.
     */
    public static final String TAG = LogUtils.makeLogTag(ShareCardActivity_.class.getSimpleName());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on first creation. After recreation the manager restores the tagged fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, ShareCardFragment.newInstance(), ShareCardFragment.TAG).commit();
        }
    }

    @AfterViews
    protected void init() {
        // Runs from ShareCardActivity_.onViewChanged, after the layout has been set.
        getSupportActionBar().setTitle(R.string.share_card);
    }

    @Override
    public void onBackPressed() {
        // The fragment finishes the activity with its own transition.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ShareCardFragment.TAG);
        if (fragment instanceof BackPressedListener) {
            ((BackPressedListener) fragment).onBackButtonPressed();
        } else {
            // Reached when no fragment under the tag implements BackPressedListener. The default
            // handling then applies.
            super.onBackPressed();
        }
    }
}

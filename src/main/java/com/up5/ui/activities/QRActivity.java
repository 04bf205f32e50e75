/*
 * Shows a QR fragment built from the title and contents extras in a single container. onCreate
 * reads both extras before initFragments so that newInstance receives them. After recreation the
 * restored fragment is kept and no new one is built. Back presses go to the fragment found by tag
 * when it implements BackPressedListener.
 */
package com.up5.ui.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;

import com.up5.R;
import com.up5.ui.fragments.BackPressedListener;
import com.up5.ui.fragments.QRFragment;
import com.up5.util.LogUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.common_container)
public class QRActivity extends ActionBarActivity {

    public static final String TAG = LogUtils.makeLogTag(QRActivity_.class.getSimpleName());

    /**
     * Intent extra keys read in onCreate; a missing extra yields null, which is passed to the
     * fragment unchanged.
     */
    public static final String QR_TITLE = "title";
    public static final String QR_CONTENTS = "contents";

    private QRFragment qrFragment;

    private String qrTitle;
    private String qrContents;

    private void initFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (qrFragment == null) {
            qrFragment = QRFragment.newInstance(qrTitle, qrContents);
            fragmentManager.beginTransaction().add(R.id.container, qrFragment, QRFragment.TAG).commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read on every creation, but they are used only when a new fragment is built below.
        qrTitle = getIntent().getStringExtra(QR_TITLE);
        qrContents = getIntent().getStringExtra(QR_CONTENTS);

        // A restored fragment already holds its own title and contents, so it is not rebuilt.
        if (savedInstanceState == null) {
            initFragments();
        }
    }

    @AfterViews
    protected void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setTitle("");
        }
    }

    @Override
    public void onBackPressed() {
        // Looks the fragment up by tag because the field is null after recreation.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(QRFragment.TAG);
        if (fragment instanceof BackPressedListener) {
            ((BackPressedListener) fragment).onBackButtonPressed();
        } else {
            super.onBackPressed();
        }
    }
}

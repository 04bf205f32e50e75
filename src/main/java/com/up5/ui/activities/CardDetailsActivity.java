/*
 * Hosts one card-detail fragment in a single container and picks an edit or a view fragment from
 * the mode passed by extra. initInject turns modeValue into mode. onCreate adds the fragment once,
 * or finds it by tag after recreation, and onModeChange replaces it with the kind for the new
 * mode. A back press goes to the fragment when it implements BackPressedListener and otherwise
 * gets the default handling.
 */
package com.up5.ui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.up5.R;
import com.up5.ui.common.EditableActivity;
import com.up5.ui.fragments.BackPressedListener;
import com.up5.ui.fragments.detail.CardDetailFragment;
import com.up5.ui.fragments.detail.EditCardDetailFragment_;
import com.up5.ui.fragments.detail.ViewCardDetailFragment;
import com.up5.ui.fragments.detail.ViewCardDetailFragment_;
import com.up5.util.LogUtils;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

@EActivity(R.layout.common_container)
public class CardDetailsActivity extends ActionBarActivity implements EditableActivity {

    /**
     * Constants travel as ordinals in modeValue, so reordering them changes how existing extras
     * are read.
     */
    public enum Mode {
        VIEW_DETAIL, EDIT_DETAIL, CREATE_DETAIL
    }

    public static final String TAG = LogUtils.makeLogTag(CardDetailsActivity_.class.getSimpleName());

    @Extra
    protected int cardId;

    @Extra
    protected int modeValue;

    protected Mode mode;

    /**
     * Both fragment kinds are added under ViewCardDetailFragment.TAG, so the lookup after
     * recreation finds whichever kind was showing.
     */
    private CardDetailFragment detailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would duplicate it; the field then points at the restored one. mode is already set here,
        // because the generated subclass injects extras and calls initInject before this runs.
        if (savedInstanceState == null) {
            // Only CREATE_DETAIL starts with the edit fragment; every other mode starts with the
            // view fragment.
            detailFragment = mode == Mode.CREATE_DETAIL ? EditCardDetailFragment_.newInstance(cardId, modeValue) : ViewCardDetailFragment_.newInstance(cardId, modeValue);
            getSupportFragmentManager().beginTransaction().add(R.id.container, detailFragment, ViewCardDetailFragment.TAG).commit();
        } else {
            detailFragment = (CardDetailFragment) getSupportFragmentManager().findFragmentByTag(ViewCardDetailFragment.TAG);
        }
    }

    @AfterInject
    protected void initInject() {
        // modeValue must be 0 to 2. For example, 2 gives CREATE_DETAIL, and any other value throws
        // ArrayIndexOutOfBoundsException.
        mode = Mode.values()[modeValue];
    }

    @AfterViews
    protected void initViews() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setTitle("");
        }
    }

    @Override
    public void onModeChange(Mode mode) {
        // The old fragment is removed before the new one is added under the same tag, so a later
        // tag lookup returns the new one.
        getSupportFragmentManager().beginTransaction().remove(detailFragment).commit();
        detailFragment = (mode == Mode.EDIT_DETAIL) ? EditCardDetailFragment_.newInstance(cardId, Mode.EDIT_DETAIL.ordinal()) : ViewCardDetailFragment_.newInstance(cardId, Mode.EDIT_DETAIL.ordinal());
        getSupportFragmentManager().beginTransaction().add(R.id.container, detailFragment, ViewCardDetailFragment.TAG).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (detailFragment instanceof BackPressedListener) {
            ((BackPressedListener)detailFragment).onBackButtonPressed();
        } else {
            super.onBackPressed();
        }
    }

}

/*
 * Adds view callbacks and an intent builder to CardDetailsActivity. onCreate swaps in this
 * activity's notifier and reads the extras before the parent's onCreate, then sets the layout.
 * Each setContentView override fires the notifier, which calls initViews once the views exist.
 * setIntent reads the extras again, and IntentBuilder_ writes them under the same keys, starting
 * the activity from a context or from either kind of fragment.
 */
package com.up5.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.up5.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Injects the cardId and modeValue extras into CardDetailsActivity, runs initInject and sets its
 * content view. Callers that build the intent by hand use the same extra names.
 */
public final class CardDetailsActivity_
    extends CardDetailsActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered while this activity's injection runs. notifyViewChanged
     * passes this activity to them.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final static String CARD_ID_EXTRA = "cardId";
    public final static String MODE_VALUE_EXTRA = "modeValue";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ runs before the parent's onCreate, which reads mode to pick the fragment it adds.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The previous notifier is restored right after the parent's onCreate, so only
        // registrations made in that window go to this activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the parent's onCreate, so initViews runs only once init_ and the
        // parent have both run.
        setContentView(R.layout.common_container);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers this activity, so onViewChanged, and with it initViews, runs on each
        // setContentView.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
        // Runs after the extras are read, so initInject sees the caller's modeValue.
        initInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static CardDetailsActivity_.IntentBuilder_ intent(Context context) {
        return new CardDetailsActivity_.IntentBuilder_(context);
    }

    public static CardDetailsActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new CardDetailsActivity_.IntentBuilder_(fragment);
    }

    public static CardDetailsActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new CardDetailsActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        initViews();
    }

    /**
     * A missing extra leaves its field unchanged, 0 for a fresh instance.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(CARD_ID_EXTRA)) {
                // The extra must be stored as an int. An extra of another type under this key
                // makes getInt return 0.
                cardId = extras_.getInt(CARD_ID_EXTRA);
            }
            if (extras_.containsKey(MODE_VALUE_EXTRA)) {
                modeValue = extras_.getInt(MODE_VALUE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // A new intent updates cardId and modeValue, but initInject is not run again.
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * Builds the intent for this class. Built from a fragment, startForResult goes through that
     * fragment, so the result comes back to its onActivityResult.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<CardDetailsActivity_.IntentBuilder_>
    {

        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CardDetailsActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's activity serves as the context, so the fragment must be attached when
            // this builder is made.
            super(fragment.getActivity(), CardDetailsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), CardDetailsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public void startForResult(int requestCode) {
            // A support fragment is tried first, then a framework fragment, then the plain
            // context. Only the fragment paths route the result to the fragment.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // Framework fragments accept an options Bundle only from API 16. Below that,
                    // lastOptions is dropped.
                    if (Build.VERSION.SDK_INT >= 16) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    // For an activity context, ActivityCompat delivers the result and handles the
                    // options for the running API level.
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT >= 16) {
                            // A context that is not an activity can't receive a result, so the
                            // request code is ignored and the activity is just started.
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
        }

        /**
         * Sets the cardId extra, the id of the card to show or edit.
         */
        public CardDetailsActivity_.IntentBuilder_ cardId(int cardId) {
            return super.extra(CARD_ID_EXTRA, cardId);
        }

        /**
         * Sets the modeValue extra, an ordinal of CardDetailsActivity.Mode.
         */
        public CardDetailsActivity_.IntentBuilder_ modeValue(int modeValue) {
            return super.extra(MODE_VALUE_EXTRA, modeValue);
        }

    }

}

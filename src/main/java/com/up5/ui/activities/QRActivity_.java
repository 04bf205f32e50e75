/*
 * Runs QRActivity with its layout and init. The parent is built while this activity's notifier is
 * current, so init_ can register it as the listener. The layout is then set, which fires
 * onViewChanged and calls the parent's init once the views exist. The nested builder makes intents
 * aimed at this class and chooses, in startForResult, which component starts it and gets the
 * result.
 */
package com.up5.ui.activities;

import android.app.Activity;
import android.content.Context;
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
 * Sets the content view of QRActivity and runs its init once the views exist. Callers add the
 * QRActivity.QR_TITLE and QR_CONTENTS extras to the intent from get().
 */
public final class QRActivity_
    extends QRActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Fired by each setContentView overload. Its one listener is this activity.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set after the parent's onCreate, as AA 3.3.2 does, so the fragment added
        // there is attached to R.id.container once its transaction runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Must run while onViewChangedNotifier_ is the current notifier, because registration
        // attaches to whatever notifier is current.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores the previous notifier so later registrations elsewhere are unaffected by this
        // activity.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.common_container);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * The parent inflates first and the notifier fires after, so init never runs before the views
     * exist. Setting a content view twice runs init twice.
     */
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

    /**
     * Each overload pairs with a builder constructor. A fragment passed here becomes the component
     * that starts the activity for a result.
     */
    public static QRActivity_.IntentBuilder_ intent(Context context) {
        return new QRActivity_.IntentBuilder_(context);
    }

    public static QRActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new QRActivity_.IntentBuilder_(fragment);
    }

    public static QRActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new QRActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * hasViews goes unused, since no views are bound here and only init is called.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        init();
    }

    /**
     * Builds the intent for this class. Built from a fragment, startForResult goes through that
     * fragment, so the result comes back to its onActivityResult.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<QRActivity_.IntentBuilder_>
    {

        /**
         * Set by the fragment constructors, at most one of them. With both null, the builder falls
         * back to its Context.
         */
        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, QRActivity_.class);
        }

        /**
         * The context comes from the fragment's activity, so the fragment must be attached when
         * this runs.
         */
        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), QRActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), QRActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * A support fragment wins over a framework fragment, which wins over an Activity context.
         * Only those three paths deliver requestCode back. A bare context just starts the
         * activity.
         */
        @Override
        public void startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // API 16 and above pass lastOptions with the request. Older versions use the
                    // overload without options.
                    if (Build.VERSION.SDK_INT >= 16) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT >= 16) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
        }

    }

}

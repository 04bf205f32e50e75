/*
 * Makes CardOperationViewBinder usable from code. The constructor registers this view with its own
 * notifier, and build inflates list_item into it. That inflation fires onViewChanged, which sets
 * icon and title. bind can run only after build returns, because the fields stay null until then.
 */
package com.up5.ui.adapters.binder;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.up5.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of CardOperationViewBinder that inflates list_item into itself and looks up its child
 * views.
 */
public final class CardOperationViewBinder_
        extends CardOperationViewBinder
        implements HasViews, OnViewChangedListener {

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public CardOperationViewBinder_(Context context) {
        super(context);
        // Runs after the LinearLayout constructor, so this view is a listener before any
        // inflation.
        init_();
    }

    /**
     * Use this for instances created in code. It calls onFinishInflate itself because nothing
     * inflates this view from XML; without the call the layout and view fields stay empty.
     */
    public static CardOperationViewBinder build(Context context) {
        CardOperationViewBinder_ instance = new CardOperationViewBinder_(context);
        // CardOperationAdapter binds the row right after this returns, so the fields must be
        // filled by now.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag limits inflation to one pass, even when onFinishInflate is called by both build
        // and the framework.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflated with this view as root, so list_item's views become its children.
            inflate(getContext(), R.layout.list_item, this);
            // Runs onViewChanged on the registered listener, so view fields are filled only after
            // the children exist.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Makes this instance's notifier current while it registers as a listener, then restores
        // the previous notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Only the two fields are set. A missing id leaves its field null, and no click listeners are
     * attached.
     */
    public void onViewChanged(HasViews hasViews) {
        icon = (ImageView) hasViews.findViewById(R.id.icon);
        title = (TextView) hasViews.findViewById(R.id.title);
    }

}

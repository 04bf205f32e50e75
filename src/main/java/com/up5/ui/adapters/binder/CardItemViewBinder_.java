/*
 * Makes CardItemViewBinder usable from code. The constructor registers this view with its own
 * notifier and sets persistenceFacade. build constructs the view and inflates it, and that
 * inflation fires onViewChanged. onViewChanged fills every view field of the parent by id,
 * attaches a click listener to each contact icon that forwards to the parent's handler, then calls
 * init. bind and the click handlers need those fields, so they work only after card_item has been
 * inflated.
 */
package com.up5.ui.adapters.binder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.up5.R;
import com.up5.data.PersistenceFacade_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of CardItemViewBinder that inflates card_item into itself, looks up its
 * child views and wires their click handlers to the parent's methods.
 */
public final class CardItemViewBinder_
        extends CardItemViewBinder
        implements HasViews, OnViewChangedListener {

    /**
     * Set on the first onFinishInflate only; later calls go straight to super.onFinishInflate.
     */
    private boolean alreadyInflated_ = false;
    /**
     * Holds only this view as listener, added during construction. It is fired once, right after
     * inflation.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public CardItemViewBinder_(Context context) {
        super(context);
        // Runs after the LinearLayout constructor, so registration is complete before build calls
        // onFinishInflate.
        init_();
    }

    /**
     * Use this for instances created in code. It calls onFinishInflate itself because nothing
     * inflates this view from XML; without the call the layout and all view fields stay empty.
     */
    public static CardItemViewBinder build(Context context) {
        CardItemViewBinder_ instance = new CardItemViewBinder_(context);
        // Inflation and onViewChanged both happen here, so the returned view already has its
        // fields and listeners. CardsAdapter binds right after build and depends on this.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag limits inflation to one pass, even when onFinishInflate is called by both build
        // and the framework.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // card_item is inflated with this view as root, so its views become children of this
            // LinearLayout.
            inflate(getContext(), R.layout.card_item, this);
            // Runs onViewChanged on the registered listener, so view fields are filled only after
            // the children exist.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The super call runs every time, including repeat calls that skip inflation.
        super.onFinishInflate();
    }

    private void init_() {
        // Makes this instance's notifier current while it registers as a listener, then puts the
        // previous notifier back as it was found.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Set before inflation, so persistenceFacade is available by the time init runs.
        persistenceFacade = PersistenceFacade_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * An id missing from the layout leaves its field null, and the null checks below skip the
     * click handler for that view.
     */
    public void onViewChanged(HasViews hasViews) {
        // Every lookup searches this view's own hierarchy; the order of the lookups has no effect.
        foursquare = (ImageView) hasViews.findViewById(R.id.foursquare);
        facebook = (ImageView) hasViews.findViewById(R.id.facebook);
        phone = (ImageView) hasViews.findViewById(R.id.phone);
        skype = (ImageView) hasViews.findViewById(R.id.skype);
        email = (ImageView) hasViews.findViewById(R.id.email);
        userpic = (RoundedImageView) hasViews.findViewById(R.id.userpic);
        twitter = (ImageView) hasViews.findViewById(R.id.twitter);
        address = (ImageView) hasViews.findViewById(R.id.address);
        photo = (ImageView) hasViews.findViewById(R.id.photo);
        link = (ImageView) hasViews.findViewById(R.id.link);
        linkedin = (ImageView) hasViews.findViewById(R.id.linkedin);
        name_label = (TextView) hasViews.findViewById(R.id.name_label);
        info_label = (TextView) hasViews.findViewById(R.id.info_label);
        vkontakte = (ImageView) hasViews.findViewById(R.id.vkontakte);
        // Each listener passes the tapped view to the parent's handler, which reads the tag at tap
        // time. Rebinding therefore changes what a tap sends without setting new listeners.
        if (phone != null) {
            phone.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    phoneClicked(view);
                }
            });
        }
        if (foursquare != null) {
            foursquare.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    foursquareClicked(view);
                }
            });
        }
        if (twitter != null) {
            twitter.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    twitterClicked(view);
                }
            });
        }
        if (skype != null) {
            skype.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    skypeClicked(view);
                }
            });
        }
        if (link != null) {
            link.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    linkClicked(view);
                }
            });
        }
        if (linkedin != null) {
            linkedin.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    linkedinClicked(view);
                }
            });
        }
        if (facebook != null) {
            facebook.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    facebookClicked(view);
                }
            });
        }
        if (address != null) {
            address.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    addressClicked(view);
                }
            });
        }
        if (email != null) {
            email.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    emailClicked(view);
                }
            });
        }
        if (vkontakte != null) {
            vkontakte.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    vkontakteClicked(view);
                }
            });
        }
        // Runs last, after every view field and click listener is in place.
        init();
    }

}

/*
 * Shows the card detail screen by extending ViewCardDetailFragment: it sets the base class's
 * services, fills its view fields and routes clicks on the layout's views to base-class handlers.
 * The creation order matters. onCreate puts this instance's notifier in place, and init_ registers
 * the fragment with it and sets the services before the base onCreate runs. onCreateView supplies
 * the root view, and onViewCreated fires the notifier so that onViewChanged binds the views and
 * then calls initViews. delete runs the base deletion on a background executor, while afterDelete
 * posts the base follow-up to the main thread, and builder() creates instances that carry
 * arguments.
 */
package com.up5.ui.fragments.detail;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.up5.data.db.entity.Card;
import com.up5.ui.widgets.HintTextView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Adds view binding, click wiring and thread switching on top of the base fragment, without
 * changing the base class's own logic.
 */
public final class ViewCardDetailFragment_ extends ViewCardDetailFragment implements HasViews, OnViewChangedListener {

    /**
     * Belongs to this instance. It collects the listeners registered during onCreate and is fired
     * once per onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Holds the root view returned by onCreateView. It is null before that call and after
     * onDestroyView, and findViewById depends on it.
     */
    private View contentView_;
    /**
     * Bound to the main looper, so work posted here runs on the UI thread whichever thread calls
     * afterDelete.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier the current one, so the registerOnViewChangedListener
        // call in init_ adds to it. The notifier returned here is put back once super.onCreate has
        // finished.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so the three services and initInject are ready when
        // the base onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Searches only inside the content view, so it returns null before onCreateView and after
        // onDestroyView rather than throwing.
        return ((contentView_) == null) ? null : (contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class may build its own view. The fragment_view_card_detail layout is inflated
        // only when the base returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if ((contentView_) == null) {
            // attachToRoot is false because the fragment framework adds the returned view to the
            // container itself.
            contentView_ = inflater.inflate(com.up5.R.layout.fragment_view_card_detail, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the base teardown, so later lookups through findViewById return null and
        // the fragment stops pointing at the destroyed view hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    /**
     * Order matters. The listener is registered first, then the three services are fetched using
     * the hosting activity, and initInject runs last, so it can rely on those fields being set.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        persistenceFacade = com.up5.data.PersistenceFacade_.getInstance_(getActivity());
        commandHelper = com.up5.data.db.CommandHelper_.getInstance_(getActivity());
        remoteFacade = com.up5.data.RemoteFacade_.getInstance_(getActivity());
        initInject();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base onViewCreated. The notifier calls onViewChanged on this fragment,
        // passing the fragment itself as HasViews, so every lookup goes through findViewById
        // above.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Each call returns a new builder. Arguments collected on it are attached to the fragment that
     * build() creates.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field comes from the layout by id. A missing id leaves the field null, and a view
        // of a different class throws ClassCastException at the cast.
        editSkype = ((HintTextView) hasViews.findViewById(com.up5.R.id.editSkype));
        editAddress = ((HintTextView) hasViews.findViewById(com.up5.R.id.editAddress));
        editName = ((HintTextView) hasViews.findViewById(com.up5.R.id.editName));
        btnPhoto = ((ImageButton) hasViews.findViewById(com.up5.R.id.btnPhoto));
        editLinkedin = ((HintTextView) hasViews.findViewById(com.up5.R.id.editLinkedin));
        cardLink = ((TextView) hasViews.findViewById(com.up5.R.id.cardLink));
        photo = ((ImageView) hasViews.findViewById(com.up5.R.id.photo));
        editFacebook = ((HintTextView) hasViews.findViewById(com.up5.R.id.editFacebook));
        editEmail = ((HintTextView) hasViews.findViewById(com.up5.R.id.editEmail));
        editLink = ((HintTextView) hasViews.findViewById(com.up5.R.id.editLink));
        editFoursquare = ((HintTextView) hasViews.findViewById(com.up5.R.id.editFoursquare));
        info_label = ((TextView) hasViews.findViewById(com.up5.R.id.info_label));
        editTwitter = ((HintTextView) hasViews.findViewById(com.up5.R.id.editTwitter));
        userpic = ((ImageView) hasViews.findViewById(com.up5.R.id.userpic));
        editPhone = ((HintTextView) hasViews.findViewById(com.up5.R.id.editPhone));
        editVkontakte = ((HintTextView) hasViews.findViewById(com.up5.R.id.editVkontakte));
        cardPreview = ((RelativeLayout) hasViews.findViewById(com.up5.R.id.cardPreview));
        editInfo = ((HintTextView) hasViews.findViewById(com.up5.R.id.editInfo));
        btnUserpic = ((ImageButton) hasViews.findViewById(com.up5.R.id.btnUserpic));
        name_label = ((TextView) hasViews.findViewById(com.up5.R.id.name_label));
        // Get the R.id.foursquare and add a click listener if exists
        View foursquare = hasViews.findViewById(com.up5.R.id.foursquare);
        if (foursquare != null) {
            foursquare.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewCardDetailFragment_.this.foursquareClicked(view);
                }
            }
            );
        }
        // Get the R.id.phone and add a click listener if exists
        View phone = hasViews.findViewById(com.up5.R.id.phone);
        if (phone != null) {
            phone.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewCardDetailFragment_.this.phoneClicked(view);
                }
            }
            );
        }
        // Add a click listener to R.id.editPhone if exists
        if (editPhone != null) {
            // The listener goes on the HintTextView container, not on its inner EditText, so
            // clicks on the container itself reach editPhoneClicked.
            editPhone.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewCardDetailFragment_.this.editPhoneClicked(view);
                }
            }
            );
        }
        // Get the R.id.linkedin and add a click listener if exists
        View linkedin = hasViews.findViewById(com.up5.R.id.linkedin);
        if (linkedin != null) {
            linkedin.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewCardDetailFragment_.this.linkedinClicked(view);
                }
            }
            );
        }
        // Add a click listener to R.id.editAddress if exists
        if (editAddress != null) {
            editAddress.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewCardDetailFragment_.this.editAddressClicked(view);
                }
            }
            );
        }
        // Add a click listener to R.id.editVkontakte if exists
        if (editVkontakte != null) {
            editVkontakte.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewCardDetailFragment_.this.editVkontakteClicked(view);
                }
            }
            );
        }
        // Get the R.id.twitter and add a click listener if exists
        View twitter = hasViews.findViewById(com.up5.R.id.twitter);
        if (twitter != null) {
            twitter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewCardDetailFragment_.this.twitterClicked(view);
                }
            }
            );
        }
        // Add a click listener to R.id.editTwitter if exists
        if (editTwitter != null) {
            editTwitter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewCardDetailFragment_.this.editTwitterClicked(view);
                }
            }
            );
        }
        // Add a click listener to R.id.editSkype if exists
        if (editSkype != null) {
            editSkype.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewCardDetailFragment_.this.editSkypeClicked(view);
                }
            }
            );
        }
        // Get the R.id.vkontakte and add a click listener if exists
        View vkontakte = hasViews.findViewById(com.up5.R.id.vkontakte);
        if (vkontakte != null) {
            vkontakte.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewCardDetailFragment_.this.vkontakteClicked(view);
                }
            }
            );
        }
        // Get the R.id.address and add a click listener if exists
        View address = hasViews.findViewById(com.up5.R.id.address);
        if (address != null) {
            address.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewCardDetailFragment_.this.addressClicked(view);
                }
            }
            );
        }
        // Get the R.id.facebook and add a click listener if exists
        View facebook = hasViews.findViewById(com.up5.R.id.facebook);
        if (facebook != null) {
            facebook.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewCardDetailFragment_.this.facebookClicked(view);
                }
            }
            );
        }
        // Get the R.id.skype and add a click listener if exists
        View skype = hasViews.findViewById(com.up5.R.id.skype);
        if (skype != null) {
            skype.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewCardDetailFragment_.this.skypeClicked(view);
                }
            }
            );
        }
        // Get the R.id.link and add a click listener if exists
        View link = hasViews.findViewById(com.up5.R.id.link);
        if (link != null) {
            link.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewCardDetailFragment_.this.linkClicked(view);
                }
            }
            );
        }
        // Add a click listener to R.id.editFoursquare if exists
        if (editFoursquare != null) {
            editFoursquare.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewCardDetailFragment_.this.editFoursquareClicked(view);
                }
            }
            );
        }
        // Add a click listener to R.id.editLinkedin if exists
        if (editLinkedin != null) {
            editLinkedin.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewCardDetailFragment_.this.editLinkedinClicked(view);
                }
            }
            );
        }
        // Add a click listener to R.id.editEmail if exists
        if (editEmail != null) {
            editEmail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewCardDetailFragment_.this.editEmailClicked(view);
                }
            }
            );
        }
        // Add a click listener to R.id.editLink if exists
        if (editLink != null) {
            editLink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewCardDetailFragment_.this.editLinkClicked(view);
                }
            }
            );
        }
        // Get the R.id.email and add a click listener if exists
        View email = hasViews.findViewById(com.up5.R.id.email);
        if (email != null) {
            email.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewCardDetailFragment_.this.emailClicked(view);
                }
            }
            );
        }
        // Add a click listener to R.id.editFacebook if exists
        if (editFacebook != null) {
            editFacebook.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewCardDetailFragment_.this.editFacebookClicked(view);
                }
            }
            );
        }
        // Get the R.id.btnDelete and add a click listener if exists
        View btnDelete = hasViews.findViewById(com.up5.R.id.btnDelete);
        if (btnDelete != null) {
            // Unlike the per-field handlers, the delete, QR, share and card-link handlers are
            // called without the clicked view.
            btnDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewCardDetailFragment_.this.btnDelete();
                }
            }
            );
        }
        // Get the R.id.btnShowQR and add a click listener if exists
        View btnShowQR = hasViews.findViewById(com.up5.R.id.btnShowQR);
        if (btnShowQR != null) {
            btnShowQR.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewCardDetailFragment_.this.btnShowQR();
                }
            }
            );
        }
        // Get the R.id.btnShare and add a click listener if exists
        View btnShare = hasViews.findViewById(com.up5.R.id.btnShare);
        if (btnShare != null) {
            btnShare.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewCardDetailFragment_.this.btnShareClicked();
                }
            }
            );
        }
        // Add a click listener to R.id.cardLink if exists
        if (cardLink != null) {
            cardLink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ViewCardDetailFragment_.this.cardLinkClicked();
                }
            }
            );
        }
        // Called last, after every field and click listener is set, so initViews can use any of
        // them. Views missing from the layout are still null at this point.
        initViews();
    }

    @Override
    public void afterDelete() {
        // Returns at once. The base afterDelete runs later on the main thread, and calling it
        // through the qualified super avoids re-entering this override.
        handler_.post(new Runnable() {
                          @Override
                          public void run() {
                              ViewCardDetailFragment_.super.afterDelete();
                          }
                      }
        );
    }

    @Override
    public void delete(final Card card) {
        // The base delete runs off the calling thread, so this method returns before the deletion
        // is done.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
                                       @Override
                                       public void execute() {
                                           try {
                                               // Calling through the qualified super reaches the
                                               // base implementation; calling delete here would
                                               // queue the task again forever.
                                               ViewCardDetailFragment_.super.delete(card);
                                           } catch (Throwable e) {
                                               // Anything the base delete throws is passed to the
                                               // process-wide default uncaught exception handler,
                                               // with the executor thread as the source.
                                               Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                                           }
                                       }
                                   }
        );
    }

    /**
     * Builds this subclass but is typed to return the base fragment class, so callers depend only
     * on ViewCardDetailFragment.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<ViewCardDetailFragment_.FragmentBuilder_, ViewCardDetailFragment> {

        @Override
        public ViewCardDetailFragment build() {
            ViewCardDetailFragment_ fragment_ = new ViewCardDetailFragment_();
            // args is the Bundle collected by the FragmentBuilder base class. Setting it before
            // the fragment is returned makes it visible from onCreate onward.
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}

/*
 * Subclass of CardDetailFragment that supplies its collaborators, binds its view fields and click
 * handlers, and moves two of its methods onto other threads. In onCreate it temporarily installs
 * its own OnViewChangedNotifier, registers itself on it and fetches the remote, command and
 * persistence singletons before the superclass's onCreate runs. The root view returned by
 * onCreateView is held in contentView_ until onDestroyView. In onViewCreated the notifier calls
 * onViewChanged, which looks up each view by id, attaches listeners and then calls initViews.
 * delete runs on the BackgroundExecutor, while afterDelete is posted to the main thread through
 * handler_.
 */
package com.up5.ui.fragments.detail;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.up5.R;
import com.up5.data.PersistenceFacade_;
import com.up5.data.RemoteFacade_;
import com.up5.data.db.CommandHelper_;
import com.up5.data.db.entity.Card;
import com.up5.ui.widgets.HintTextView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * builder() returns a FragmentBuilder_ whose build() creates this subclass rather than a plain
 * CardDetailFragment, so the setup done in these overrides takes place.
 */
public final class CardDetailFragment_
        extends CardDetailFragment
        implements HasViews, OnViewChangedListener
{

    /**
     * Null before onCreateView and again after onDestroyView; during those periods findViewById
     * returns null instead of throwing.
     */
    private View contentView_;
    /**
     * Collects the listeners registered while it is the current notifier (here only this fragment,
     * via init_). It fires once per view creation, from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Bound to the main looper, so Runnables posted through it run on the UI thread whichever
     * thread posts them.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier current so that the registration in init_ lands on it.
        // The previous notifier is restored afterwards, which leaves later registrations elsewhere
        // unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the injected fields are already set when the superclass's
        // onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Lookups go through the stored root instead of the fragment's own view, and that is also
        // the path onViewChanged uses.
        return (contentView_ == null)?null:contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates the layout; keeping the result lets findViewById resolve ids
        // once onViewCreated fires.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the superclass tears down, so any lookup after this point returns null.
        // The view fields bound in onViewChanged are left as they are.
        contentView_ = null;
        super.onDestroyView();
    }

    /**
     * Relies on getActivity() being attached, which it is during onCreate. Each facade or helper
     * is obtained through getInstance_ with the activity as context.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        remoteFacade = RemoteFacade_.getInstance_(getActivity());
        commandHelper = CommandHelper_.getInstance_(getActivity());
        persistenceFacade = PersistenceFacade_.getInstance_(getActivity());
        // Called after the three fields are assigned, so it can use remoteFacade, commandHelper
        // and persistenceFacade.
        initInject();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired only after the superclass has handled the new view, because onViewChanged needs
        // contentView_ to be set for its findViewById calls.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast assumes the view with that id has the stated type; a different type throws
        // ClassCastException. An id missing from the layout leaves its field null.
        cardPreview = ((RelativeLayout) hasViews.findViewById(R.id.cardPreview));
        cardLink = ((TextView) hasViews.findViewById(R.id.cardLink));
        editLinkedin = ((HintTextView) hasViews.findViewById(R.id.editLinkedin));
        editEmail = ((HintTextView) hasViews.findViewById(R.id.editEmail));
        editAddress = ((HintTextView) hasViews.findViewById(R.id.editAddress));
        editVkontakte = ((HintTextView) hasViews.findViewById(R.id.editVkontakte));
        editPhone = ((HintTextView) hasViews.findViewById(R.id.editPhone));
        editFacebook = ((HintTextView) hasViews.findViewById(R.id.editFacebook));
        btnPhoto = ((ImageButton) hasViews.findViewById(R.id.btnPhoto));
        editLink = ((HintTextView) hasViews.findViewById(R.id.editLink));
        userpic = ((ImageView) hasViews.findViewById(R.id.userpic));
        editTwitter = ((HintTextView) hasViews.findViewById(R.id.editTwitter));
        info_label = ((TextView) hasViews.findViewById(R.id.info_label));
        name_label = ((TextView) hasViews.findViewById(R.id.name_label));
        editName = ((HintTextView) hasViews.findViewById(R.id.editName));
        btnUserpic = ((ImageButton) hasViews.findViewById(R.id.btnUserpic));
        editFoursquare = ((HintTextView) hasViews.findViewById(R.id.editFoursquare));
        editInfo = ((HintTextView) hasViews.findViewById(R.id.editInfo));
        editSkype = ((HintTextView) hasViews.findViewById(R.id.editSkype));
        photo = ((ImageView) hasViews.findViewById(R.id.photo));
        {
            // The row views (address, twitter, email and so on) are looked up only to attach a
            // click handler and are not stored in fields. The null check means a layout without
            // one of these ids simply gets no handler for it.
            View view = hasViews.findViewById(R.id.address);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CardDetailFragment_.this.addressClicked(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.twitter);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CardDetailFragment_.this.twitterClicked(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.email);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CardDetailFragment_.this.emailClicked(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.link);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CardDetailFragment_.this.linkClicked(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.phone);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CardDetailFragment_.this.phoneClicked(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.facebook);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CardDetailFragment_.this.facebookClicked(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.linkedin);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CardDetailFragment_.this.linkedinClicked(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.foursquare);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CardDetailFragment_.this.foursquareClicked(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.skype);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CardDetailFragment_.this.skypeClicked(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.vkontakte);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CardDetailFragment_.this.vkontakteClicked(view);
                    }

                }
                );
            }
        }
        // The edit fields bound above each get their own edit…Clicked handler, separate from the
        // row handlers. The null checks skip any field whose id was not found.
        if (editSkype != null) {
            editSkype.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    CardDetailFragment_.this.editSkypeClicked(view);
                }

            }
            );
        }
        if (editPhone != null) {
            editPhone.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    CardDetailFragment_.this.editPhoneClicked(view);
                }

            }
            );
        }
        if (editFoursquare != null) {
            editFoursquare.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    CardDetailFragment_.this.editFoursquareClicked(view);
                }

            }
            );
        }
        if (editVkontakte != null) {
            editVkontakte.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    CardDetailFragment_.this.editVkontakteClicked(view);
                }

            }
            );
        }
        if (editAddress != null) {
            editAddress.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    CardDetailFragment_.this.editAddressClicked(view);
                }

            }
            );
        }
        if (editEmail != null) {
            editEmail.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    CardDetailFragment_.this.editEmailClicked(view);
                }

            }
            );
        }
        if (editLink != null) {
            editLink.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    CardDetailFragment_.this.editLinkClicked(view);
                }

            }
            );
        }
        if (editFacebook != null) {
            editFacebook.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    CardDetailFragment_.this.editFacebookClicked(view);
                }

            }
            );
        }
        if (editLinkedin != null) {
            editLinkedin.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    CardDetailFragment_.this.editLinkedinClicked(view);
                }

            }
            );
        }
        if (editTwitter != null) {
            editTwitter.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    CardDetailFragment_.this.editTwitterClicked(view);
                }

            }
            );
        }
        // Runs last, after every field and listener is in place, so initViews sees the bound views
        // (or null for absent ids).
        initViews();
    }

    @Override
    public void afterDelete() {
        // Returns at once; the superclass's afterDelete runs later on the main thread, which lets
        // this method be called from any thread.
        handler_.post(new Runnable() {


            public void run() {
                // The qualified super is needed because this code sits inside an anonymous
                // Runnable, where a plain super would refer to Runnable's superclass.
                CardDetailFragment_
                        .super
                        .afterDelete();
            }

        }
        );
    }

    @Override
    public void delete(final Card card) {
        // Queues the superclass's delete as a background task with zero delay; the caller returns
        // before the card is deleted.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    CardDetailFragment_
                            .super
                            .delete(card);
                } catch (Throwable e) {
                    // Any Throwable, errors included, goes to the default uncaught-exception
                    // handler along with the worker thread, instead of propagating out of execute.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, CardDetailFragment>
    {


        @Override
        public CardDetailFragment build() {
            // The builder's accumulated args become the fragment's arguments. This must happen
            // before the fragment is attached, since arguments can't be set on a fragment whose
            // state is already saved.
            CardDetailFragment_ fragment_ = new CardDetailFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}

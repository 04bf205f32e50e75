/*
 * Binds a card-editing fragment to its layout and to shared data services, then routes every click
 * and the delete flow to the base fragment's handlers. During onCreate it makes its own notifier
 * current, so init_ registers this instance as the view-change listener and injects the command,
 * remote and persistence singletons. Once the view exists, onViewCreated fires that notifier, and
 * onViewChanged looks up each widget, attaches click listeners and finally calls initViews.
 * Deletion runs on a background executor, while afterDelete is posted back to the main thread; the
 * image file survives recreation through the saved-state bundle.
 */
package com.up5.ui.fragments.detail;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

import java.io.File;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EditCardDetailFragment_
    extends EditCardDetailFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private Handler handler_ = new Handler(Looper.getMainLooper());
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_ and super.onCreate, so listener
        // registration lands on this instance's notifier; restoring the previous one keeps any
        // enclosing component's registration intact.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so services and restored state are already set when
        // the base class's onCreate uses them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView, or after onDestroyView clears the reference, any lookup yields null
        // rather than searching a detached view.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class may supply its own view; the layout is inflated only when it returns
        // null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Passing false for attachToRoot leaves attaching the view to the container to the
            // fragment machinery.
            contentView_ = inflater.inflate(R.layout.fragment_edit_card_detail, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Dropping the reference before the base teardown makes later findViewById calls return
        // null instead of reaching into a destroyed hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        // Restoring first means imageFile already holds the saved value before initInject runs.
        restoreSavedInstanceState_(savedInstanceState);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The singletons are fetched with getActivity, so this relies on onCreate being called
        // while the fragment is attached.
        commandHelper = CommandHelper_.getInstance_(getActivity());
        remoteFacade = RemoteFacade_.getInstance_(getActivity());
        persistenceFacade = PersistenceFacade_.getInstance_(getActivity());
        initInject();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // The "imageFile" key must match the one read in restoreSavedInstanceState_; a null file
        // is stored and restored as null.
        bundle_.putSerializable("imageFile", imageFile);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A null bundle means a fresh creation, so imageFile keeps its default value.
        if (savedInstanceState == null) {
            return ;
        }
        // If the bundle lacks the key, getSerializable returns null and imageFile is reset to
        // null.
        imageFile = ((File) savedInstanceState.getSerializable("imageFile"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Firing the notifier after the base onViewCreated triggers onViewChanged, which binds the
        // fields below against the now-available view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id leaves its field null; for that reason each listener below is attached only
        // after a null check.
        editFacebook = ((HintTextView) hasViews.findViewById(R.id.editFacebook));
        userpic = ((ImageView) hasViews.findViewById(R.id.userpic));
        editPhone = ((HintTextView) hasViews.findViewById(R.id.editPhone));
        editLink = ((HintTextView) hasViews.findViewById(R.id.editLink));
        editLinkedin = ((HintTextView) hasViews.findViewById(R.id.editLinkedin));
        editName = ((HintTextView) hasViews.findViewById(R.id.editName));
        photo = ((ImageView) hasViews.findViewById(R.id.photo));
        editTwitter = ((HintTextView) hasViews.findViewById(R.id.editTwitter));
        editInfo = ((HintTextView) hasViews.findViewById(R.id.editInfo));
        editVkontakte = ((HintTextView) hasViews.findViewById(R.id.editVkontakte));
        editSkype = ((HintTextView) hasViews.findViewById(R.id.editSkype));
        info_label = ((TextView) hasViews.findViewById(R.id.info_label));
        editEmail = ((HintTextView) hasViews.findViewById(R.id.editEmail));
        editFoursquare = ((HintTextView) hasViews.findViewById(R.id.editFoursquare));
        cardPreview = ((RelativeLayout) hasViews.findViewById(R.id.cardPreview));
        btnUserpic = ((ImageButton) hasViews.findViewById(R.id.btnUserpic));
        name_label = ((TextView) hasViews.findViewById(R.id.name_label));
        editAddress = ((HintTextView) hasViews.findViewById(R.id.editAddress));
        cardLink = ((TextView) hasViews.findViewById(R.id.cardLink));
        btnPhoto = ((ImageButton) hasViews.findViewById(R.id.btnPhoto));
        addContactEntry = ((Button) hasViews.findViewById(R.id.add_contact_entry));
        {
            // Some clickable views, such as this one, are looked up only to attach a listener and
            // are not kept in a field.
            View view = hasViews.findViewById(R.id.address);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        addressClicked(view);
                    }

                });
            }
        }
        if (editFacebook!= null) {
            editFacebook.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    editFacebookClicked(view);
                }

            });
        }
        {
            View view = hasViews.findViewById(R.id.twitter);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        twitterClicked(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.foursquare);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        foursquareClicked(view);
                    }

                });
            }
        }
        if (editFoursquare!= null) {
            editFoursquare.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    editFoursquareClicked(view);
                }

            });
        }
        if (editLink!= null) {
            editLink.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    editLinkClicked(view);
                }

            });
        }
        {
            View view = hasViews.findViewById(R.id.facebook);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        facebookClicked(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.phone);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        phoneClicked(view);
                    }

                });
            }
        }
        if (editVkontakte!= null) {
            editVkontakte.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    editVkontakteClicked(view);
                }

            });
        }
        {
            View view = hasViews.findViewById(R.id.email);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        emailClicked(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.vkontakte);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        vkontakteClicked(view);
                    }

                });
            }
        }
        if (editAddress!= null) {
            editAddress.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    editAddressClicked(view);
                }

            });
        }
        if (editPhone!= null) {
            editPhone.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    editPhoneClicked(view);
                }

            });
        }
        if (editLinkedin!= null) {
            editLinkedin.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    editLinkedinClicked(view);
                }

            });
        }
        if (editEmail!= null) {
            editEmail.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    editEmailClicked(view);
                }

            });
        }
        if (editTwitter!= null) {
            editTwitter.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    editTwitterClicked(view);
                }

            });
        }
        {
            View view = hasViews.findViewById(R.id.skype);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        skypeClicked(view);
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.link);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        linkClicked(view);
                    }

                });
            }
        }
        if (editSkype!= null) {
            editSkype.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    editSkypeClicked(view);
                }

            });
        }
        {
            View view = hasViews.findViewById(R.id.linkedin);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        linkedinClicked(view);
                    }

                });
            }
        }
        if (btnPhoto!= null) {
            btnPhoto.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    btnPhotoClicked();
                }

            });
        }
        if (cardLink!= null) {
            cardLink.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    cardLinkClicked();
                }

            });
        }
        if (addContactEntry!= null) {
            addContactEntry.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    addContactEntryClicked(view);
                }

            });
        }
        if (btnUserpic!= null) {
            btnUserpic.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    btnUserpicClicked();
                }

            });
        }
        // initViews runs last, when every field and listener is already set, so it can safely
        // touch any bound widget.
        initViews();
    }

    @Override
    public void afterDelete() {
        // delete finishes on a background thread, so the base afterDelete is posted to the main
        // looper, where UI updates are allowed.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                EditCardDetailFragment_.super.afterDelete();
            }

        });
    }

    @Override
    public void delete(final Card card) {
        // The empty id, zero delay and empty serial string queue the task with no identity or
        // serialization, so overlapping deletes are not grouped.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    EditCardDetailFragment_.super.delete(card);
                } catch (Throwable e) {
                    // Failures are forwarded to the default uncaught-exception handler rather than
                    // swallowed, so they surface as if thrown on that thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, EditCardDetailFragment>
    {


        @Override
        public EditCardDetailFragment build() {
            // The instance is this subclass, so the injection and binding above apply; args holds
            // whatever the builder collected before build.
            EditCardDetailFragment_ fragment_ = new EditCardDetailFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

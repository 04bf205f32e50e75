/*
 * Wires CardsListActivity to its beans and views and sends its uid processing off the main thread.
 * onCreate first injects the four facade and helper instances. It then sets the layout, which
 * fires the notifier, so onViewChanged binds eight views, attaches three click handlers and calls
 * initViews. processUid is routed to a BackgroundExecutor task that runs the parent's version. The
 * static intent methods return a builder aimed at this class. The only state kept here is
 * onViewChangedNotifier_, and it must be current while init_ registers this activity, or
 * onViewChanged would never run.
 */
package com.up5.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.up5.R;
import com.up5.data.PersistenceFacade_;
import com.up5.data.RemoteFacade_;
import com.up5.data.SettingsFacade_;
import com.up5.data.db.CommandHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Injects the beans, binds the drawer views and their click handlers, and runs processUid off the
 * main thread for CardsListActivity. The manifest names this class, not the parent.
 */
public final class CardsListActivity_
    extends CardsListActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Its single listener is this activity. Each setContentView overload below fires it once the
     * parent has inflated the layout.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The beans are injected before the parent's onCreate, which may already queue a command
        // through commandHelper. The layout is set after it, so the drawer views are bound and
        // initViews has run before onPostCreate syncs the drawer toggle.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Registration goes to whichever notifier is current at this moment, so init_ must run
        // between the swap above and the restore below.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts the earlier notifier back, so listeners registered later elsewhere do not land on
        // this activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_cards_list);
    }

    /**
     * Fills the parent's injected fields. Each getInstance_ call takes this activity as its
     * context.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        persistenceFacade = PersistenceFacade_.getInstance_(this);
        remoteFacade = RemoteFacade_.getInstance_(this);
        settingsFacade = SettingsFacade_.getInstance_(this);
        commandHelper = CommandHelper_.getInstance_(this);
    }

    /**
     * Every overload calls the parent first, so findViewById in onViewChanged sees the new
     * hierarchy. A second call rebinds all the fields and runs initViews again.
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
     * The overload chosen decides which component startForResult later goes through: a plain
     * context, a framework fragment or a support fragment.
     */
    public static CardsListActivity_.IntentBuilder_ intent(Context context) {
        return new CardsListActivity_.IntentBuilder_(context);
    }

    public static CardsListActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new CardsListActivity_.IntentBuilder_(fragment);
    }

    public static CardsListActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new CardsListActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * A field whose id is missing from the layout becomes null. Only the three clickable views are
     * null-checked before a listener is attached; the other five are stored as found.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        myContactsCounter = ((TextView) hasViews.findViewById(R.id.myContactsCounter));
        drawer = ((LinearLayout) hasViews.findViewById(R.id.drawer));
        myCards = ((TextView) hasViews.findViewById(R.id.myCards));
        myCardsCounter = ((TextView) hasViews.findViewById(R.id.myCardsCounter));
        settings = ((TextView) hasViews.findViewById(R.id.settings));
        myContacts = ((TextView) hasViews.findViewById(R.id.myContacts));
        accountName = ((TextView) hasViews.findViewById(R.id.accountName));
        drawerLayout = ((DrawerLayout) hasViews.findViewById(R.id.drawerLayout));
        if (myCards!= null) {
            myCards.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    CardsListActivity_.this.myCardsClicked();
                }

            });
        }
        if (myContacts!= null) {
            myContacts.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    CardsListActivity_.this.myContactsClicked();
                }

            });
        }
        if (settings!= null) {
            settings.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    CardsListActivity_.this.settingsClicked();
                }

            });
        }
        // Runs last, when every drawer field above is bound.
        initViews();
    }

    /**
     * Returns at once on the calling thread, and the parent's processUid runs later on an executor
     * thread. Callers can't count on its work being done when this returns, and anything in it
     * that touches views has to get back to the main thread.
     */
    @Override
    public void processUid(final String uid) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    // The qualified super call reaches the parent's body, not this override, so
                    // the task does not queue itself again.
                    CardsListActivity_.super.processUid(uid);
                } catch (Throwable e) {
                    // A failure is handed to the default uncaught handler instead of being lost
                    // inside the executor task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Builds the intent for this class. Built from a fragment, startForResult goes through that
     * fragment, so the result comes back to its onActivityResult.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<CardsListActivity_.IntentBuilder_>
    {

        /**
         * At most one of these two is set, by the matching fragment constructor. Both stay null
         * when the builder was made from a plain Context.
         */
        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CardsListActivity_.class);
        }

        /**
         * The fragment's activity becomes the context, so the fragment must already be attached
         * when the builder is made.
         */
        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), CardsListActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), CardsListActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Checks run in a fixed order: support fragment, framework fragment, Activity context, any
         * other context. For example, a builder made with intent(getApplicationContext()) reaches
         * the last branch, which only calls startActivity, so requestCode is never delivered.
         */
        @Override
        public void startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // The framework fragment gets lastOptions only from API 16, where the
                    // three-argument overload exists. The support fragment branch above passes no
                    // options at all.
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

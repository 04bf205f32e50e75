/*
 * Subclass of SessionFragment that supplies the fragment_session layout, injects the remote and
 * persistence facades, binds the session pane views and wires every button and keypad key to its
 * handler in the base class. The lifecycle runs from onCreate, which registers this fragment and
 * sets the facades, through onCreateView, which uses the base view or inflates the layout, to
 * onViewCreated. There the notifier calls onViewChanged, which binds, wires and finally runs init.
 * startSession and addSession are queued on a BackgroundExecutor thread. postStartSession, the two
 * error switches, dismissDialog and showContacts are posted to the main looper, so base code on a
 * worker thread can call them directly.
 */
package com.up5.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.up5.R;
import com.up5.data.PersistenceFacade_;
import com.up5.data.RemoteFacade_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that inflates fragment_session, injects the facades, binds the pane views, wires every
 * button to its handler and moves the server calls off the UI thread and their results back onto
 * it. Create it through newInstance() or builder() so this subclass is the one instantiated.
 */
public final class SessionFragment_
        extends SessionFragment
        implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bound to the main looper at construction, so every UI method below runs on the UI thread
     * whichever thread calls it.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Our notifier is swapped in so the registration in init_ attaches to this fragment, and
        // the previous one is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the facades are ready when the base onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Null outside onCreateView..onDestroyView, which is why every lookup below is
        // null-checked.
        return (contentView_ == null)?null:contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the base wins; fragment_session is inflated only when the base
        // returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false: the fragment manager adds the returned view to the container.
            contentView_ = inflater.inflate(R.layout.fragment_session, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with the notifier made current in onCreate; this is what makes onViewCreated
        // reach onViewChanged below.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getActivity is non-null here because onCreate runs after the fragment is attached.
        remoteFacade = RemoteFacade_.getInstance_(getActivity());
        // Both facades are set before super.onCreate, so neither is null once the base lifecycle
        // methods start.
        persistenceFacade = PersistenceFacade_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which binds the views, wires the buttons and then calls init.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id leaves the field null; a view of another type throws ClassCastException.
        session1BtnStart = ((Button) hasViews.findViewById(R.id.session1BtnStart));
        session1BtnJoin = ((Button) hasViews.findViewById(R.id.session1BtnJoin));
        session2BtnStop = ((Button) hasViews.findViewById(R.id.session2BtnStop));
        // The error and PIN text views get no listener here; only the three session buttons and
        // the keypad keys are wired.
        session2Error = ((TextView) hasViews.findViewById(R.id.session2Error));
        session3Error = ((TextView) hasViews.findViewById(R.id.session3Error));
        session3PIN = ((TextView) hasViews.findViewById(R.id.session3PIN));
        // Each listener is attached only if its button was found, so a layout without that button
        // leaves the action unwired instead of failing.
        if (session1BtnStart != null) {
            session1BtnStart.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The clicked view is passed through unchanged, so the handler receives the
                    // actual button instance.
                    SessionFragment_.this.session1BtnStartClicked(view);
                }

            }
            );
        }
        if (session1BtnJoin != null) {
            session1BtnJoin.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    SessionFragment_.this.session1BtnJoinClicked(view);
                }

            }
            );
        }
        if (session2BtnStop != null) {
            session2BtnStop.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    SessionFragment_.this.session2BtnStopClicked(view);
                }

            }
            );
        }
        // Keypad buttons have no field; they are looked up only to attach the handler.
        {
            // Each block scopes its own view variable, so the keypad lookups don't clash; btn1
            // maps to btn1Clicked, and each following key to its own handler.
            View view = hasViews.findViewById(R.id.btn1);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SessionFragment_.this.btn1Clicked(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn2);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SessionFragment_.this.btn2Clicked(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn3);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SessionFragment_.this.btn3Clicked(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn4);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SessionFragment_.this.btn4Clicked(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn5);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SessionFragment_.this.btn5Clicked(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn6);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SessionFragment_.this.btn6Clicked(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn7);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SessionFragment_.this.btn7Clicked(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn8);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SessionFragment_.this.btn8Clicked(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn9);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SessionFragment_.this.btn9Clicked(view);
                    }

                }
                );
            }
        }
        {
            // btn0 comes after btn9 only in wiring order; the order has no effect because every
            // key gets a separate listener.
            View view = hasViews.findViewById(R.id.btn0);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SessionFragment_.this.btn0Clicked(view);
                    }

                }
                );
            }
        }
        {
            // btnBS and btnOk are wired exactly like the digits, each to its own handler, and are
            // skipped silently if absent.
            View view = hasViews.findViewById(R.id.btnBS);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SessionFragment_.this.btnBSClicked(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnOk);
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SessionFragment_.this.btnOkClicked(view);
                    }

                }
                );
            }
        }
        // Runs last so init sees every view bound and every handler in place.
        init();
    }

    @Override
    public void startSession(final String cardUid, final View view) {
        // The server call runs on a BackgroundExecutor thread; this call returns at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    // super is needed to reach the base body; calling startSession directly would
                    // land in this override and queue another task without end.
                    SessionFragment_.super.startSession(cardUid, view);
                } catch (Throwable e) {
                    // Handed to the default uncaught handler so a failure is not swallowed by the
                    // executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void addSession(final String cardUid, final View view) {
        // Same background pattern: the call returns at once, and a failure in the base addSession
        // reaches the default uncaught handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SessionFragment_.super.addSession(cardUid, view);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void postStartSession(final String sessionUid, final View view) {
        // Posted to the main looper, so the view updates run on the UI thread after the current
        // message, never inline.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                // sessionUid and view are captured as final copies, so the base receives the
                // values from call time when the message finally runs.
                SessionFragment_.super.postStartSession(sessionUid, view);
            }

        }
        );
    }

    @Override
    public void switchSession2Error(final boolean isError) {
        // Posting lets a worker thread toggle the error state, while the base still changes the
        // views on the UI thread; isError is captured at call time.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SessionFragment_.super.switchSession2Error(isError);
            }

        }
        );
    }

    @Override
    public void switchSession3Error(final boolean isError) {
        // Same posting as switchSession2Error, so calls from either thread run in the order they
        // were posted.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SessionFragment_.super.switchSession3Error(isError);
            }

        }
        );
    }

    @Override
    public void dismissDialog() {
        // Queued behind any view update already posted, such as a postStartSession, because one
        // looper handles messages in posting order.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SessionFragment_.super.dismissDialog();
            }

        }
        );
    }

    @Override
    public void showContacts() {
        // Posting lets the base call this from the worker thread once a session step finishes,
        // while the base body still runs on the UI thread.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SessionFragment_.super.showContacts();
            }

        }
        );
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, SessionFragment>
    {


        @Override
        public SessionFragment build() {
            // Returning this subclass under the base type is what gives callers the view binding,
            // injection and thread routing above.
            SessionFragment_ fragment_ = new SessionFragment_();
            // Arguments are attached before the fragment is returned, so they are in place before
            // it is added.
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}

/*
 * Subclass of SessionDialogFragment that injects the persistence and remote facades and splits the
 * session operations across threads. startSession, addSession and stopSession each queue the base
 * implementation on a BackgroundExecutor thread. postStartSession and dismissDialog are posted to
 * the main looper before the base body runs. The base methods can therefore do network work and
 * then call the UI methods straight from the worker thread. The dialog layout view is captured
 * with each call and passed to the base unchanged, and the view lifecycle handling matches the
 * other dialog subclasses.
 */
package com.up5.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.up5.data.PersistenceFacade_;
import com.up5.data.RemoteFacade_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that injects the facades and moves the session calls off the UI thread and their
 * results back onto it. It has no layout: the dialog builds its own view in onCreateDialog.
 * Create it through newInstance() or builder() so this subclass is the one instantiated.
 */
public final class SessionDialogFragment_
        extends SessionDialogFragment
        implements HasViews
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Created on the main looper, so every post below runs on the UI thread regardless of which
     * thread posts.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the facades are set before onCreateDialog uses them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        return (contentView_ == null)?null:contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No layout: the base returns null, and the dialog shows the view of onCreateDialog.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        // getActivity is non-null here because onCreate runs after the fragment is attached.
        persistenceFacade = PersistenceFacade_.getInstance_(getActivity());
        remoteFacade = RemoteFacade_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void startSession(final String cardUid, final View dialogLayout) {
        // The server call runs on a BackgroundExecutor thread; this call returns at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    // super is used so the call reaches the base body; a plain call would hit this
                    // override again and re-queue without end.
                    SessionDialogFragment_.super.startSession(cardUid, dialogLayout);
                } catch (Throwable e) {
                    // Handed to the default uncaught handler so a failure is not swallowed by the
                    // executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void addSession(final String cardUid, final View dialogLayout) {
        // Same pattern as startSession: the call returns before the base addSession runs, and any
        // failure goes to the default uncaught handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SessionDialogFragment_.super.addSession(cardUid, dialogLayout);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void stopSession(final String cardUid, final View dialogLayout) {
        // Same background pattern again, so a caller cannot tell from this call when the session
        // has actually stopped.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SessionDialogFragment_.super.stopSession(cardUid, dialogLayout);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void postStartSession(final String sessionUid, final View dialogLayout) {
        // Posted to the main looper, so the view updates run on the UI thread after the current
        // message, never inline.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SessionDialogFragment_.super.postStartSession(sessionUid, dialogLayout);
            }

        }
        );
    }

    @Override
    public void dismissDialog() {
        // Messages on one looper run in the order they were posted, so a dismissal posted after a
        // postStartSession runs after its view updates.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SessionDialogFragment_.super.dismissDialog();
            }

        }
        );
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, SessionDialogFragment>
    {


        @Override
        public SessionDialogFragment build() {
            SessionDialogFragment_ fragment_ = new SessionDialogFragment_();
            // Arguments are attached before the fragment is returned, so they are in place before
            // it is added.
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}

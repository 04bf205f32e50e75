/*
 * Generated subclass of LoginHintFragment that supplies its wiring. onCreate registers this
 * fragment on its own notifier and injects the remote facade. onCreateView falls back to inflating
 * fragment_login_hint. onViewCreated fires the notifier, and onViewChanged then binds the user
 * name, password and error views and routes the login and register buttons to the parent's click
 * handlers. The parent's login and register run on a background executor, while handleExit and
 * showError are posted to the main thread, so results cross back to the UI thread.
 */
package com.up5.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.up5.R;
import com.up5.data.RemoteFacade_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated form of LoginHintFragment: injects the remote facade, inflates fragment_login_hint,
 * binds the form's views and buttons and moves login/register off and handleExit/showError
 * onto the UI thread. Create it through newInstance() or builder().
 */
public final class LoginHintFragment_
    extends LoginHintFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Tied to the main looper; everything posted through it runs on the UI thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Our notifier is current while init_ registers this fragment, then the previous one is
        // put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated only when the parent supplied no view, and is not attached to the
        // container; the fragment manager does that.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_login_hint, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the parent's teardown, so later lookups return null.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        // Registers on the notifier that onCreate has just made current, so this fragment's own
        // notification in onViewCreated reaches onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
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
    public void onViewChanged(HasViews hasViews) {
        // A field stays null when its id is absent from the layout.
        userName = ((EditText) hasViews.findViewById(R.id.userName));
        password = ((EditText) hasViews.findViewById(R.id.password));
        loginError = ((TextView) hasViews.findViewById(R.id.loginError));
        {
            View view = hasViews.findViewById(R.id.loginButton);
            // Absent buttons are skipped, so binding does not fail.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        LoginHintFragment_.this.loginButtonClicked();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.registerButton);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        LoginHintFragment_.this.registerButtonClicked();
                    }

                });
            }
        }
    }

    @Override
    public void handleExit() {
        // Posted unconditionally, so even a UI-thread caller has the parent's handleExit run
        // later, on the next handler turn.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                LoginHintFragment_.super.handleExit();
            }

        });
    }

    @Override
    public void showError(final String message) {
        // The final message is captured and shown on the UI thread, so background code can report
        // errors through this method.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                LoginHintFragment_.super.showError(message);
            }

        });
    }

    @Override
    public void login(final String name, final String password) {
        // Queues the parent's login on an executor thread and returns at once, so login results
        // must come back through handleExit or showError.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    LoginHintFragment_.super.login(name, password);
                } catch (Throwable e) {
                    // Throwables reach the default uncaught-exception handler instead of dying
                    // quietly in the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void register(final String name, final String password) {
        // Same executor hand-off for the parent's register.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    LoginHintFragment_.super.register(name, password);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, LoginHintFragment>
    {


        @Override
        public LoginHintFragment build() {
            // The builder's arguments are set on the new instance before it is returned.
            LoginHintFragment_ fragment_ = new LoginHintFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}

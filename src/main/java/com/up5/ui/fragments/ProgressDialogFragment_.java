/*
 * Subclass of ProgressDialogFragment that fits it into the AndroidAnnotations notifier lifecycle
 * without changing its behaviour. onCreate swaps in this fragment's notifier around the base
 * onCreate. onCreateView stores the base view, which findViewById then searches, and onViewCreated
 * fires a notification that no listener receives. The nested builder produces this subclass with
 * the builder's arguments attached.
 */
package com.up5.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated form of ProgressDialogFragment. It has no layout of its own: the dialog
 * builds its content in onCreateDialog.
 * Create it through newInstance() or builder().
 */
public final class ProgressDialogFragment_
    extends ProgressDialogFragment
    implements HasViews
{

    /**
     * Nothing registers with this notifier, so the notification sent from onViewCreated has no
     * effect.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Our notifier is current while init_ runs, then the previous one is put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Outside the span from onCreateView to onDestroyView there is no view, so lookups give
        // null rather than failing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No layout: whatever the parent returns (null for a dialog) is the content view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The reference is cleared before the base tears down the view, so the fragment keeps no
        // stale hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        // Nothing is injected: the class has no @Bean, @Extra or @AfterInject members.
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ProgressDialogFragment>
    {


        @Override
        public ProgressDialogFragment build() {
            // Instantiating the subclass, not the base, is what makes the overrides above run; the
            // arguments are set before anyone can add the fragment.
            ProgressDialogFragment_ fragment_ = new ProgressDialogFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}

/*
 * Wraps SettingsFragment so the fragment lifecycle drives injection and setup. onCreate swaps in
 * this instance's view notifier, registers the fragment with it and sets settingsFacade, then runs
 * the base onCreate. onCreateView keeps the base view in contentView_, which findViewById
 * searches. onViewCreated fires the notifier, so onViewChanged calls init once the views exist.
 * onDestroyView clears contentView_, and FragmentBuilder_ builds instances carrying their
 * arguments.
 */
package com.up5.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.up5.data.SettingsFacade_;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of the framework PreferenceFragment that injects the settings facade before the base
 * onCreate and runs init once the preference list view exists. Create it through newInstance()
 * or builder() so this subclass is the one instantiated.
 */
public final class SettingsFragment_
        extends SettingsFragment
        implements HasViews, OnViewChangedListener
{

    /**
     * Root view from onCreateView; it is null before that call and after onDestroyView.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Our notifier is swapped in so the registration in init_ attaches to this fragment, and
        // the previous one is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so settingsFacade is set before the preferences are loaded.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restoring the prior notifier keeps registrations made elsewhere later from landing on
        // this fragment's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Searches only this fragment's own view tree, and returns null whenever no view is held.
     */
    @Override
    public View findViewById(int id) {
        return (contentView_ == null)?null:contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No layout of its own: PreferenceFragment supplies the view holding the preference list.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the base call so findViewById stops returning views from a destroyed
        // hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getActivity is non-null here because onCreate runs after the fragment is attached.
        settingsFacade = SettingsFacade_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which calls init after the view exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Returns a fresh builder on each call; arguments set on it reach the fragment in build.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The preferences were added in onCreate, so init finds them here.
        init();
    }

    /**
     * build always creates a SettingsFragment_, although the declared return type is the base
     * class.
     */
    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, SettingsFragment>
    {


        @Override
        public SettingsFragment build() {
            SettingsFragment_ fragment_ = new SettingsFragment_();
            // Arguments are attached before the fragment is returned, so they are in place before
            // it is added.
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}

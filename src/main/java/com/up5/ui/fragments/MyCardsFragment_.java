/*
 * Generated subclass of MyCardsFragment that supplies its wiring. onCreate registers this fragment
 * on its own notifier, and onCreateView inflates fragment_cards when the parent made no view.
 * onViewCreated fires the notifier, and onViewChanged binds the add-card views, the list and the
 * progress bar, attaches item click and long-click listeners to the list, and calls init last.
 * delete is overridden to run the parent's delete off the caller's thread.
 */
package com.up5.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.up5.R;
import com.up5.data.db.entity.Card;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that inflates fragment_cards, binds CardsListFragment's views and list listeners and
 * runs delete in the background. Create it through newInstance() or builder() so this subclass is
 * the one instantiated.
 */
public final class MyCardsFragment_
        extends MyCardsFragment
        implements HasViews, OnViewChangedListener
{

    /**
     * The view from onCreateView, and the only hierarchy findViewById searches.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Our notifier is swapped in so the registration in init_ attaches to this fragment, and
        // the previous one is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // The parent's onCreate runs after the registration, while this fragment's notifier is
        // still current.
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
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false: the fragment manager adds the returned view to the container.
            contentView_ = inflater.inflate(R.layout.fragment_cards, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the parent's teardown, so lookups made during or after it return null.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        // Runs while this fragment's notifier is current, so this fragment is the listener
        // notified from onViewCreated.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which binds the views, wires the list and then calls init.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id leaves the field null; a view of another type throws ClassCastException.
        addCardLayout = ((LinearLayout) hasViews.findViewById(R.id.addCardLayout));
        addCardPreview = ((FrameLayout) hasViews.findViewById(R.id.addCardPreview));
        list = ((ListView) hasViews.findViewById(R.id.list));
        progress = ((ProgressBar) hasViews.findViewById(R.id.progress));
        {
            // The list is looked up again as an AdapterView for the listeners. If the id is
            // missing, no listeners are attached, but init still runs.
            AdapterView<?> view = ((AdapterView<?> ) hasViews.findViewById(R.id.list));
            if (view!= null) {
                view.setOnItemClickListener(new OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Only the position is forwarded; the row view and item id are dropped.
                        MyCardsFragment_.this.listItemClicked(position);
                    }

                }
                );
            }
        }
        {
            // Second lookup of the same list, so both listeners end up on one view.
            AdapterView<?> view = ((AdapterView<?> ) hasViews.findViewById(R.id.list));
            if (view!= null) {
                view.setOnItemLongClickListener(new OnItemLongClickListener() {


                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        MyCardsFragment_.this.listItemLongClicked(position);
                        // The handler returns void, so the long click always counts as consumed.
                        return true;
                    }

                }
                );
            }
        }
        // Runs last so init sees every view bound.
        init();
    }

    @Override
    public void delete(final Card card) {
        // The base delete runs on a BackgroundExecutor thread; this call returns before the card
        // is deleted.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    // The card is captured as a final parameter, so the base delete receives the
                    // object the caller passed.
                    MyCardsFragment_.super.delete(card);
                } catch (Throwable e) {
                    // Handed to the default uncaught handler so a failure is not swallowed by the
                    // executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, MyCardsFragment>
    {


        @Override
        public MyCardsFragment build() {
            MyCardsFragment_ fragment_ = new MyCardsFragment_();
            // Arguments are attached before the fragment is returned, so they are in place before
            // it is added.
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}

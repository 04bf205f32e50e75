/*
 * Feeds an auto-complete field with nicknames from the remote service. The shared Filter does the
 * lookup in performFiltering, which calls findSuggestions on the filter's worker thread.
 * publishResults then replaces the adapter's contents on the UI thread with a single notification.
 */
package com.up5.ui.widgets;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.up5.data.RemoteFacade;
import com.up5.data.remote.NicknameResultStub;
import com.up5.data.remote.RemoteFacadeException;
import com.up5.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Nickname suggestions for NicknameTextView. The filter asks the card service off the UI thread:
 * the typed nickname is offered first when it is free, then the service's suggestions.
 */
public class NicknameAutoCompleteAdapter extends ArrayAdapter<String> {

    /**
     * Produced through the class overload, which takes the simple name and then applies the
     * 23-character cut.
     */
    private static final String TAG = LogUtils.makeLogTag(NicknameAutoCompleteAdapter.class);

    private final RemoteFacade remoteFacade;

    /**
     * One filter per adapter, returned by getFilter, so repeated typing reuses it.
     */
    private final Filter filter = new Filter() {

        /**
         * Runs on the filter's worker thread, so the remote call does not block the UI.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null constraint skips the remote call and yields an empty list with count 0.
            List<String> values = constraint != null
                    ? findSuggestions(constraint.toString())
                    : new ArrayList<String>();
            results.values = values;
            results.count = values.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Keeps clear and addAll from notifying one by one; a single notification follows
            // below.
            setNotifyOnChange(false);
            clear();
            if (results != null && results.values != null) {
                addAll((List<String>) results.values);
            }
            // An empty result is reported as invalidated rather than changed.
            if (getCount() > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    };

    public NicknameAutoCompleteAdapter(RemoteFacade remoteFacade, Context context) {
        // Starts with an empty list of its own; entries arrive only through publishResults.
        super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>());
        this.remoteFacade = remoteFacade;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Asks the service about the nickname. When the service fails, or gives no answer (logged
     * out), nothing is offered.
     */
    private List<String> findSuggestions(String nickname) {
        List<String> result = new ArrayList<String>();
        try {
            NicknameResultStub answer = remoteFacade.testNickname(nickname);
            if (answer != null) {
                if (answer.isFree()) {
                    result.add(nickname);
                }
                String[] suggestions = answer.getSuggestions();
                if (suggestions != null) {
                    for (String suggestion : suggestions) {
                        // Nulls, empty strings and entries already present are skipped. For
                        // example, a free "bob" with suggestions "bob", "bob1" and "" gives
                        // ["bob", "bob1"].
                        if (suggestion != null && !"".equals(suggestion) && !result.contains(suggestion)) {
                            result.add(suggestion);
                        }
                    }
                }
            }
        } catch (RemoteFacadeException e) {
            LogUtils.LOGE(TAG, e.getMessage(), e);
            // Any entries already gathered are dropped, so a failure always yields an empty list.
            result.clear();
        }
        return result;
    }
}

/*
 * Feeds ContactEntry values to a list, one list_item row with icon and title per entry. getView
 * inflates a row only when no convertView is given, then fills it from the entry at that position.
 */
package com.up5.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.up5.R;
import com.up5.ui.adapters.masterdata.ContactEntry;

/**
 * Contact kinds offered when a contact entry is added: one list_item row (icon and title) each.
 */
public class CardEntriesAdapter extends ArrayAdapter<ContactEntry> {

    private final LayoutInflater inflater;

    public CardEntriesAdapter(Context context, ContactEntry[] entries) {
        // A dialog rebuilt by the system has lost its entries (they are not in its arguments):
        // it then shows an empty list instead of failing.
        super(context, R.layout.list_item, entries != null ? entries : new ContactEntry[0]);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still shows its previous entry. Both the icon and the title are
        // overwritten below, so nothing of the old entry remains.
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item, parent, false);
        }
        ContactEntry entry = getItem(position);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView title = (TextView) view.findViewById(R.id.title);
        icon.setImageDrawable(entry.getIcon());
        title.setText(entry.getTitle());
        return view;
    }
}

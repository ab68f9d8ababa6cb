/*
 * Reacts to each edit of the search field. It shows the clear icon only while the text is
 * non-empty and requeries the events adapter with the new text. beforeTextChanged and
 * afterTextChanged do nothing.
 */
package com.jalmebex.sympla;

import android.text.Editable;
import android.text.TextWatcher;

import com.jalmebex.sympla.adapter.EventsAdapter;
import com.jalmebex.sympla.data.DatabaseManager;

public class SearchTextWatcher2 implements TextWatcher {

    final EventsActivity activity;

    public SearchTextWatcher2(EventsActivity eventsActivity) {
        this.activity = eventsActivity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s == null)
            return;

        activity.searchText.setCompoundDrawables(null, null, s.toString().equals("") ? null : activity.clearIcon, null);
        EventsAdapter adapter = (EventsAdapter) activity.eventsList.getAdapter();
        // The list may not have its adapter yet; in that case only the icon changes.
        if (adapter != null) {
            adapter.changeCursor(DatabaseManager.searchEvents(s.toString()));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}

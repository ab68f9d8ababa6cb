/*
 * Reacts to each edit of the search text: it updates the empty-list message, toggles the clear
 * icon, passes the text to the participants adapter as its filter and then refreshes the adapter.
 */
package com.jalmebex.sympla;

import android.text.Editable;
import android.text.TextWatcher;

import br.com.jalmebex.sympla.R;

import com.jalmebex.sympla.adapter.ParticipantsAdapter;
import com.jalmebex.sympla.logging.Logger;

public class SearchTextWatcher implements TextWatcher {
    
    final ParticipantsActivity activity;

    public SearchTextWatcher (ParticipantsActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void afterTextChanged(Editable e) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every view is null-checked, so edits that arrive before the list, label or search field
        // exist still run without failing.
        ParticipantsAdapter a = null;
        if (activity.participantsList != null) {
            a = (ParticipantsAdapter)activity.participantsList.getAdapter();
        }
        Logger.logMessage("onTextChanged()");
        if (s != null) {
            // Blank text, including spaces only, gets the plain empty-list message. The clear icon
            // test below does not trim, so "  " still shows the icon and is passed on as the
            // filter.
            if (!s.toString().trim().equals("")) {
                if (activity.emptyLabel != null) {
                    activity.emptyLabel.setText(R.string.emptyParticipantSearch);
                }
            } else {
                if (activity.emptyLabel != null) {
                    activity.emptyLabel.setText(R.string.empty_participants);
                }
            }
            if (activity.searchInput != null) {
                activity.searchInput
                        .setCompoundDrawables(null, null, s.toString().equals("") ?
                                null : activity.clearIcon, null);
            }
            if (a != null) {
                a.setFilterText(s.toString());
            }
        } else {
            if (activity.searchInput != null) {
                activity.searchInput.setCompoundDrawables(null, null, null, null);
            }
            if (a != null) {
                a.setFilterText(null);
            }
            if (activity.emptyLabel != null) {
                activity.emptyLabel.setText(R.string.empty_participants);
            }
        }
        if (a != null) {
            a.updateAdapter();
        }
    }
}

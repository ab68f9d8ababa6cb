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
        ParticipantsAdapter a = null;
        if (activity.participantsList != null) {
            a = (ParticipantsAdapter)activity.participantsList.getAdapter();
        }
        Logger.logMessage("onTextChanged()");
        if (s != null) {
            if (!s.toString().trim().equals("")) {
                if (activity.emptyView != null) {
                    activity.emptyView.setText(R.string.emptyParticipantSearch);
                }
            } else {
                if (activity.emptyView != null) {
                    activity.emptyView.setText(R.string.empty_participants);
                }
            }
            if (activity.searchField != null) {
                activity.searchField
                        .setCompoundDrawables(null, null, s.toString().equals("") ?
                                null : activity.clearSearchDrawable, null);
            }
            if (a != null) {
                a.setSearchText(s.toString());
            }
        } else {
            if (activity.searchField != null) {
                activity.searchField.setCompoundDrawables(null, null, null, null);
            }
            if (a != null) {
                a.setSearchText((CharSequence)null);
            }
            if (activity.emptyView != null) {
                activity.emptyView.setText(R.string.empty_participants);
            }
        }
        if (a != null) {
            a.refresh();
        }
    }
}

/*
 * Binds each cursor row to one checkbox labelled with the row's first column, checked when that
 * label is in the activity's pending filter set.
 */
package com.jalmebex.sympla;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import br.com.jalmebex.sympla.R;

class FilterCheckboxAdapter extends CursorAdapter {

    final ParticipantsActivity activity;

    FilterCheckboxAdapter(ParticipantsActivity activity, Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        this.activity = activity;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list attaches the returned row itself.
        return LayoutInflater.from(parent.getContext())
                .inflate(R.layout.individual_checkbox, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        CheckBox box = (CheckBox)view.findViewById(R.id.checkBox);
        box.setText(cursor.getString(0));
        box.setTextColor(Color.BLACK);
        boolean isChecked;
        synchronized (activity.lock) {
            isChecked = activity.savedFilters.contains(cursor.getString(0));
        }
        // On a recycled view the previous listener is still attached here and may fire. The new
        // label is already set and the state comes from savedFilters, so the listener only re-adds
        // or re-removes that same label.
        box.setChecked(isChecked);
        box.setOnCheckedChangeListener(new FilterCheckedChangeListener(this));
    }
}

/*
 * Binds event rows from a cursor to a two-line list item showing the event name and its start time
 * reformatted for display. newView inflates the layout and bindView fills it from the name and
 * start columns.
 */
package com.jalmebex.sympla.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import br.com.jalmebex.sympla.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class EventsAdapter extends CursorAdapter {

    private final LayoutInflater inflater;

    public EventsAdapter(final Context context, final Cursor cursor) {
        super(context, cursor);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(final View v, final Context context, final Cursor cursor) {
        TextView textView01 = (TextView) v.findViewById(R.id.txtList1);
        TextView textView02 = (TextView) v.findViewById(R.id.txtList2);

        // getColumnIndex returns -1 if the cursor has no start column, so the cursor must carry
        // both start and name.
        String startDate = cursor.getString(cursor.getColumnIndex("start"));

        // The stored start value must match yyyy-MM-dd kk:mm:ss, where kk is the hour from 1 to
        // 24; a matching value is shown as weekday, month, day, year and hour'h'minute.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        try {
            startDate = (String) DateFormat.format("E, MMM dd, yyyy kk'h'mm", sdf.parse(startDate));
        } catch (ParseException e) {
            /*
            Keep the raw value when it can't be parsed.
             */
        }

        textView01.setText(cursor.getString(cursor.getColumnIndex("name")));
        textView02.setText(startDate);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        // attachToRoot is false because the list view attaches the returned row itself.
        return inflater.inflate(R.layout.events_list, parent, false);
    }
}

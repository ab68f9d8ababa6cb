/*
 * Feeds participant rows from a cursor into list items and drives each row's select, check-in and
 * remove controls. newView inflates a row once, caches its views in a ViewHolder and attaches
 * check-in, remove and cancel listeners to it. bindView repoints those listeners at the
 * participant now bound to the row, then picks which controls show from selectedId, the row's
 * check-in flag and whether a progress bar is attached. updateAdapter requeries the database with
 * the search text and a copy of the shared filter set taken under the shared lock. It then swaps
 * the new cursor into both the adapter and the AlphabetIndexer that backs the fast-scroll
 * sections.
 */
package com.jalmebex.sympla.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import br.com.jalmebex.sympla.R;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.jalmebex.sympla.api.ParticipantsCallback;
import com.jalmebex.sympla.data.DatabaseManager;
import com.jalmebex.sympla.data.ParticipantDatabase;
import com.jalmebex.sympla.logging.Logger;

import java.util.HashSet;
import java.util.Set;

public class ParticipantsAdapter extends CursorAdapter implements SectionIndexer {

    private final LayoutInflater inflater;
    final ParticipantsCallback callback;

    /**
     * Maps first-name initials to list positions; it must be pointed at each new cursor, as
     * updateAdapter does, or its sections refer to a stale cursor.
     */
    AlphabetIndexer indexer;
    /**
     * Monitor shared with the constructor's caller; updateAdapter holds it only while copying the
     * filters.
     */
    private final Object lock;
    int eventId;
    /**
     * Held by reference from the caller and read only through the copy made in updateAdapter, so
     * it may change between queries.
     */
    private Set filters;
    /**
     * Search text; null or empty means the query uses the filters alone.
     */
    String filterText = null;

    /**
     * Both icons are decoded once in the constructor and reused for every row instead of being
     * decoded on each bind.
     */
    Bitmap uncheckedIcon;
    Bitmap checkedIcon;

    /**
     * The ID of the selected participant row, or -1 when nothing is selected.
     */
    int selectedId;

    public ParticipantsAdapter(final Context context, final Cursor cursor, final int eventId, final Set filters, final Object lock, final ParticipantsCallback callback) {
        super(context, cursor);
        this.eventId = eventId;
        this.filters = filters;
        this.lock = lock;
        this.callback = callback;
        inflater = LayoutInflater.from(context);
        // Sections are the 26 upper-case letters matched against the first-name column, so the
        // cursor must be non-null and have that column.
        indexer = new AlphabetIndexer(cursor, cursor.getColumnIndex(ParticipantDatabase.COLUMN_FIRST_NAME), "ABCDEFGHIJKLMNOPQRSTUVWXYZ");

        /*
        Nothing is selected at start.
         */
        selectedId = -1;
        this.checkedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_checked);
        this.uncheckedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_unchecked);
    }

    /**
     * Builds a spinning progress indicator tagged "progressBar"; bindView and both task classes
     * find or remove it by that tag, so the tag string must stay the same everywhere.
     */
    final CircularProgressView createProgressView(Context context, int colorId) {
        CircularProgressView progressView = new CircularProgressView(context);
        progressView.setTag("progressBar");
        // Makes the view draw itself through onDraw.
        progressView.setWillNotDraw(false);
        progressView.setColor(context.getResources().getColor(colorId));
        progressView.setIndeterminate(true);
        // The spinner is 38 dp square with a 4 dp stroke, both converted to pixels for the current
        // screen density.
        int size = dpToPx(context, 38);
        progressView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        progressView.setThickness(dpToPx(context, 4));

        progressView.startAnimation();

        return progressView;
    }

    private int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of always down: at
        // density 1.33, 4 dp is 5.32, plus 0.5 gives 5.82, cast to 5.
        return (int) (r.getDisplayMetrics().density * dp + 0.5);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {

        // attachToRoot is false because the list attaches the row itself.
        final View view = inflater.inflate(R.layout.participant_list_item, parent, false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.participantName = (TextView) view.findViewById(R.id.lblParticipantName);
        viewHolder.ticketName = (TextView) view.findViewById(R.id.lblTicketName);
        viewHolder.checkIcon = (ImageView) view.findViewById(R.id.imgCheck);
        viewHolder.checkInButton = (Button) view.findViewById(R.id.btnCheckIn);
        viewHolder.removeButton = (Button) view.findViewById(R.id.btnRemove);
        viewHolder.cancelButton = (ImageView) view.findViewById(R.id.btnCancel);

        /*
        This listener is used by the check-in button.
         */
        final CheckInClickListener checkInListener = new CheckInClickListener(this);
        viewHolder.checkInButton.setOnClickListener(checkInListener);
        // Storing the listener as the button's tag lets bindView fetch and retarget it on recycled
        // views without creating a new listener.
        viewHolder.checkInButton.setTag(checkInListener);

        /*
        This listener is used by the remove button.
         */
        final RemoveClickListener removeClickListener = new RemoveClickListener(this);
        viewHolder.removeButton.setOnClickListener(removeClickListener);
        viewHolder.removeButton.setTag(removeClickListener);

        /*
        This listener is used to cancel the action.
         */
        viewHolder.cancelButton.setOnClickListener(new ClearSelectionListener(this));

        // bindView casts this tag back to a ViewHolder, so every view returned here must carry
        // one.
        view.setTag(viewHolder);
        return view;
    }

    /**
     * Only stores the ID and does not refresh the list, so rows show the new selection only after
     * the caller triggers a redraw.
     */
    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // Read as an int and compared with selectedId; the click listeners widen it to long.
        int id = cursor.getInt(cursor.getColumnIndex(ParticipantDatabase.COLUMN_ID));
        String ticketNumber = cursor.getString(cursor.getColumnIndex(ParticipantDatabase.COLUMN_TICKET_NUMBER));
        int checkedIn = cursor.getInt(cursor.getColumnIndex(ParticipantDatabase.COLUMN_CHECK_IN));

        viewHolder.participantName.setText(cursor.getString(cursor.getColumnIndex(ParticipantDatabase.COLUMN_FIRST_NAME)) + " " + cursor.getString(cursor.getColumnIndex(ParticipantDatabase.COLUMN_LAST_NAME)));
        viewHolder.ticketName.setText(cursor.getString(cursor.getColumnIndex(ParticipantDatabase.COLUMN_TICKET_NAME)));

        /*
        Update the participant ID in the listeners. List item views are recycled, so the listeners are
        created and tagged only once in newView(); here they are pointed at the row currently bound
        to this view, so that each item acts on its own participant.
         */
        CheckInClickListener checkInClickListener = (CheckInClickListener) viewHolder.checkInButton.getTag();
        checkInClickListener.participantId = id;
        checkInClickListener.ticketNumber = ticketNumber;

        RemoveClickListener removeListener = (RemoveClickListener) viewHolder.removeButton.getTag();
        removeListener.participantId = id;

        // A selected row shows check-in when its flag is 0, otherwise remove, plus the cancel
        // button; an unselected row shows only the check icon. Rows with a progress bar attached
        // keep their current visibility, so a running task's spinner is not covered.
        if (selectedId == id) {
            if (checkedIn == 0) {
                /*
                Make check-in button visible only if the progress bar is not visible
                 */
                if (view.findViewWithTag("progressBar") == null) {
                    viewHolder.checkInButton.setVisibility(View.VISIBLE);
                    viewHolder.removeButton.setVisibility(View.GONE);
                }
            } else {
                /*
                Make remove button visible only if the progress bar is not visible
                 */
                if (view.findViewWithTag("progressBar") == null) {
                    viewHolder.checkInButton.setVisibility(View.GONE);
                    viewHolder.removeButton.setVisibility(View.VISIBLE);
                }
            }
            /*
            Now update the cancel button only if the progress bar is not visible
             */
            if (view.findViewWithTag("progressBar") == null) {
                viewHolder.checkIcon.setVisibility(View.GONE);
                viewHolder.cancelButton.setVisibility(View.VISIBLE);
            }
        } else {
            /*
            Update the check button. The 'checkIcon' will only show if progress bar isn't showing
             */
            if (view.findViewWithTag("progressBar") == null) {
                // Flag 0 means not checked in and shows the unchecked icon; any other value shows
                // the checked icon.
                viewHolder.checkIcon.setImageBitmap(checkedIn == 0 ? this.uncheckedIcon : this.checkedIcon);
                viewHolder.checkIcon.setVisibility(View.VISIBLE);
                viewHolder.checkInButton.setVisibility(View.GONE);
                viewHolder.removeButton.setVisibility(View.GONE);
                viewHolder.cancelButton.setVisibility(View.GONE);
            }
        }
    }

    public void setFilterText(CharSequence constraint) {
        // constraint must not be null or toString throws NullPointerException; an empty string
        // turns search off.
        filterText = constraint.toString();
    }

    /**
     * Runs the database query on whichever thread calls it; both task classes call it from
     * onPostExecute, and the log line at the end reports the duration and whether it ran on the
     * main thread.
     */
    public void updateAdapter() {
        final long start = System.currentTimeMillis();

        Set temporaryFilters;
        synchronized (lock) {
            // A copy taken under the lock, so the query reads none of the owner's later changes.
            temporaryFilters = new HashSet(filters);
        }

        Cursor newCursor;

        // Non-empty text searches within the filtered set; otherwise only the filters apply.
        if (filterText != null && !filterText.equals("")) {
            newCursor = DatabaseManager.searchParticipants(eventId, filterText, temporaryFilters);
        } else {
            newCursor = DatabaseManager.queryByFilters(eventId, temporaryFilters);
        }

        // changeCursor closes the old cursor, so the indexer must get the new one right after it
        // or section lookups would read a closed cursor.
        changeCursor(newCursor);
        indexer.setCursor(newCursor); // Update the indexer's cursor!
        notifyDataSetChanged();

        final long finish = System.currentTimeMillis();

        // True when the current thread is the main looper's thread.
        final boolean isOnMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
        Log.v("SYMPLA_CHECK_IN", String.format("updateAdapter() lasted for %d ms. On main thread? %s.", finish - start, isOnMainThread ? "Yes" : "No"));
    }

    public int countItems() {
        // Throws NullPointerException when no cursor is set.
        return getCursor().getCount();
    }

    @Override
    public int getPositionForSection(int section) {
        int temp = 0;
        // Returns position 0 when the cursor is null or closed instead of letting the indexer read
        // it.
        if (mCursor != null && !mCursor.isClosed()) {
            temp = indexer.getPositionForSection(section);
        } else {
            Logger.logMessage("ParticipantsViewCursorAdapter.getPositionForSection() encountered a null or closed cursor.");
        }
        return temp;
    }

    @Override
    public int getSectionForPosition(int position) {
        int temp = 0;
        if (mCursor != null && !mCursor.isClosed()) {
            // Returns section 0 under the same null or closed cursor check.
            temp = indexer.getSectionForPosition(position);
        } else {
            Logger.logMessage("ParticipantsViewCursorAdapter.getPositionForSection() encountered a null or closed cursor.");
        }
        return temp;
    }

    @Override
    public Object[] getSections() {
        // Not guarded, because the section list comes from the alphabet given in the constructor
        // and not from the cursor.
        return indexer.getSections();
    }
}

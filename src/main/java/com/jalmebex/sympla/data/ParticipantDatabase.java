/*
 * Keeps an event's participants in a local SQLite table and keeps it in step with the remote
 * check-in service. A full download goes through fetchAndStoreParticipants into
 * insertParticipants. An incremental sync collects rows whose synced flag is 0, sends them, marks
 * them synced, applies the received changes by status, and then inserts new rows in one batch.
 * Lookups either build a Participant from a cursor they close themselves, or return a live Cursor
 * held in a shared field that the next such query or close() closes. Every method uses one
 * writable database that getDatabase opens lazily.
 */
package com.jalmebex.sympla.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.jalmebex.net.http.ConnectionException;
import com.jalmebex.sympla.api.ParticipantsDownloadResult;
import com.jalmebex.sympla.api.SymplaApi;
import com.jalmebex.sympla.model.Participant;
import com.jalmebex.sympla.logging.Logger;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParticipantDatabase extends SQLiteOpenHelper {
    public static String COLUMN_ID = "_id";
    public static String COLUMN_OTT_ID = "ottid";
    public static String COLUMN_FIRST_NAME = "fname";
    public static String COLUMN_LAST_NAME = "lname";
    public static String COLUMN_TICKET_NUMBER = "tnum";
    public static String COLUMN_TICKET_NAME = "tname";
    /**
     * Not a table column: used only as the JSON key that carries the check-in flag of a downloaded
     * entry, which is stored in the checkin column.
     */
    public static String COLUMN_CHECK = "check";
    public static String COLUMN_CHECK_IN = "checkin";
    public static String COLUMN_CHECK_DATE = "cdate";
    /**
     * Rows written by the server side start at 1 (the column default, and bound explicitly on
     * insert); a local check-in change writes 0 until syncParticipants sends it.
     */
    public static String COLUMN_SYNCED = "SYNCROSIZED";
    public static String COLUMN_EVENT_ID = "EVENT_ID";
    public static String COLUMN_FIRST_NAME_NORMALIZED = "FIRST_NAME_NORMALIZED";
    public static String COLUMN_LAST_NAME_NORMALIZED = "LAST_NAME_NORMALIZED";
    /**
     * Not a table column: the JSON key of each sync change that selects between insert, delete,
     * check-in and check-off.
     */
    public static String COLUMN_STATUS = "status";

    public static String SPACE = " ";
    /**
     * Column order here fixes the positions that getUnsyncedParticipantsJson reads from SELECT *:
     * 0 is _id, 6 is checkin and 7 is cdate.
     */
    private static final String CREATE_TABLE_SQL =
        "CREATE TABLE PARTICIPANTS ( " +
                COLUMN_ID + " integer primary key," +
                SPACE + COLUMN_OTT_ID + " integer not null," +
                SPACE + COLUMN_FIRST_NAME + " text collate nocase null," +
                SPACE + COLUMN_LAST_NAME + " text collate nocase null," +
                SPACE + COLUMN_TICKET_NUMBER + " text null," +
                SPACE + COLUMN_TICKET_NAME + " text null," +
                SPACE + COLUMN_CHECK_IN + " integer null," +
                SPACE + COLUMN_CHECK_DATE + " text null," +
                SPACE + COLUMN_SYNCED + " integer not null default 1," +
                SPACE + COLUMN_FIRST_NAME_NORMALIZED + " text collate nocase null," +
                SPACE + COLUMN_LAST_NAME_NORMALIZED + " text collate nocase null," +
                SPACE + COLUMN_EVENT_ID + " integer not null" +
        ");";

    /**
     * Opened lazily by getDatabase and reset to null by closeDatabase, so the next call reopens
     * it.
     */
    private SQLiteDatabase database = null;
    /**
     * Only the latest cursor from queryParticipantsByTickets or searchParticipants is kept here;
     * opening another closes the previous one.
     */
    private Cursor cursor = null;
    private int lastCount = 0;

    public ParticipantDatabase(Context context) {
        // Database file "PARTICIPANTS" at schema version 8; onUpgrade only logs, so raising the
        // version leaves the existing table as it is.
        super(context, "PARTICIPANTS", null, 8);
    }


    /**
     * Inserts every entry in one transaction with one compiled statement. A malformed entry, or
     * one the database refuses, is logged and skipped while the rest are still inserted. The returned count is the array
     * length, so skipped entries are counted too.
     */
    private int insertParticipants(JSONArray changesArray, int eventId) {
        long start = System.currentTimeMillis();
        final SQLiteDatabase db = getDatabase();
        int size = changesArray.length();

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("INSERT INTO PARTICIPANTS(");

        stringBuilder.append(COLUMN_ID). // 1
        append(",");
        stringBuilder.append(COLUMN_OTT_ID). // 2
        append(",");
        stringBuilder.append(COLUMN_FIRST_NAME). // 3
        append(",");
        stringBuilder.append(COLUMN_LAST_NAME). // 4
        append(",");
        stringBuilder.append(COLUMN_TICKET_NUMBER). // 5
        append(",");
        stringBuilder.append(COLUMN_TICKET_NAME). // 6
        append(",");
        stringBuilder.append(COLUMN_CHECK_IN). // 7
        append(",");
        stringBuilder.append(COLUMN_CHECK_DATE). // 8
        append(",");

        stringBuilder.append(COLUMN_SYNCED). // 9
        append(",");
        stringBuilder.append(COLUMN_EVENT_ID). // 10
        append(",");
        stringBuilder.append(COLUMN_FIRST_NAME_NORMALIZED). // 11
        append(",");
        stringBuilder.append(COLUMN_LAST_NAME_NORMALIZED). // 12
        append(")");

        stringBuilder.append(" VALUES (");
        stringBuilder.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?").
                append(")");

        final String sql = stringBuilder.toString();

        // All inserts share one transaction, so the batch is written in one commit instead of one
        // commit per row.
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(sql);
        for (int i = 0; i < size; i++) {
            try {
                JSONObject json = changesArray.getJSONObject(i);
                // Both _id and ottid take the server id, so findById and deleteParticipant, which
                // match on _id, can be called with the id from a sync change.
                stmt.bindLong(1, json.getInt(COLUMN_OTT_ID));
                stmt.bindLong(2, (json.getInt(COLUMN_OTT_ID)));
                stmt.bindString(3, (json.getString(COLUMN_FIRST_NAME)));
                stmt.bindString(4, (json.getString(COLUMN_LAST_NAME)));
                stmt.bindString(5, (json.getString(COLUMN_TICKET_NUMBER)));
                stmt.bindString(6, (json.getString(COLUMN_TICKET_NAME)));
                // The JSON "check" value lands in the checkin column (position 7).
                stmt.bindLong(7, (json.getInt(COLUMN_CHECK)));
                stmt.bindString(8, (json.getString(COLUMN_CHECK_DATE)));

                stmt.bindLong(9, 1);// synced by default
                stmt.bindLong(10, eventId);

                // The normalized copies are what searchParticipants matches and sorts on; e.g.
                // "José" is stored as "jose".
                stmt.bindString(11, normalizeName(json.getString(COLUMN_FIRST_NAME)));
                stmt.bindString(12, normalizeName(json.getString(COLUMN_LAST_NAME)));

                // An entry whose _id already exists fails the primary key, raises an SQLException,
                // is logged below and skipped, so an existing row is kept rather than overwritten.
                stmt.execute();
                // If an entry fails partway, its bindings stay set, but the next entry rebinds all
                // twelve parameters before execute, so earlier values never reach a row.
                stmt.clearBindings();
            } catch (JSONException | SQLException e) {
                Logger.logException("Something wrong with Participants json response. Changes Index[" + i + "]", e);
            }
        }

        // Marked successful regardless of skipped entries, since per-entry failures are caught
        // inside the loop; the rows that did insert are committed.
        db.setTransactionSuccessful();
        db.endTransaction();
        stmt.close();

        Logger.logMessage("FINISHED inserting rows for event[" + eventId + "]. Took[" + (System.currentTimeMillis() - start) + "ms]");
        return size;
    }

    /**
     * Reads columns by name, so it works with any SELECT * row from PARTICIPANTS whatever the
     * column order.
     */
    private Participant toParticipant(Cursor cursor) {
        return new Participant(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)),
            cursor.getInt(cursor.getColumnIndex(COLUMN_EVENT_ID)),
            cursor.getInt(cursor.getColumnIndex(COLUMN_OTT_ID)),
            cursor.getString(cursor.getColumnIndex(COLUMN_FIRST_NAME)),
            cursor.getString(cursor.getColumnIndex(COLUMN_LAST_NAME)),
            cursor.getString(cursor.getColumnIndex(COLUMN_TICKET_NUMBER)),
            cursor.getString(cursor.getColumnIndex(COLUMN_TICKET_NAME)),
            cursor.getInt(cursor.getColumnIndex(COLUMN_CHECK_IN)),
            cursor.getString(cursor.getColumnIndex(COLUMN_CHECK_DATE)),
            cursor.getInt(cursor.getColumnIndex(COLUMN_SYNCED))
        );
    }

    /**
     * Builds a literal SQL IN list, doubling single quotes inside each name; e.g. {"VIP",
     * "O'Neil"} gives ('VIP','O''Neil'), in the set's iteration order, and an empty set gives
     * "()".
     */
    private String toSqlInList(final Set<String> ticketFilter) {
        int size = ticketFilter.size();
        Iterator i = ticketFilter.iterator();
        int index = 0;
        String inList = "";
        while (i.hasNext()) {
            final String t = (String) i.next();
            inList = inList + ("'" + t.replaceAll("'", "''") + "'");
            if (index != size - 1) {
                inList = inList + ",";
            }
            index++;
        }
        return "(" + inList + ")";
    }

    /**
     * Closing before reassigning keeps at most one shared cursor open; any Cursor a caller still
     * holds from an earlier query becomes unusable.
     */
    private void closeCursor() {
        if (cursor != null) {
            Logger.logMessage("closing cursor.");
            cursor.close();
            cursor = null;
        }
    }

    private void closeDatabase() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * Matches on _id, which insertParticipants fills with the server id; deleting an id with no
     * row removes nothing.
     */
    private void deleteParticipant(int rowId) {
        final SQLiteDatabase db = getDatabase();
        String clause = COLUMN_ID + " = ?";
        String[] args = new String[]{String.valueOf(rowId)};
        db.delete("PARTICIPANTS", clause, args);
    }

    /**
     * Rows of the event whose ticket name is in ticketFilter, sorted by raw first and last name.
     * The returned cursor is owned by this object and is closed by the next shared-cursor query or
     * by close().
     */
    public Cursor queryParticipantsByTickets(int eventId, Set<String> ticketFilter) {
        final SQLiteDatabase database = getDatabase();
        closeCursor();
        StringBuilder buffer = new StringBuilder();
        buffer.append("SELECT * FROM PARTICIPANTS WHERE ").
                append(COLUMN_EVENT_ID).append(" = ?").
                append(" AND ").
                append(COLUMN_TICKET_NAME).append(" IN ").
                append(toSqlInList(ticketFilter)).
                append(" ORDER BY ").
                append(COLUMN_FIRST_NAME).
                append(", ").
                append(COLUMN_LAST_NAME);

        final String sql = buffer.toString();
        // Only the event id is bound; the ticket names are already embedded by toSqlInList.
        cursor = database.rawQuery(sql, new String[]{String.valueOf(eventId)});
        return cursor;
    }

    /**
     * Synchronized so that concurrent first calls open the writable database once instead of
     * opening two handles.
     */
    public synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            Logger.logMessage("database is null opening it again.");
            database = getWritableDatabase();
        }
        return database;
    }

    /**
     * Returns the first matching row or null; the cursor is closed before returning.
     */
    public Participant findByTicketNumber(int eventId, String ticketNumber) {
        final Cursor c = getDatabase().rawQuery("SELECT * FROM PARTICIPANTS WHERE " + COLUMN_TICKET_NUMBER + " = ? AND " + COLUMN_EVENT_ID + " = ?", new String[]{ticketNumber, String.valueOf(eventId)});
        Participant p = null;
        if (c != null) {
            if (c.moveToFirst()) {
                p = toParticipant(c);
            }
            c.close();
        }

        return p;
    }

    /**
     * A null tickets set means no ticket-name restriction, which makes this behave like
     * findByTicketNumber; a non-null set also limits the match to those ticket names.
     */
    public Participant findByTicketNumberAndTickets(int eventId, String ticketNumber, Set<String> tickets) {
        final SQLiteDatabase database = getDatabase();
        Cursor c;
        if (tickets != null) {
            c = database.rawQuery("SELECT * FROM PARTICIPANTS WHERE " + COLUMN_TICKET_NUMBER + " = ? AND " + COLUMN_EVENT_ID + " = ? AND " + COLUMN_TICKET_NAME + " IN " + toSqlInList(tickets), new String[]{ticketNumber, String.valueOf(eventId)});
        } else {
            c = database.rawQuery("SELECT * FROM PARTICIPANTS WHERE " + COLUMN_TICKET_NUMBER + " = ? AND " + COLUMN_EVENT_ID + " = ?", new String[]{ticketNumber, String.valueOf(eventId)});
        }

        Participant p = null;
        if (c != null) {
            if (c.moveToFirst()) {
                p = toParticipant(c);
            }
            c.close();
        }

        return p;
    }

    /**
     * Fetch all participants for a specified event and store them.
     *
     * @param eventId for which to download participants.
     */
    public ParticipantsDownloadResult fetchAndStoreParticipants(int eventId) {
        JSONArray changes = null;
        Logger.logMessage("Getting ALL participants for event[" + eventId + "]");
        try {
            // touchLastUpdated runs only after a successful fetch, and before the rows are
            // inserted.
            changes = SymplaApi.fetchCheckInList(eventId);
            DatabaseManager.touchLastUpdated(eventId);
        } catch (ConnectionException e) {
            Logger.logException("Seems that we don't have connection.", e);
            return ParticipantsDownloadResult.noConnection();
        }

        int totalChanged = 0;
        long startTime = System.currentTimeMillis();
        // A null response stores nothing and still reports ok with a count of 0.
        if (changes != null) {
            // Existing rows are not cleared first, so entries whose id is already present are
            // skipped by the primary key but still counted in the returned total.
            totalChanged = insertParticipants(changes, eventId);
        }
        long endTime = System.currentTimeMillis();
        Logger.logMessage("FINISHED Getting ALL participants for event[" + eventId + "]. Took[" + (endTime - startTime) + "ms]");
        return ParticipantsDownloadResult.ok(totalChanged);
    }

    /**
     * Lower-cases with the default locale and then folds the listed Portuguese accented vowels and
     * cedilla to plain letters; e.g. "Conceição" becomes "conceicao". A null input throws a
     * NullPointerException.
     */
    public String normalizeName(String input) {
        return input.toLowerCase(Locale.getDefault()).
            replaceAll("[Çç]", "c").
            replaceAll("[ÁáÃãÂâ]", "a").
            replaceAll("[ÉéÊê]", "e").
            replaceAll("[ÍíÎî]", "i").
            replaceAll("[ÓóÔôÕöõ]", "o").
            replaceAll("[ÚúÛûÜü]", "u");
    }

    /**
     * @param id        is the primary key for the row which to be updated.
     * @param checkIn   - should track if the current status is CHECKED IN.
     * @param synced    - should say if the participant is syncronized with the server or not.
     * @param checkDate - should update the local date when the operation was performed.
     */
    public void updateParticipantCheckIn(int eventId, int id, int checkIn, int synced, String checkDate) {
        // Matches both _id and event id; when no row matches, zero rows are updated and nothing
        // reports it.
        final SQLiteDatabase db = getDatabase();
        ContentValues data = new ContentValues();
        data.put(COLUMN_CHECK_IN, checkIn);
        data.put(COLUMN_CHECK_DATE, checkDate);
        data.put(COLUMN_SYNCED, synced);
        String whereClause = COLUMN_ID + " = ? AND " + COLUMN_EVENT_ID + " = ?;";
        String[] args = new String[]{String.valueOf(id), String.valueOf(eventId)};
        db.update("PARTICIPANTS", data, whereClause, args);
    }

    /**
     * Returns rows of the event whose ticket name is in ticketFilter and, when the search text is
     * not blank, that match every word of it. The result is the shared cursor, closed by the next
     * shared-cursor query or by close().
     */
    public Cursor searchParticipants(int eventId, String searchFilter, Set<String> ticketFilter) {
        SQLiteDatabase database = getDatabase();
        closeCursor();
        String filterAsColumns = "";
        // The search goes through the same normalization as the stored normalized names, so "José"
        // and "jose" match alike.
        String normalizedSearch = normalizeName(searchFilter).trim();
        if (normalizedSearch.length() > 0) {
            // split the search into words, each word must match
            String[] tokens = normalizedSearch.split(" ");
            for (int i = 0; i < tokens.length; i++) {
                if (filterAsColumns.length() > 0) {
                    filterAsColumns = filterAsColumns + " AND ";
                }
                // The Java literal "\\" puts a single backslash in the SQL, making it the LIKE
                // escape character for the pattern from toLikePattern.
                String like = DatabaseManager.toLikePattern(tokens[i]) + " ESCAPE '\\'";
                // Only the ticket-number alternative drops hyphens from the pattern, so a token
                // typed with dashes can still match a ticket number stored without them. Example:
                // "ana silva" yields two groups joined by AND, each matching either normalized
                // name.
                filterAsColumns = filterAsColumns + "(FIRST_NAME_NORMALIZED" + " LIKE " + like + " OR " + "LAST_NAME_NORMALIZED" + " LIKE " + like + " OR " + COLUMN_TICKET_NUMBER + " LIKE " + like.replace("-", "") + ")";
            }
            // Prefixed with AND because it follows the event-id condition; a blank search leaves
            // it empty and filters by event and tickets only.
            filterAsColumns = "AND (" + filterAsColumns + ")";
        }
        Logger.logMessage("Searching participants[" + filterAsColumns + "]");
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM PARTICIPANTS WHERE ");
        sql.append(COLUMN_EVENT_ID + " = ? ");
        sql.append(filterAsColumns);
        sql.append(" AND ");
        sql.append(COLUMN_TICKET_NAME).append(" IN ").
                append(toSqlInList(ticketFilter));
        sql.append(" ORDER BY ");
        // Sorts on the normalized names, so accented and unaccented names sort together.
        sql.append("FIRST_NAME_NORMALIZED")
                .append(", ").
                append("LAST_NAME_NORMALIZED");
        cursor = database.rawQuery(sql.toString(), new String[]{String.valueOf(eventId)});
        return cursor;
    }

    public Participant findById(int participantId) {
        final Cursor c = getDatabase().rawQuery("SELECT * FROM PARTICIPANTS WHERE " + COLUMN_ID + " = ?", new String[]{Integer.toString(participantId)});
        Participant p = null;
        if (c != null) {
            if (c.moveToFirst()) {
                // Uses the requested id for the _id field instead of reading it back, with the
                // other fields read as in toParticipant.
                p = new Participant(
                        participantId,
                        c.getInt(c.getColumnIndex(COLUMN_EVENT_ID)),
                        c.getInt(c.getColumnIndex(COLUMN_OTT_ID)),
                        c.getString(c.getColumnIndex(COLUMN_FIRST_NAME)),
                        c.getString(c.getColumnIndex(COLUMN_LAST_NAME)),
                        c.getString(c.getColumnIndex(COLUMN_TICKET_NUMBER)),
                        c.getString(c.getColumnIndex(COLUMN_TICKET_NAME)),
                        c.getInt(c.getColumnIndex(COLUMN_CHECK_IN)),
                        c.getString(c.getColumnIndex(COLUMN_CHECK_DATE)),
                        c.getInt(c.getColumnIndex(COLUMN_SYNCED))
                );
            }
            c.close();
        }

        return p;
    }

    /**
     * Sends the local check-in changes and applies the changes received for an event.
     *
     * @param eventId         for which to sync participants.
     * @param lastUpdatedDate or null if not synced before.
     */
    public ParticipantsDownloadResult syncParticipants(int eventId, String lastUpdatedDate) {
        long start = System.currentTimeMillis();
        JSONObject result = null;
        if (lastUpdatedDate == null) {
            // "0" is sent as the last sync timestamp when none is stored, asking the server for
            // every change.
            lastUpdatedDate = "0";
        }
        Logger.logMessage("Syncing participants for event[" + eventId + "]. LAST UPDATED[" + Logger.formatTimestamp(lastUpdatedDate) + "]");
        // Collected before the request so they can be sent; their flags are set to synced only
        // after a usable response has been parsed.
        JSONArray checkUpdates = getUnsyncedParticipantsJson(eventId);
        Logger.logMessage("Sending[" + checkUpdates.length() + "] participants who are NOT synced for event[" + eventId + "]. LAST UPDATED[" + Logger.formatTimestamp(lastUpdatedDate) + "], ARRAY[" + checkUpdates.toString() + "]");
        String syncDate = null;
        try {
            result = SymplaApi.updateAndGetChanges(eventId, lastUpdatedDate, checkUpdates);
        } catch (ConnectionException e) {
            Logger.logException("Seems that we don't have connection.", e);
            return ParticipantsDownloadResult.noConnection();
        }

        JSONArray changes;
        try {
            if (result == null) {
                Logger.logMessage("Something wrong with Participants json response. Result is null");
                // On this or any earlier early return, local rows keep synced=0 and are sent again
                // on the next sync.
                return ParticipantsDownloadResult.error();
            }
            // A missing key throws JSONException and is treated as an error response, before any
            // local row is touched.
            syncDate = (String) result.get("sync_date");
            changes = (JSONArray) result.get("changes");
        } catch (JSONException e) {
            Logger.logException("Something wrong with Participants json response. Result=[" + result.toString() + "]", e);
            return ParticipantsDownloadResult.error();
        }

        final SQLiteDatabase db = getDatabase();
        ContentValues data = new ContentValues();
        data.put(COLUMN_SYNCED, 1);
        // Every unsynced row of the event is marked synced once the server has accepted the
        // upload, before the received changes are applied.
        int totalUpdated = db.update("PARTICIPANTS", data, "EVENT_ID = ? AND " + COLUMN_SYNCED + " != 1", new String[]{String.valueOf(eventId)});
        Logger.logMessage("Updating [PARTICIPANTS], set [" + COLUMN_SYNCED + "]=1. Total Updated=[" + totalUpdated + "]");

        int totalChanged = 0;
        JSONArray newRows = new JSONArray();
        if (changes != null) {
            totalChanged = changes.length();
            Logger.logMessage("Received [" + totalChanged + " participants to update]");
            for (int i = 0; i < totalChanged; i++) {
                try {
                    JSONObject json = changes.getJSONObject(i);

                    Integer participantId = json.getInt(COLUMN_OTT_ID);
                    Participant participant = findById(participantId);
                    String status = json.getString(COLUMN_STATUS);
                    // A "new" change replaces any existing row: it is deleted now and the JSON
                    // queued, so all new rows go through one batched insert after the loop.
                    if (status.equalsIgnoreCase("new")) { // NEW PARTICIPANTS
                        if (participant != null) {
                            deleteParticipant(participantId);
                        }
                        newRows.put(json);
                    } else if (status.equalsIgnoreCase("canceled")) { // DELETE PARTICIPANT
                        deleteParticipant(participantId);
                    } else if (status.equalsIgnoreCase("checkIn")) { // UPDATE CHECK-IN
                        updateParticipantCheckIn(eventId, participantId, 1, 1, json.getString(COLUMN_CHECK_DATE));
                    } else { // check off.
                        updateParticipantCheckIn(eventId, participantId, 0, 1, json.getString(COLUMN_CHECK_DATE));
                    }
                } catch (JSONException e) {
                    Logger.logException("Something wrong with Participants json response. Changes Index[" + i + "]", e);
                    // Returning here leaves changes applied before index i in place but skips the
                    // queued inserts and the sync-date update, so the next sync asks again from
                    // the old date.
                    return ParticipantsDownloadResult.error();
                } catch (Exception e) {
                    Logger.logException("Something wrong with Participants.", e);
                    return ParticipantsDownloadResult.error();
                }
            } // end for
        } else {
            Logger.logMessage("There are 0 participants to update");
        }

        if (newRows.length() > 0) {
            // Runs only after every change applied without error, so a deleted "new" participant
            // is reinserted with the server's fields.
            insertParticipants(newRows, eventId);
        }

        // check if we should update the SYNC DATE
        if (syncDate != null) {
            // The stored date moves forward only here, at the end of a run with no errors, and
            // becomes the lastUpdatedDate of the next call.
            DatabaseManager.setLastUpdated(eventId, syncDate);
        }
        long end = System.currentTimeMillis();
        Logger.logMessage("FINISHED Syncing participants for event[" + eventId + "]. new SYNC_DATE[" + Logger.formatTimestamp(syncDate) + "]. Took[" + (end - start) + "ms]");
        // The count is the number of received changes, not the number of rows actually written.
        return ParticipantsDownloadResult.ok(totalChanged);
    }

    /**
     * Returns the total checked in participants of an event.
     */
    public int countCheckedIn(int eventId) {
        // Counts only rows whose checkin is exactly 1; 0 and null both count as not checked in.
        int count = 0;
        final SQLiteDatabase database = getDatabase();
        Cursor c = database.rawQuery("SELECT COUNT(*) FROM PARTICIPANTS" +
                " WHERE " + COLUMN_EVENT_ID + " = ? AND " + COLUMN_CHECK_IN + " = 1", new String[]{String.valueOf(eventId)});
        if (c != null) { // check move to first and then assign the value.
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
            c.close();
        }

        return count;
    }

    /**
     * Closes the Cursor and the Database.
     */
    @Override
    public void close() {
        // The shared cursor is closed before the database it reads from, then the helper closes
        // its own handle.
        closeCursor();
        closeDatabase();
        super.close();
    }

    /**
     * Counts every row of the event, checked in or not; an unknown event gives 0.
     */
    public int countParticipants(int eventId) {
        int count = 0;
        final SQLiteDatabase database = getDatabase();
        Cursor c = database.rawQuery("SELECT COUNT(*) FROM PARTICIPANTS" +
                " WHERE EVENT_ID = ? " + " ", new String[]{String.valueOf(eventId)});
        if (c != null) { // check move to first and then assign the value.
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
            c.close();
        }

        return count;
    }

    public Cursor queryDistinctTicketNames(int eventId) {
        final SQLiteDatabase database = getDatabase();
        // The ticket name is selected twice, the second time aliased as _id, because Android
        // CursorAdapter needs an _id column; LOWER makes the order case-insensitive.
        final String sql = "SELECT DISTINCT " + COLUMN_TICKET_NAME + ", " + COLUMN_TICKET_NAME + " _id FROM PARTICIPANTS " + " WHERE EVENT_ID = ? " + " ORDER BY LOWER(" + COLUMN_TICKET_NAME + ")";
        // Not stored in the shared cursor field, so the caller must close it; close() does not.
        Cursor c = database.rawQuery(sql, new String[]{String.valueOf(eventId)});

        return c;
    }

    /**
     * Builds the JSON array of the check-in changes of an event that are not synced yet.
     */
    protected JSONArray getUnsyncedParticipantsJson(int eventId) {
        // Each element has the row's _id (the server id) as "id", "CO" or "CI" as "action" and the
        // check date as "date".
        JSONArray array = new JSONArray();
        final String sql = "SELECT * FROM PARTICIPANTS WHERE " +
                COLUMN_EVENT_ID + " = ? AND " +
                COLUMN_SYNCED + "=0 " +
                "ORDER BY " + COLUMN_FIRST_NAME + ", " + COLUMN_LAST_NAME;
        final Cursor c = getDatabase().rawQuery(sql, new String[]{String.valueOf(eventId)});
        if (c != null) {
            // Reads by position, which depends on the column order in CREATE_TABLE_SQL: 6 is
            // checkin and 7 is cdate.
            while (c.moveToNext()) {
                JSONObject json = new JSONObject();
                try {
                    json.put("id", c.getInt(0));
                    // A checkin of 0 is sent as a check-off; any other value is sent as a
                    // check-in.
                    if (c.getInt(6) == 0) {
                        json.put("action", "CO");
                    } else {
                        json.put("action", "CI");
                    }
                    json.put("date", c.getString(7));
                } catch (JSONException e) {
                    Logger.logException("Something wrong when creating JSON of Participants NOT_SYNCED.", e);
                }
                // Appended even after a JSONException, so the array keeps one element per unsynced
                // row, though that element may lack fields.
                array.put(json);
            }
            c.close();
        }
        return array;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs only when the database file does not exist yet; later schema changes reach existing
        // installs only through onUpgrade.
        database.execSQL(CREATE_TABLE_SQL);
    }

    /**
     * Method is called during an upgrade of the database,
     * e.g. if you increase the database version
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Logger.logMessage("onUpgrade() old version [" + oldVersion + "] new version [" + newVersion + "]");
    }

}

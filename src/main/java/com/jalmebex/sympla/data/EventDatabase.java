/*
 * Keeps a local SQLite table of events scoped to the signed-in user and reconciles it with the
 * server's event list. syncEvents fetches a JSON array and handles each entry in one of three
 * ways: it updates the current user's row, moves a row stored under another user to the current
 * one, or inserts a new row. It then deletes rows whose id was not in the fetched list. Every read
 * and write goes through one lazily opened handle. searchByName and listEvents share one cursor
 * field, so each call closes the cursor returned by the previous one.
 */
package com.jalmebex.sympla.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalmebex.net.http.ConnectionException;
import com.jalmebex.sympla.Constants;
import com.jalmebex.sympla.SessionStore;
import com.jalmebex.sympla.api.SymplaApi;
import com.jalmebex.sympla.model.Event;
import com.jalmebex.sympla.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDatabase extends SQLiteOpenHelper {
	// Constants
	private static final String DATABASE_NAME = "EVENTS";
	/**
	 * Passed to the helper; raising it makes the framework call onUpgrade, which here only logs
	 * both versions.
	 */
	private static final int DATABASE_VERSION = 7;

	/**
	 * _id holds the server's event id and is the primary key, so the table keeps one row per event
	 * no matter how many users exist; userId records which user currently owns that row.
	 */
	private static final String CREATE_DB_EVENTS_TABLE_STATEMENT = "CREATE TABLE EVENTS ( "
			+ "_id integer primary key, "
			+ "userId integer not null, "
			+ "name text not null, "
			+ "start datetime not null, "
			+ "end datetime not null, "
			+ "lastUpdated text);";



	// Members
	private Cursor cursor;
	/**
	 * Cached handle from getDatabase; closeDatabase nulls it so the next getDatabase call reopens
	 * it.
	 */
	private SQLiteDatabase database;

	// Methods
	// Constructor
	public EventDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}


	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Create Tables
		db.execSQL(CREATE_DB_EVENTS_TABLE_STATEMENT);
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.logMessage("onUpgrade()  old version [" + oldVersion + "] new version [" + newVersion + "]");
	}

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
	 * Closes the previously shared cursor first, so a caller must stop using an earlier result
	 * before calling this. The converted pattern is placed directly in the SQL text with backslash
	 * as the escape character, and only the user id is bound. Rows come back ordered by end.
	 */
	public Cursor searchByName(final String eventName) {
		final SQLiteDatabase database = getDatabase();
		closeCursor();

		final String eventNameTemp = DatabaseManager.toLikePattern(eventName);

		String userId = SessionStore.getUserId();

		final String[] selectionArgs = new String[] { userId } ;
		cursor = database.rawQuery("SELECT * FROM EVENTS" + " WHERE " + " name Like " + eventNameTemp + " ESCAPE '\\' AND userId = ? ORDER BY end;", selectionArgs);

		return cursor;
	}

	/**
	 * Synchronized so that concurrent first calls open a single writable handle instead of two.
	 */
	public synchronized SQLiteDatabase getDatabase() {
		if (database == null) {
			Logger.logMessage("database is null, opening it again.");
			database = getWritableDatabase();
		}
		return database;
	}

	/**
	 * Returns null when no row matches both the id and the session's user; syncEvents reads that
	 * null as "not stored for this user".
	 */
	public Event getEvent(int eventId) {
		Event event = null;
		Cursor c = null;

		c = getDatabase().rawQuery("SELECT * FROM EVENTS WHERE _id = " + eventId  + " AND userId = " + SessionStore.getUserId() + ";", null);
		if (c != null) {
			if (c.moveToFirst()) {
				event = new Event(eventId, c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("start")),
						c.getString(c.getColumnIndex("end")));

				c.close();
			} else {
				c.close();
			}
		}
		return event;
	}

	/**
	 * Matches on both id and current user, so if the id is absent or owned by someone else, no row
	 * changes.
	 */
	public void setLastUpdated(int eventId, String lastUpdated) {
		SQLiteDatabase database = getDatabase();
		ContentValues values = new ContentValues();
		values.put("lastUpdated", lastUpdated);
		String where = "_id = ? AND userId = ?";
		String[] whereArgs = { Integer.toString(eventId), SessionStore.getUserId() };
		database.update("EVENTS", values, where, whereArgs);
	}

	/**
	 * lastUpdated is left NULL here. SQLiteDatabase.insert returns -1 instead of throwing on a
	 * conflict, so an id already present leaves the table unchanged.
	 */
	public void insertEvent(int eventId, String eventName, String eventStart, String eventEnd) {
		SQLiteDatabase database = getDatabase();
		ContentValues values = new ContentValues();
		values.put("_id", eventId);
		values.put("userId", SessionStore.getUserId());
		values.put("name", eventName);
		values.put("start", eventStart);
		values.put("end", eventEnd);
		database.insert("EVENTS", null, values);
	}


	/**
	 * Builds one placeholder per id: for ids [4, 9, 12] the clause is "_id NOT IN ( ?,?,?)" with
	 * args {"4","9","12"}. The comma is appended only while counter is below size - 1. Each
	 * element must be an Integer or the cast throws. An empty list deletes every row. The
	 * condition has no userId term.
	 */
	public void deleteEventsExcept(List eventIdentifierList) {
		SQLiteDatabase database = getDatabase();
		String whereClause = null;
		String[] whereArgs = new String[eventIdentifierList.size()];
		StringBuffer whereClauseBuffer = new StringBuffer();
		int counter = 0;
		if (eventIdentifierList.size() > 0) {
			whereClauseBuffer.append("_id NOT IN ( ");
			Iterator eventIdentifiers = eventIdentifierList.iterator();
			while (eventIdentifiers.hasNext()) {
				whereClauseBuffer.append("?");
				if (counter < (eventIdentifierList.size() - 1)) {
					whereClauseBuffer.append(",");
				}
				whereArgs[counter] = ((Integer) eventIdentifiers.next()).toString();
				counter++;
			}
			whereClauseBuffer.append(")");
			whereClause = whereClauseBuffer.toString();
			database.delete("EVENTS", whereClause, whereArgs);
		} else {
			database.delete("EVENTS", null /* where Clause */, null /* where Args */);
		}
	}

	/**
	 * Returns 0 after a completed pass. It returns FILL_INFO_NO_CONNECTION both on
	 * ConnectionException and when the server yields a null or empty array.
	 */
	public int syncEvents() {

		// Sync the Events
		Logger.logMessage("Getting list of events from Server");
		JSONArray eventList = null;
		int ret = 0;

		try {
			eventList = SymplaApi.fetchEvents();
		} catch (ConnectionException e) {
			Logger.logException("Seems that we don't have connection.", e);
			return Constants.FILL_INFO_NO_CONNECTION;
		}
		
		List eventIdentifierList = new ArrayList();
		// On a null or empty response the delete step is skipped, so local rows are kept.
		if (eventList != null && eventList.length() >0)  {
			for (int i = 0; i < eventList.length(); i++) {
				
				// A bad entry is logged and skipped. If "id" itself fails to parse, the id never
				// reaches the list, and deleteEventsExcept then removes that event's local row.
				try {
					JSONObject eventObj = eventList.getJSONObject(i);
					Integer eventIdentifier = eventObj.getInt("id");
					eventIdentifierList.add(eventIdentifier);
	
					Event event = getEvent(eventIdentifier);
					// The comparison ignores case, so renaming "Show" to "SHOW" triggers no
					// update.
					if (event != null) {
						// update if the event has been modified ( name, start or end fields )
						if (!eventObj.getString("name").equalsIgnoreCase(event.getName())
							|| !eventObj.getString("start").equalsIgnoreCase(event.getStart())
							|| !eventObj.getString("end").equalsIgnoreCase(event.getEnd())) {
							updateEvent(eventObj.getInt("id"), eventObj.getString("name"),
									eventObj.getString("start"), eventObj.getString("end"));
						}
					} else {
						// findEvent has no user filter, so a hit here means the row exists under a
						// different user. Updating it reassigns ownership, whereas an insert would
						// hit the primary key conflict.
						event = findEvent(eventIdentifier);
						if (event != null) {
							// update the userId as well.
							updateEventWithUser(eventObj.getInt("id"), eventObj.getString("name"),
									eventObj.getString("start"), eventObj.getString("end"));
						} else {
							insertEvent(eventObj.getInt("id"), eventObj.getString("name"), eventObj.getString("start"),
									eventObj.getString("end"));
						}
					}
				} catch (JSONException e) {
					Logger.logException("Something wrong when trying to create json from list of events received from Server. Index=[" + i + "]", e);
				} catch (Exception e) {
					Logger.logException("Something wrong with list of events received from Server.", e);
				}
			}
			// Runs after the loop so the list holds every id parsed from the response.
			deleteEventsExcept(eventIdentifierList);
		} else {
			ret = Constants.FILL_INFO_NO_CONNECTION;
		}
		return ret;
	}

	/**
	 * Same lookup as getEvent without the userId condition, so it finds the row whichever user
	 * owns it.
	 */
	public Event findEvent(int eventIdentifier) {
		Event event = null;
		Cursor c = null;

		c = getDatabase().rawQuery("SELECT * FROM EVENTS WHERE _id = " + eventIdentifier + ";", null);
		if (c != null) {
			if (c.moveToFirst()) {
				event = new Event(eventIdentifier, c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("start")),
						c.getString(c.getColumnIndex("end")));
				c.close();
			} else {
				c.close();
			}
		}
		return event;
	}

	/**
	 * Leaves lastUpdated untouched and changes nothing if the current user does not own the row.
	 */
	public void updateEvent(int eventId, String eventName, String eventStart, String eventEnd) {
		SQLiteDatabase database = getDatabase();
		ContentValues values = new ContentValues();
		values.put("name", eventName);
		values.put("start", eventStart);
		values.put("end", eventEnd);
		String where = "_id = ? AND userId = ?";
		String[] whereArgs = { Integer.toString(eventId), SessionStore.getUserId() };
		database.update("EVENTS", values, where, whereArgs);
	}

	/**
	 * ListEvents for specific user
	 * 
	 * @return cursor over the user's events, ordered by end
	 */
	public Cursor listEvents() {
		// Closing first releases the cursor from any earlier searchByName or listEvents call.
		closeCursor();
		cursor = getDatabase().rawQuery("SELECT * FROM EVENTS WHERE userId = ? ORDER BY end;", new String[] { SessionStore.getUserId() });
		return cursor;
	}

	/**
	 * Same update as setLastUpdated, with the value taken from Logger.currentTimestamp.
	 */
	public void touchLastUpdated(int eventId) {
		SQLiteDatabase database = getDatabase();
		ContentValues values = new ContentValues();
		values.put("lastUpdated", Logger.currentTimestamp());
		String where = "_id = ? AND userId = ?";
		String[] whereArgs = { Integer.toString(eventId), SessionStore.getUserId() };
		database.update("EVENTS", values, where, whereArgs);
	}

	/**
	 * Matches on _id alone so that a row owned by another user can be rewritten together with its
	 * userId.
	 */
	public void updateEventWithUser(int eventId, String eventName, String eventStart, String eventEnd) {
		Logger.logMessage("Updating the userId column, as well. The event " + eventId + ". The new userId: " + SessionStore.getUserId());
		SQLiteDatabase database = getDatabase();
		ContentValues values = new ContentValues();
		values.put("name", eventName);
		values.put("start", eventStart);
		values.put("end", eventEnd);
		values.put("userId", SessionStore.getUserId());

		String where = "_id = ?";
		String[] whereArgs = { Integer.toString(eventId) };
		database.update("EVENTS", values, where, whereArgs);
	}

	/**
	 * Cursor before handle, and handle before super.close, so nothing is left reading a closed
	 * database.
	 */
	@Override
	public void close() {
		closeCursor();
		closeDatabase();
		super.close();
	}

	/**
	 * Returns null when the current user has no row with this id, or when lastUpdated was never
	 * set, because insertEvent does not fill it.
	 */
	public String getLastUpdated(int eventId) {
		String lastUpdated = null;
		Cursor c = null;
		c = getDatabase().rawQuery("SELECT * FROM EVENTS WHERE _id = ? AND userId = ?",
				new String[] { Integer.toString(eventId), SessionStore.getUserId() });
		if (c != null) {
			if (c.moveToFirst()) {
				lastUpdated = c.getString(c.getColumnIndex("lastUpdated"));
				c.close();
			} else {
				c.close();
			}
		}

		return lastUpdated;

	}

}

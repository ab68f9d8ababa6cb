/*
 * Caches per-event details fetched from the server in a local SQLite table, one row per event id,
 * tagged with the signed-in user from SessionStore. fillEventInfo drives the refresh: it fetches
 * the event JSON, looks for a stored row first for the current user and then for any user, and
 * then inserts the row, rewrites it, or leaves it unchanged. Reads go through three lookups; the
 * user-scoped one replaces the stored check-in count with the live count from the participants
 * data. update_time and filters sit apart from the server fields and are written only by
 * updateUpdateTime and setFilters.
 */
package com.jalmebex.sympla.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalmebex.net.http.ConnectionException;
import com.jalmebex.sympla.Constants;
import com.jalmebex.sympla.SessionStore;
import com.jalmebex.sympla.api.SymplaApi;
import com.jalmebex.sympla.logging.Logger;
import com.jalmebex.sympla.model.EventInfo;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class EventsInfoHelper extends SQLiteOpenHelper {

	/**
	 * Column names shared by the queries and the ContentValues below. They must keep matching the
	 * CREATE TABLE text in onCreate exactly, including its spellings.
	 */
	public static String idColumn = "_id";
	public static String userIdColumn = "userId";

	public static String nameColumn = "name";
	public static String startColumn = "start";
	public static String endColumn = "end";
	public static String ticketsCountColumn = "tickets_count";
	public static String ticketsSoldColumn = "tickets_sold";
	public static String logoColumn = "logo";
	public static String hostNameColumn = "host_name";
	public static String hostDescriptionColumn = "host_descripction";
	public static String addressColumn = "addres";
	public static String numColumn = "num";
	public static String altColumn = "alt";
	public static String neighborhoodColumn = "neighborhood";
	public static String cityColumn = "city";
	public static String stateColumn = "state";
	public static String zipcodeColumn = "zipcode";
	public static String uncheckedColumn = "unchecked";
	public static String checkedColumn = "checked";
	public static String updateTimeColumn = "update_time";

	/**
	 * Uses the database file EVENTS_INFO at schema version 7. The connection is opened lazily on
	 * the first getReadableDatabase or getWritableDatabase call.
	 */
	public EventsInfoHelper(Context context) {
		super(context, "EVENTS_INFO", null, 7);
	}

	@Override
	public void onCreate(SQLiteDatabase sqlDatabase) {
		// _id alone is the primary key, so a row holds one event whatever user stored it, and
		// userId records the user who inserted or last claimed the row. update_time and filters
		// may be null; every other column must be set.
		sqlDatabase.execSQL("CREATE TABLE EVENTS_INFO ( _id integer primary key, userId integer not null, name text not null, start datetime not null, end datetime not null, tickets_count integer not null, tickets_sold integer not null, logo text not null, host_name text not null, host_descripction text not null, addres text not null, num text not null, alt text not null, neighborhood text not null, city text not null, state text not null, zipcode text not null, unchecked text not null, checked text not null,  update_time text null, filters text);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqlDatabase, int oldVersion, int newVersion) {
		// Only logs. With no schema change here, a database created under an older version keeps
		// its existing table when opened at version 7.
		Logger.logMessage("onUpgrade()  old version [" + oldVersion + "] new version [" + newVersion + "]");
	}

	/**
	 * The cursor must already sit on a row. The id comes from the caller, not from the _id column,
	 * and checked is read as stored.
	 */
	private static EventInfo cursorToEventInfo(int id, Cursor cursor) {
		EventInfo result = new EventInfo(id,
				cursor.getString(cursor.getColumnIndex(nameColumn)),
				cursor.getString(cursor.getColumnIndex(startColumn)),
				cursor.getString(cursor.getColumnIndex(endColumn)),
				cursor.getInt(cursor.getColumnIndex(ticketsCountColumn)),
				cursor.getInt(cursor.getColumnIndex(ticketsSoldColumn)),
				cursor.getString(cursor.getColumnIndex(logoColumn)),
				cursor.getString(cursor.getColumnIndex(hostNameColumn)),
				cursor.getString(cursor.getColumnIndex(hostDescriptionColumn)),
				cursor.getString(cursor.getColumnIndex(addressColumn)),
				cursor.getString(cursor.getColumnIndex(numColumn)),
				cursor.getString(cursor.getColumnIndex(altColumn)),
				cursor.getString(cursor.getColumnIndex(neighborhoodColumn)),
				cursor.getString(cursor.getColumnIndex(cityColumn)),
				cursor.getString(cursor.getColumnIndex(stateColumn)),
				cursor.getString(cursor.getColumnIndex(zipcodeColumn)),
				cursor.getString(cursor.getColumnIndex(uncheckedColumn)),
				cursor.getString(cursor.getColumnIndex(checkedColumn)),
				cursor.getString(cursor.getColumnIndex(updateTimeColumn)),
				cursor.getString(cursor.getColumnIndex("filters")));
		return result;
	}

	// Returns 0 when the event info was stored, 1 when it could not be obtained.
	public int fillEventInfo(int eventId) {
		// Returns 0 when the row is stored or already matches, and FILL_INFO_NO_CONNECTION on no
		// connection, a null response or any error while reading or storing.
		int result = 0;
		JSONObject json = null;
		Logger.logMessage("Getting updated information from event[" + eventId + "] from Server.");
		// A ConnectionException returns at once, before any lookup or write.
		try {
			json = SymplaApi.fetchEvent(eventId);
		} catch (ConnectionException ce) {
			Logger.logException("Seems that we don't have connection.", ce);
			return Constants.FILL_INFO_NO_CONNECTION;
		}
		if (json == null) {
			Logger.logMessage("WebService.getEventInfo() returned null for the event with id " + eventId + ". Returning FILL_INFO_NO_CONNECTION.");
			result = Constants.FILL_INFO_NO_CONNECTION;
		} else {
			try {
				boolean willUpdateUserId = false;
				// getInt and getString throw JSONException when a key is missing or has the wrong
				// type. The catch below turns that into FILL_INFO_NO_CONNECTION.
				int eventJsonId = json.getInt("id");
				// Looks the row up for the current user first. If that misses, it looks up the
				// same id under any user and marks the row to be claimed. Example: a row stored by
				// user 5 is read while user 7 is signed in; the first lookup misses, the second
				// finds it, and the row is rewritten for user 7 even when every field matches.
				EventInfo eventOnDB = getEventInfo(eventJsonId);
				if (eventOnDB == null) {
					Logger.logMessage("getEventInfoByIdAndUser(" + eventJsonId + ") returned null. Will call getEventInfoById() now. willUpdateUserId = true;");
					eventOnDB = getEventInfoById(eventJsonId);
					willUpdateUserId = true;
				}
				if (eventOnDB != null) {
					// The row is rewritten when it is being claimed or when any of the seventeen
					// compared fields differs. Strings are compared ignoring case, so a change
					// only in letter case is not saved. update_time and filters are neither
					// compared nor overwritten.
					if (willUpdateUserId || !(json.getString(nameColumn).equalsIgnoreCase(eventOnDB.getName()) && json.getString(startColumn)
							.equalsIgnoreCase(eventOnDB.getStartDate()) && json.getString(endColumn).equalsIgnoreCase(eventOnDB.getEndDate())
							&& json.getInt(ticketsCountColumn) == eventOnDB.getTotalTickets() && json.getInt(ticketsSoldColumn) == eventOnDB.getTicketsSold()
							&& json.getString(logoColumn).equalsIgnoreCase(eventOnDB.getLogo())
							&& json.getString(hostNameColumn).equalsIgnoreCase(eventOnDB.getHostName())
							&& json.getString(hostDescriptionColumn).equalsIgnoreCase(eventOnDB.getHostDescription())
							&& json.getString(addressColumn).equalsIgnoreCase(eventOnDB.getAddress()) && json.getString(numColumn).equalsIgnoreCase(eventOnDB.getNum())
							&& json.getString(altColumn).equalsIgnoreCase(eventOnDB.getAlt())
							&& json.getString(neighborhoodColumn).equalsIgnoreCase(eventOnDB.getNeighborhood())
							&& json.getString(cityColumn).equalsIgnoreCase(eventOnDB.getCity())
							&& json.getString(stateColumn).equalsIgnoreCase(eventOnDB.getState())
							&& json.getString(zipcodeColumn).equalsIgnoreCase(eventOnDB.getZipcode())
							&& json.getString(uncheckedColumn).equalsIgnoreCase(eventOnDB.getUnchecked())
							&& json.getString(checkedColumn).equalsIgnoreCase(eventOnDB.getCheckinCount()))) {
						if (willUpdateUserId) {
							// Matches on _id alone and writes the current userId, so the row
							// passes to the signed-in user.
							updateEventWithUser(eventJsonId, json.getString(nameColumn), json.getString(startColumn), json.getString(endColumn),
									json.getInt(ticketsCountColumn), json.getInt(ticketsSoldColumn), json.getString(logoColumn), json.getString(hostNameColumn),
									json.getString(hostDescriptionColumn), json.getString(addressColumn), json.getString(numColumn), json
											.getString(altColumn), json.getString(neighborhoodColumn), json.getString(cityColumn), json.getString(stateColumn),
									json.getString(zipcodeColumn), json.getString(uncheckedColumn), json.getString(checkedColumn));
						} else {
							Log.v("SYMPLA_CHECK_IN",
									"Will call EventsInfoHelper.update() now. UserId field will not be updated, no need (willUpdateUserId == false).");
							// Matches on _id and the current userId, which getEventInfo has just
							// confirmed.
							updateEvent(eventJsonId, json.getString(nameColumn), json.getString(startColumn), json.getString(endColumn),
									json.getInt(ticketsCountColumn), json.getInt(ticketsSoldColumn), json.getString(logoColumn), json.getString(hostNameColumn),
									json.getString(hostDescriptionColumn), json.getString(addressColumn), json.getString(numColumn), json
											.getString(altColumn), json.getString(neighborhoodColumn), json.getString(cityColumn), json.getString(stateColumn),
									json.getString(zipcodeColumn), json.getString(uncheckedColumn), json.getString(checkedColumn));
						}
					} else {
						Log.d("SYMPLA_CHECK_IN", "eventOnDB is not null, but no updates to the DB have been performed.");
					}
				} else {
					// insertEvent catches its own failures and returns -1, so a failed insert is
					// only logged and the method still returns 0.
					long rowId = insertEvent(eventJsonId, json.getString(nameColumn), json.getString(startColumn), json.getString(endColumn),
							json.getInt(ticketsCountColumn), json.getInt(ticketsSoldColumn), json.getString(logoColumn), json.getString(hostNameColumn),
							json.getString(hostDescriptionColumn), json.getString(addressColumn), json.getString(numColumn), json.getString(altColumn),
							json.getString(neighborhoodColumn), json.getString(cityColumn), json.getString(stateColumn), json.getString(zipcodeColumn),
							json.getString(uncheckedColumn), json.getString(checkedColumn));
					Log.i("SYMPLA_CHECK_IN", "EventsInfoHelper.insert() returned " + rowId);
				}
				Log.i("SYMPLA_CHECK_IN", "fillEventInfoFromWeb() is returning FILL_INFO_OK.");
			} catch (Exception e) {
				Logger.logException("Something wrong with event info received from server. Returning FILL_INFO_NO_CONNECTION.", e);
				result = Constants.FILL_INFO_NO_CONNECTION;
			}
		}
		return result;
	}

	/**
	 * Finds the row only if it belongs to the signed-in user, with checked read as stored, and
	 * returns null when nothing matches. fillEventInfo uses this method, so a refresh never goes
	 * through the participants helper.
	 */
	public EventInfo getEventInfo(int id) {
		SQLiteDatabase database = getReadableDatabase();
		Cursor cursor = database.rawQuery("SELECT * FROM EVENTS_INFO WHERE _id = ? AND userId = ?;", new String[] {
				Integer.toString(id), SessionStore.getUserId() });
		EventInfo eventSearchResult = null;
		if (cursor != null && cursor.moveToFirst()) {
			eventSearchResult = cursorToEventInfo(id, cursor);
		}
		if (cursor != null) {
			cursor.close();
		}
		// Every method here closes the database after use, so each call opens the connection
		// again.
		database.close();
		return eventSearchResult;
	}

	/**
	 * Ignores the owner, so it finds a row stored under any user. fillEventInfo uses it to find
	 * rows it must claim.
	 */
	public EventInfo getEventInfoById(int id) {
		SQLiteDatabase database = getReadableDatabase();
		Cursor cursor = database.rawQuery("SELECT * FROM EVENTS_INFO WHERE _id = ?;", new String[] { Integer.toString(id) });
		EventInfo eventSearchResult = null;
		if (cursor != null && cursor.moveToFirst()) {
			eventSearchResult = cursorToEventInfo(id, cursor);
		}
		if (cursor != null) {
			cursor.close();
		}
		database.close();
		return eventSearchResult;
	}

	/**
	 * Same query as getEventInfo, but checked comes from the live participant count instead of the
	 * stored column. For example, a stored checked of 10 with 12 checked-in participants yields
	 * "12".
	 */
	public EventInfo getEventInfoByIdAndUser(int idEvent) {
		SQLiteDatabase database = getReadableDatabase();
		Cursor cursor = database.rawQuery("SELECT * FROM EVENTS_INFO WHERE _id = ? AND userId = ?;", new String[] {
				Integer.toString(idEvent), SessionStore.getUserId() });
		EventInfo eventSearchResult = null;
		// This reenters DatabaseManager, and participantsHelper must already exist. The count is taken
		// even when no row is found.
		int qtdChecked = DatabaseManager.countCheckedIn(idEvent);
		Logger.logMessage("total checking [" + qtdChecked + "]");
		if (cursor != null && cursor.moveToFirst()) {
			eventSearchResult = new EventInfo(idEvent,
					cursor.getString(cursor.getColumnIndex(nameColumn)),
					cursor.getString(cursor.getColumnIndex(startColumn)),
					cursor.getString(cursor.getColumnIndex(endColumn)),
					cursor.getInt(cursor.getColumnIndex(ticketsCountColumn)),
					cursor.getInt(cursor.getColumnIndex(ticketsSoldColumn)),
					cursor.getString(cursor.getColumnIndex(logoColumn)),
					cursor.getString(cursor.getColumnIndex(hostNameColumn)),
					cursor.getString(cursor.getColumnIndex(hostDescriptionColumn)),
					cursor.getString(cursor.getColumnIndex(addressColumn)),
					cursor.getString(cursor.getColumnIndex(numColumn)),
					cursor.getString(cursor.getColumnIndex(altColumn)),
					cursor.getString(cursor.getColumnIndex(neighborhoodColumn)),
					cursor.getString(cursor.getColumnIndex(cityColumn)),
					cursor.getString(cursor.getColumnIndex(stateColumn)),
					cursor.getString(cursor.getColumnIndex(zipcodeColumn)),
					cursor.getString(cursor.getColumnIndex(uncheckedColumn)),
					Integer.toString(qtdChecked),
					cursor.getString(cursor.getColumnIndex(updateTimeColumn)),
					cursor.getString(cursor.getColumnIndex("filters")));
		}
		if (cursor != null) {
			cursor.close();
		}
		database.close();
		return eventSearchResult;
	}

	/**
	 * Inserts a row owned by the current user and leaves update_time and filters null. Returns the
	 * new row id, or -1 when the insert fails, for example on a duplicate _id, since _id is the
	 * primary key.
	 */
	public long insertEvent(int id, String name, String start, String end, int qtdTickets, int sold, String logo, String hostName, String hostDescription,
			String address, String num, String alt, String neighborhood, String city, String state, String zipcode, String unchecked, String checked) {
		long rowId = -1;
		SQLiteDatabase database = getWritableDatabase();
		database.beginTransaction();
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put(idColumn, id);
			initialValues.put(userIdColumn, SessionStore.getUserId());
			initialValues.put(nameColumn, name);
			initialValues.put(startColumn, start);
			initialValues.put(endColumn, end);
			initialValues.put(ticketsCountColumn, qtdTickets);
			initialValues.put(ticketsSoldColumn, sold);
			initialValues.put(logoColumn, logo);
			initialValues.put(hostNameColumn, hostName);
			initialValues.put(hostDescriptionColumn, hostDescription);
			initialValues.put(addressColumn, address);
			initialValues.put(numColumn, num);
			initialValues.put(altColumn, alt);
			initialValues.put(neighborhoodColumn, neighborhood);
			initialValues.put(cityColumn, city);
			initialValues.put(stateColumn, state);
			initialValues.put(zipcodeColumn, zipcode);
			initialValues.put(uncheckedColumn, unchecked);
			initialValues.put(checkedColumn, checked);
			rowId = database.insert("EVENTS_INFO", null, initialValues);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.logException("Could not insert the event info, encountered an Exception.", e);
		} finally {
			// endTransaction commits only if setTransactionSuccessful ran; otherwise the insert is
			// rolled back.
			database.endTransaction();
		}
		database.close();
		return rowId;
	}

	/**
	 * Changes only a row owned by the current user. If the row belongs to someone else or does not
	 * exist, zero rows change and nothing reports it.
	 */
	public void updateUpdateTime(int idEvent, String lastUpdated) {
		SQLiteDatabase database = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(updateTimeColumn, lastUpdated);
		database.update("EVENTS_INFO", values, "_id = ? AND userId = ?", new String[] { Integer.toString(idEvent),
				SessionStore.getUserId() });
		database.close();
	}

	/**
	 * Stores the set as one string joined by "&&" in the set's iteration order; for example,
	 * {"VIP", "Pista"} can become VIP&&Pista, and an empty set stores an empty string. The set
	 * must be non-null and hold only Strings, or the iterator or the cast throws.
	 */
	public void setFilters(int idEvent, Set ticketSet) {
		SQLiteDatabase database = getWritableDatabase();
		ContentValues values = new ContentValues();
		StringBuffer fs = new StringBuffer();
		int i = 0;
		Iterator iter = ticketSet.iterator();
		String str = null;
		while (iter.hasNext()) {
			str = (String) iter.next();
			fs.append(str);
			// The counter leaves out the separator after the last element, so no trailing "&&" is
			// written.
			if (i < ticketSet.size() - 1) {
				fs.append("&&");
			}
			i++;
		}
		values.put("filters", fs.toString());
		database.update("EVENTS_INFO", values, "_id = ? AND userId = ?", new String[] { Integer.toString(idEvent),
				SessionStore.getUserId() });
		database.close();
	}

	/**
	 * Overwrites every server field and claims the row for the current user, matching on _id only.
	 * update_time and filters keep their values.
	 */
	public void updateEventWithUser(int id, String name, String start, String end, int qtdTickets, int sold, String logo, String hostName,
			String hostDescription, String address, String num, String alt, String neighborhood, String city, String state, String zipcode,
			String unchecked, String checked) {
		Logger.logMessage("Updating the userId column, as well. The event " + id + ". The new userId: " + SessionStore.getUserId());
		SQLiteDatabase database = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(userIdColumn, SessionStore.getUserId());
		values.put(nameColumn, name);
		values.put(startColumn, start);
		values.put(endColumn, end);
		values.put(ticketsCountColumn, qtdTickets);
		values.put(ticketsSoldColumn, sold);
		values.put(logoColumn, logo);
		values.put(hostNameColumn, hostName);
		values.put(hostDescriptionColumn, hostDescription);
		values.put(addressColumn, address);
		values.put(numColumn, num);
		values.put(altColumn, alt);
		values.put(neighborhoodColumn, neighborhood);
		values.put(cityColumn, city);
		values.put(stateColumn, state);
		values.put(zipcodeColumn, zipcode);
		values.put(uncheckedColumn, unchecked);
		values.put(checkedColumn, checked);
		database.update("EVENTS_INFO", values, "_id = ?", new String[] { Integer.toString(id) });
		database.close();
	}

	/**
	 * Unlike updateEventWithUser, this keeps userId as it is. A row owned by another user matches
	 * nothing, so nothing changes.
	 */
	public void updateEvent(int id, String name, String start, String end, int qtdTickets, int sold, String logo, String hostName, String hostDescription,
			String address, String num, String alt, String neighborhood, String city, String state, String zipcode, String unchecked, String checked) {
		SQLiteDatabase database = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(nameColumn, name);
		values.put(startColumn, start);
		values.put(endColumn, end);
		values.put(ticketsCountColumn, qtdTickets);
		values.put(ticketsSoldColumn, sold);
		values.put(logoColumn, logo);
		values.put(hostNameColumn, hostName);
		values.put(hostDescriptionColumn, hostDescription);
		values.put(addressColumn, address);
		values.put(numColumn, num);
		values.put(altColumn, alt);
		values.put(neighborhoodColumn, neighborhood);
		values.put(cityColumn, city);
		values.put(stateColumn, state);
		values.put(zipcodeColumn, zipcode);
		values.put(uncheckedColumn, unchecked);
		values.put(checkedColumn, checked);
		database.update("EVENTS_INFO", values, "_id = ? AND userId = ?", new String[] { Integer.toString(id),
				SessionStore.getUserId() });
		database.close();
	}
}

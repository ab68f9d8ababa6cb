package com.jalmebex.sympla.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.jalmebex.sympla.ParticipantsActivity;
import com.jalmebex.sympla.api.ParticipantsDownloadResult;
import com.jalmebex.sympla.model.EventInfo;
import com.jalmebex.sympla.model.Participant;

import java.util.HashSet;
import java.util.Set;

/**
 * Static holder for the three database helpers. Every method takes the class lock, so all calls
 * through here run one at a time. Each helper must be created by its init method first; apart from
 * getValueById, the methods dereference the helper directly and throw if it is still null.
 */
public class DatabaseManager {

	public static EventDatabase checkInHelper = null;
	public static EventsInfoHelper eventsInfoHelper = null;
	public static ParticipantDatabase ticketsHelper = null;

	public static synchronized Cursor query(String query) {
		return checkInHelper.searchByName(query);
	}

	public static synchronized void closeCheckInHelper() {
		if (checkInHelper != null) {
			checkInHelper.close();
		}
	}

	public static synchronized void deleteById(int id) {
		checkInHelper.touchLastUpdated(id);
	}

	public static synchronized void updateField(int id, String lastUpdated) {
		checkInHelper.setLastUpdated(id, lastUpdated);
	}

	public static synchronized void initCheckInHelper(Context context) {
		checkInHelper = new EventDatabase(context.getApplicationContext());
	}

	public static synchronized int countAll() {
		return checkInHelper.syncEvents();
	}

	public static synchronized Cursor queryAll() {
		return checkInHelper.listEvents();
	}

	/**
	 * Takes the ParticipantsActivity class lock while already holding this class's lock. Code that
	 * needs both locks must take them in this order, or two threads can block each other.
	 */
	public static synchronized ParticipantsDownloadResult getParticipantById(int eventId) {
		synchronized (ParticipantsActivity.class) {
			return ticketsHelper.fetchAndStoreParticipants(eventId);
		}
	}

	public static synchronized void initTicketsHelper(Context context) {
		ticketsHelper = new ParticipantDatabase(context.getApplicationContext());
	}

	public static synchronized int countTickets(int eventId) {
		return ticketsHelper.countCheckedIn(eventId);
	}
	
	public static synchronized int countTicketsById(int userId) {
		return ticketsHelper.countParticipants(userId);
	}

	public static synchronized Cursor queryTicketsById(int eventId) {
		return ticketsHelper.queryDistinctTicketNames(eventId);
	}

	/**
	 * Reads column 0 of each row. An empty cursor gives an empty set, and repeated names appear
	 * only once. The cursor is closed before returning.
	 */
	public static synchronized Set getTicketNameSet(int id) {
		Cursor tickets = DatabaseManager.queryTicketsById(id);
		Set resultSet = new HashSet();
		tickets.moveToFirst();
		while (!tickets.isAfterLast()) {
			resultSet.add(tickets.getString(0));
			tickets.moveToNext();
		}
		tickets.close();
		return resultSet;
	}

	public static synchronized Cursor queryTickets(int id, String query, Set ticketSet) {
		return ticketsHelper.searchParticipants(id, query, ticketSet);
	}

	public static synchronized Participant findParticipantByCode(int eventId, String code) {
		return ticketsHelper.findByTicketNumber(eventId, code);
	}

	public static synchronized Participant findParticipant(int eventId, String code, Set ticketNames) {
		return ticketsHelper.findByTicketNumberAndTickets(eventId, code, ticketNames);
	}

	public static synchronized Cursor queryByFilters(int id, Set ticketSet) {
		return ticketsHelper.queryParticipantsByTickets(id, ticketSet);
	}

	public static synchronized void closeTicketsHelper() {
		if (ticketsHelper != null) {
			ticketsHelper.close();
		}
	}

	public static synchronized int fillEventInfo(int eventId) {
		return eventsInfoHelper.fillEventInfo(eventId);
	}

	public static synchronized EventInfo getEventInfoById(int eventId) {
		return eventsInfoHelper.getEventInfoById2(eventId);
	}

	public static synchronized EventInfo getEventInfoByIdAndUser(int eventId) {
		return eventsInfoHelper.getEventInfoByIdAndUser2(eventId);
	}

	public static synchronized void initEventsInfoHelper(Context context) {
		eventsInfoHelper = new EventsInfoHelper(context.getApplicationContext());
	}

	public static synchronized void closeEventsInfoHelper() {
		if (eventsInfoHelper != null) {
			eventsInfoHelper.close();
		}
	}

	public static synchronized void updateUpdateTime(int eventId, String updateTime) {
		eventsInfoHelper.updateUpdateTime(eventId, updateTime);
	}

	public static synchronized void setFilters(int eventId, Set filters) {
		eventsInfoHelper.setFilters(eventId, filters);
	}

	public static synchronized ParticipantsDownloadResult getTicket(int eventId, String ticketId) {
		return ticketsHelper.syncParticipants(eventId, ticketId);
	}

	public static synchronized void updateTicket(int id, int userId, int participantId, int productId, String updateTime) {
		ticketsHelper.updateParticipantCheckIn(id, userId, participantId, productId, updateTime);
	}

	/**
	 * This is the only accessor that creates the helper on demand. With a null context and no
	 * helper yet, it returns null instead of throwing.
	 */
	public static synchronized String getValueById(int eventId, Context context) {
		initIfNeeded(context);
		return checkInHelper == null ? null : checkInHelper.getLastUpdated(eventId);
	}

	private static synchronized void initIfNeeded(Context context) {
		if (context != null && checkInHelper == null) {
			initCheckInHelper(context);
		}
	}

	/**
	 * Example: a_b% becomes %a\_b\%% and is then quoted as '%a\_b\%%', with any single quote
	 * doubled. The backslashes only escape where the LIKE clause declares ESCAPE '\'. A null
	 * argument throws.
	 */
	public static String toLikePattern(String searchString) {
		String withEscapedWildcards = searchString.replace("_", "\\_").replace("%", "\\%");
		String likePattern = "%" + withEscapedWildcards + "%";
		String escapedLikePattern = DatabaseUtils.sqlEscapeString(likePattern);
		return escapedLikePattern;
	}
}

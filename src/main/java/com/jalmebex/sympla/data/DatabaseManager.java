/*
 * Sends every database request in the app through static methods, each of which passes the call on
 * to one of three helpers: the events list, the per-event details, or the participants. Only the
 * application context is kept when a helper is built. Helpers may call back into this class while
 * its lock is held; this works because Java monitors are reentrant.
 */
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
 * getLastUpdated, the methods dereference the helper directly and throw if it is still null.
 */
public class DatabaseManager {

	/**
	 * These fields are public and not final, so other code can read or replace a helper without
	 * taking the class lock. Each field stays null until its init method runs.
	 */
	public static EventDatabase eventsHelper = null;
	public static EventsInfoHelper eventsInfoHelper = null;
	public static ParticipantDatabase participantsHelper = null;

	public static synchronized Cursor searchEvents(String name) {
		return eventsHelper.searchByName(name);
	}

	/**
	 * Does nothing when the helper is null. The field is not cleared afterwards, so later calls
	 * still reach the same helper object.
	 */
	public static synchronized void closeEventsHelper() {
		if (eventsHelper != null) {
			eventsHelper.close();
		}
	}

	public static synchronized void touchLastUpdated(int eventId) {
		eventsHelper.touchLastUpdated(eventId);
	}

	public static synchronized void setLastUpdated(int eventId, String lastUpdated) {
		eventsHelper.setLastUpdated(eventId, lastUpdated);
	}

	/**
	 * Stores the application context rather than the caller's context, so the helper does not keep
	 * an Activity reachable.
	 */
	public static synchronized void initEventsHelper(Context context) {
		eventsHelper = new EventDatabase(context.getApplicationContext());
	}

	public static synchronized int syncEvents() {
		return eventsHelper.syncEvents();
	}

	public static synchronized Cursor listEvents() {
		return eventsHelper.listEvents();
	}

	/**
	 * Takes the ParticipantsActivity class lock inside the DatabaseManager lock. While the
	 * download runs, it waits for and then blocks any code synchronized on ParticipantsActivity.
	 * Code that needs both locks must take them in this same order.
	 */
	public static synchronized ParticipantsDownloadResult downloadParticipants(int eventId) {
		synchronized (ParticipantsActivity.class) {
			return participantsHelper.fetchAndStoreParticipants(eventId);
		}
	}

	public static synchronized void initParticipantsHelper(Context context) {
		participantsHelper = new ParticipantDatabase(context.getApplicationContext());
	}

	/**
	 * EventsInfoHelper.getEventInfoByIdAndUser also reaches this method while the class lock is
	 * already held.
	 */
	public static synchronized int countCheckedIn(int eventId) {
		return participantsHelper.countCheckedIn(eventId);
	}
	
	public static synchronized int countParticipants(int eventId) {
		return participantsHelper.countParticipants(eventId);
	}

	public static synchronized Cursor queryTicketNames(int eventId) {
		return participantsHelper.queryDistinctTicketNames(eventId);
	}

	/**
	 * Gathers an event's distinct ticket names into a set. On an empty cursor, isAfterLast is
	 * already true, so the loop is skipped and an empty set is returned. Repeated names collapse
	 * into one entry in the HashSet. The cursor is closed before returning.
	 */
	public static synchronized Set getTicketNameSet(int id) {
		Cursor tickets = DatabaseManager.queryTicketNames(id);
		Set resultSet = new HashSet();
		tickets.moveToFirst();
		while (!tickets.isAfterLast()) {
			resultSet.add(tickets.getString(0));
			tickets.moveToNext();
		}
		tickets.close();
		return resultSet;
	}

	public static synchronized Cursor searchParticipants(int eventId, String search, Set ticketNames) {
		return participantsHelper.searchParticipants(eventId, search, ticketNames);
	}

	public static synchronized Participant findParticipantByCode(int eventId, String code) {
		return participantsHelper.findByTicketNumber(eventId, code);
	}

	public static synchronized Participant findParticipant(int eventId, String code, Set ticketNames) {
		return participantsHelper.findByTicketNumberAndTickets(eventId, code, ticketNames);
	}

	public static synchronized Cursor queryByFilters(int id, Set ticketSet) {
		return participantsHelper.queryParticipantsByTickets(id, ticketSet);
	}

	public static synchronized void closeParticipantsHelper() {
		if (participantsHelper != null) {
			participantsHelper.close();
		}
	}

	public static synchronized int fillEventInfo(int eventId) {
		return eventsInfoHelper.fillEventInfo(eventId);
	}

	public static synchronized EventInfo getEventInfoById(int eventId) {
		return eventsInfoHelper.getEventInfoById(eventId);
	}

	public static synchronized EventInfo getEventInfoByIdAndUser(int eventId) {
		return eventsInfoHelper.getEventInfoByIdAndUser(eventId);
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

	public static synchronized ParticipantsDownloadResult syncParticipants(int eventId, String lastUpdated) {
		return participantsHelper.syncParticipants(eventId, lastUpdated);
	}

	public static synchronized void updateParticipantCheckIn(int eventId, int participantId, int checkIn, int synced, String checkDate) {
		participantsHelper.updateParticipantCheckIn(eventId, participantId, checkIn, synced, checkDate);
	}

	/**
	 * The only method that creates its helper on demand. With a non-null context it runs
	 * initEventsHelper first. With a null context and no helper it returns null instead of
	 * throwing.
	 */
	public static synchronized String getLastUpdated(int eventId, Context context) {
		initIfNeeded(context);
		return eventsHelper == null ? null : eventsHelper.getLastUpdated(eventId);
	}

	private static synchronized void initIfNeeded(Context context) {
		if (context != null && eventsHelper == null) {
			initEventsHelper(context);
		}
	}

	/**
	 * Builds a quoted SQL literal for a LIKE substring match. It needs no lock because it touches
	 * no helper. For example, a_b becomes %a\_b% and then '%a\_b%', and sqlEscapeString doubles
	 * the quote in O'Neil. The backslashes act as escapes only if the query declares backslash as
	 * its ESCAPE character. A null argument throws at replace.
	 */
	public static String toLikePattern(String searchString) {
		String withEscapedWildcards = searchString.replace("_", "\\_").replace("%", "\\%");
		String likePattern = "%" + withEscapedWildcards + "%";
		String escapedLikePattern = DatabaseUtils.sqlEscapeString(likePattern);
		return escapedLikePattern;
	}
}

/*
 * Immutable holder for one participant of an event: ids, first and last name, ticket number and
 * name, check-in status and date, and a sync flag, all kept exactly as passed to the constructor
 * with no checks.
 */
package com.jalmebex.sympla.model;

/**
 * A row of PARTICIPANTS.
 */
public class Participant {

    private final int id;
    private final int eventId;
    private final int orderTicketTypeId;
    private final String firstName;
    private final String lastName;
    private final String ticketNumber;
    private final String ticketName;
    private final int checkInStatus;
    private final String checkInDate;
    private final int synced;

    public Participant(int id, int eventId, int orderTicketTypeId, String firstName, String lastName, String ticketNumber,
            String ticketName, int checkInStatus, String checkInDate, int synced) {
        this.id = id;
        this.eventId = eventId;
        this.orderTicketTypeId = orderTicketTypeId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.ticketNumber = ticketNumber;
        this.ticketName = ticketName;
        this.checkInStatus = checkInStatus;
        this.checkInDate = checkInDate;
        this.synced = synced;
    }

    public int getOrderTicketTypeId() {
        return orderTicketTypeId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Returns the ticketNumber field, while getTicketType below returns ticketName; these getter
     * names differ from the fields they read.
     */
    public String getTicketDetails() {
        return ticketNumber;
    }

    public String getTicketType() {
        return ticketName;
    }

    public int getCheckInStatus() {
        return checkInStatus;
    }

    public String getCheckInDate() {
        return checkInDate;
    }
}

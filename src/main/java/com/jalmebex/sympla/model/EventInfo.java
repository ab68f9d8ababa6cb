/*
 * Immutable holder for one event's ticket figures, host details and address parts, each set once
 * by the twenty-argument constructor. Total tickets and tickets sold are ints, while the check-in
 * count, unchecked count and last-update time stay as strings. getFilters is the only getter that
 * derives its result instead of returning the field as stored.
 */
package com.jalmebex.sympla.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A row of EVENTS_INFO: the figures of one event. filters holds the checked ticket names joined
 * with "&&", or null before they were first stored.
 */
public class EventInfo {

    private final int id;
    private final String name;
    private final String startDate;
    private final String endDate;
    private final int totalTickets;
    private final int ticketsSold;
    private final String logo;
    private final String hostName;
    private final String hostDescription;
    private final String address;
    private final String num;
    private final String alt;
    private final String neighborhood;
    private final String city;
    private final String state;
    private final String zipcode;
    private final String unchecked;
    private final String checkinCount;
    private final String lastUpdate;
    private final String filters;

    /**
     * Arguments go straight into fields without checks, so null strings pass through and the
     * getters return them unchanged.
     */
    public EventInfo(int id, String name, String startDate, String endDate, int totalTickets, int ticketsSold, String logo,
            String hostName, String hostDescription, String address, String num, String alt, String neighborhood, String city,
            String state, String zipcode, String unchecked, String checkinCount, String lastUpdate, String filters) {
        this.id = id;
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
        this.totalTickets = totalTickets;
        this.ticketsSold = ticketsSold;
        this.logo = logo;
        this.hostName = hostName;
        this.hostDescription = hostDescription;
        this.address = address;
        this.num = num;
        this.alt = alt;
        this.neighborhood = neighborhood;
        this.city = city;
        this.state = state;
        this.zipcode = zipcode;
        this.unchecked = unchecked;
        this.checkinCount = checkinCount;
        this.lastUpdate = lastUpdate;
        this.filters = filters;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public int getTotalTickets() {
        return totalTickets;
    }

    public int getTicketsSold() {
        return ticketsSold;
    }

    public String getLogo() {
        return logo;
    }

    public String getHostName() {
        return hostName;
    }

    public String getHostDescription() {
        return hostDescription;
    }

    public String getAddress() {
        return address;
    }

    public String getNum() {
        return num;
    }

    public String getAlt() {
        return alt;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZipcode() {
        return zipcode;
    }

    public String getUnchecked() {
        return unchecked;
    }

    public String getCheckinCount() {
        return checkinCount;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    /**
     * Builds a new HashSet on every call, so changing the result never touches the stored string;
     * order is lost and duplicates collapse. A null field stays null, so callers can tell filters
     * never stored from an empty selection: "" gives an empty set, "VIP&&Pista" gives {VIP,
     * Pista}, "VIP&&VIP" gives {VIP}.
     */
    public Set<String> getFilters() {
        if (filters == null) {
            return null;
        }
        Set<String> set = new HashSet<String>();
        // The length check skips splitting "", which would otherwise add one empty name to the
        // set.
        if (filters.length() > 0) {
            set.addAll(Arrays.asList(filters.split("&&")));
        }
        return set;
    }
}

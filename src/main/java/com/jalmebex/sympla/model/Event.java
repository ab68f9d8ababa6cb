/*
 * Immutable holder for one event's id, name, start and end, where the dates stay as the strings
 * given; only name, start and end have getters.
 */
package com.jalmebex.sympla.model;

/**
 * An event of the logged-in user, as stored in EVENTS.
 */
public class Event {

    private final int id;
    private final String name;
    private final String start;
    private final String end;

    public Event(int id, String name, String start, String end) {
        this.id = id;
        this.name = name;
        this.start = start;
        this.end = end;
    }

    public String getName() {
        return name;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }
}

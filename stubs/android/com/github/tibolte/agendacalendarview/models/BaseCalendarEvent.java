/*
 * Stand-in for the agenda calendar library's BaseCalendarEvent (not served by any registry here):
 * a plain CalendarEvent. Description, location and all-day are accepted but not shown.
 */
package com.github.tibolte.agendacalendarview.models;

import java.util.Calendar;

public class BaseCalendarEvent implements CalendarEvent {

    private long id;
    private final String title;
    private final int color;
    private final Calendar startTime;
    private final Calendar endTime;

    public BaseCalendarEvent(String title, String description, String location, int color,
                             Calendar startTime, Calendar endTime, boolean allDay) {
        this.title = title;
        this.color = color;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public Calendar getStartTime() {
        return startTime;
    }

    @Override
    public Calendar getEndTime() {
        return endTime;
    }
}

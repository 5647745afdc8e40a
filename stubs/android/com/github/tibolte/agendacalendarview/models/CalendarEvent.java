/*
 * Stand-in for the agenda calendar library's CalendarEvent (not served by any registry here): an
 * event with an id, a title, a colour and start/end times, as AgendaCalendarView shows it.
 */
package com.github.tibolte.agendacalendarview.models;

import java.util.Calendar;

public interface CalendarEvent {

    long getId();

    void setId(long id);

    String getTitle();

    int getColor();

    Calendar getStartTime();

    Calendar getEndTime();
}

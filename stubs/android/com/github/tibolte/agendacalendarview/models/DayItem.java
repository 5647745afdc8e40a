/*
 * Stand-in for the agenda calendar library's DayItem (not served by any registry here): one day of
 * the agenda, passed to CalendarPickerController.onDaySelected when its heading is tapped.
 */
package com.github.tibolte.agendacalendarview.models;

import java.util.Date;

public class DayItem {

    private final Date date;

    public DayItem(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }
}

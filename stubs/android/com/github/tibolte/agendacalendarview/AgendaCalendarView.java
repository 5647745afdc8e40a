/*
 * Stand-in for the agenda calendar library's AgendaCalendarView (not served by any registry here).
 * A scrolling list built in code: init() takes the events that overlap the days from minDate to
 * maxDate, groups them by day in date order (an event that began before minDate is listed under
 * minDate's day) and shows a heading per day followed by one row per event with its title.
 * Tapping a row calls the controller's onEventSelected(event); tapping a heading calls
 * onDaySelected(day).
 */
package com.github.tibolte.agendacalendarview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.tibolte.agendacalendarview.models.CalendarEvent;
import com.github.tibolte.agendacalendarview.models.DayItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class AgendaCalendarView extends ScrollView {

    private final LinearLayout list;

    public AgendaCalendarView(Context context) {
        this(context, null);
    }

    public AgendaCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void init(List<CalendarEvent> eventList, Calendar minDate, Calendar maxDate, Locale locale,
                     final CalendarPickerController calendarPickerController) {
        long firstDay = startOfDay(minDate.getTime());
        long lastDay = startOfDay(maxDate.getTime());

        // Day start (ms) -> events of that day, in the order given.
        TreeMap<Long, List<CalendarEvent>> days = new TreeMap<>();
        for (CalendarEvent event : eventList) {
            long start = startOfDay(event.getStartTime().getTime());
            long end = event.getEndTime() != null ? startOfDay(event.getEndTime().getTime()) : start;
            end = Math.max(start, end);
            if (start > lastDay || end < firstDay) {
                continue;
            }
            long day = Math.max(start, firstDay);
            List<CalendarEvent> dayEvents = days.get(day);
            if (dayEvents == null) {
                dayEvents = new ArrayList<>();
                days.put(day, dayEvents);
            }
            dayEvents.add(event);
        }

        list.removeAllViews();
        DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.FULL, locale);
        int padding = dp(12);
        for (Map.Entry<Long, List<CalendarEvent>> entry : days.entrySet()) {
            final Date date = new Date(entry.getKey());

            TextView heading = new TextView(getContext());
            heading.setText(dayFormat.format(date));
            heading.setTypeface(Typeface.DEFAULT_BOLD);
            heading.setPadding(padding, padding, padding, padding / 2);
            heading.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    calendarPickerController.onDaySelected(new DayItem(date));
                }
            });
            list.addView(heading);

            for (final CalendarEvent event : entry.getValue()) {
                TextView row = new TextView(getContext());
                row.setText(event.getTitle());
                if (event.getColor() != 0) {
                    row.setTextColor(event.getColor());
                }
                row.setPadding(padding * 2, padding / 2, padding, padding / 2);
                row.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        calendarPickerController.onEventSelected(event);
                    }
                });
                list.addView(row);
            }
        }
    }

    private static long startOfDay(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

/*
 * Shows the user's tasks on an agenda calendar. onCreate sets up the toolbar and navigation drawer
 * and fixes the visible date window, then fetches the tasks. The callback turns each task with
 * parsable dates into an event carrying the task's name, description, accent color and start and
 * due dates. It then initializes the calendar view with this activity as the picker controller.
 * Each event's id is its task's index in eventArrayList, so onEventSelected can map a tapped event
 * back to its Task and open it. Tapping the toolbar toggles the drawer, and drawer items are
 * passed to Zephyr.mainNavigation.
 */
package com.belvotix.dylank.zephyrprojectmanager.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.tibolte.agendacalendarview.AgendaCalendarView;
import com.github.tibolte.agendacalendarview.CalendarPickerController;
import com.github.tibolte.agendacalendarview.models.BaseCalendarEvent;
import com.github.tibolte.agendacalendarview.models.CalendarEvent;
import com.github.tibolte.agendacalendarview.models.DayItem;
import com.google.android.material.navigation.NavigationView;
import com.belvotix.dylank.zephyrprojectmanager.R;
import com.belvotix.dylank.zephyrprojectmanager.Task;
import com.belvotix.dylank.zephyrprojectmanager.User;
import com.belvotix.dylank.zephyrprojectmanager.VolleyCallback;
import com.belvotix.dylank.zephyrprojectmanager.Zephyr;
import com.belvotix.dylank.zephyrprojectmanager.ZephyrProjects;
import com.belvotix.dylank.zephyrprojectmanager.adapters.MemberAdapter;
import com.belvotix.dylank.zephyrprojectmanager.models.ZephyrSettings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        CalendarPickerController
{
    private Toolbar toolbar;
    private DrawerLayout drawer;
    private NavigationView navigationView;
    private ListView membersListView;

    private RelativeLayout loaderContainer;

    private MemberAdapter memberAdapter;
    private ArrayList<User> memberArrayList;

    private ZephyrSettings settings;
    public AgendaCalendarView mAgendaCalendarView;
    /**
     * The fetched tasks in server order. Event ids are indexes into this list, so it must not be
     * reordered after the calendar is initialized.
     */
    public ArrayList<Task> eventArrayList;
    private Context context;
    /**
     * Built from eventArrayList, minus tasks whose dates fail to parse.
     */
    public List<CalendarEvent> eventList;

    /**
     * Set to this and passed to init, so the view's day, event and scroll callbacks arrive in this
     * activity.
     */
    public CalendarPickerController calendarPickerController;

    public Calendar minDate;
    public Calendar maxDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        context = this;
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.calendar));
        getSupportActionBar().setIcon(R.drawable.ic_menu);

        settings = ZephyrProjects.getSettings();
        setupNavigationView();

        mAgendaCalendarView = (AgendaCalendarView) findViewById(R.id.agenda_calendar_view);

        minDate = Calendar.getInstance();
        maxDate = Calendar.getInstance();

        // On the 15th of month m, minDate becomes the 1st of month m−2 and maxDate the 15th of
        // month m one year later. The time of day keeps the current clock value in both.
        minDate.add(Calendar.MONTH, -2);
        minDate.set(Calendar.DAY_OF_MONTH, 1);
        maxDate.add(Calendar.YEAR, 1);

        eventList = new ArrayList<>();
        calendarPickerController = this;

        ZephyrProjects.getTasks(new VolleyCallback(){
            @Override
            public void run() {
                super.run();

                // Replaces the field with the callback's list. onEventSelected reads this field,
                // so it relies on this assignment.
                eventArrayList = (ArrayList<Task>) getArgument();

                ArrayList<CalendarEvent> new_event_list = new ArrayList<>();
                int event_id = 0;

                for (Task task:eventArrayList) {
                    // A task whose dates do not parse is left out; the others still show, and each
                    // event id stays its task's position in eventArrayList.
                    try {
                        // A pattern-only formatter parses into midnight of that day in the default
                        // time zone; a value that does not begin with a date in this form throws
                        // ParseException.
                        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                        Date dateStart = dateFormatter.parse(task.getDateStart());
                        Calendar startTime = Calendar.getInstance();
                        startTime.setTime(dateStart);

                        SimpleDateFormat dateEndFormatter = new SimpleDateFormat("yyyy-MM-dd");
                        Date dateEnd = dateEndFormatter.parse(task.getDateDue());
                        Calendar endTime = Calendar.getInstance();
                        endTime.setTime(dateEnd);

                        BaseCalendarEvent event = new BaseCalendarEvent(task.getName(), task.getDescription(),"",
                                ContextCompat.getColor(context, R.color.colorAccent), startTime, endTime, true
                        );

                        event.setId(event_id);
                        eventList.add(event);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    event_id = event_id + 1;
                }

                // Called once, after every task has been turned into an event, so the view sees
                // the whole list at once.
                mAgendaCalendarView.init(eventList, minDate, maxDate, Locale.getDefault(), calendarPickerController);
            }
        });
    }

    /**
     * No item ids are handled here; every selection goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void setupNavigationView() {

        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        ZephyrProjects.setupHeaderLayout(navigationView);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toolbar tap toggles the drawer at the start edge: it closes it if open, otherwise
        // opens it.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer.isDrawerOpen(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);
                } else {
                    drawer.openDrawer(Gravity.START);
                }
            }
        });

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returning false leaves the tapped item unmarked as selected in the drawer.
        Zephyr.mainNavigation(item.getItemId());
        drawer.closeDrawer(Gravity.START);
        return false;
    }

    /**
     * Tapping a day does nothing here.
     */
    @Override
    public void onDaySelected(DayItem dayItem) {

    }

    @Override
    public void onEventSelected(CalendarEvent event) {
        // The id was assigned as the task's position, so this cast and lookup return the same task
        // the event was built from.
        final int index = (int) event.getId();
        final Task eventTask = eventArrayList.get(index);

        ZephyrProjects.viewTask(eventTask);
    }

    @Override
    public void onScrollToDate(Calendar calendar) {

    }

    /**
     * Returning true without inflating a menu shows an empty options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}

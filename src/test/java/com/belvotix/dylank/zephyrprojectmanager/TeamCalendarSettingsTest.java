/*
 * Robolectric tests for the members list, the drawer's pro pages and the milestone dialog, the
 * calendar's agenda range, and saving the settings profile. Each test sets up the site store or
 * seeds records first and signs in. It then builds the activity and waits for its asynchronous
 * loads before reading views. The milestone test also rebuilds its page from a parcelled saved
 * state to check that the dialog comes back.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belvotix.dylank.zephyrprojectmanager.activities.CalendarActivity;
import com.belvotix.dylank.zephyrprojectmanager.activities.CustomFieldsActivity;
import com.belvotix.dylank.zephyrprojectmanager.activities.MembersActivity;
import com.belvotix.dylank.zephyrprojectmanager.activities.MilestonesActivity;
import com.belvotix.dylank.zephyrprojectmanager.activities.SettingsActivity;
import com.belvotix.dylank.zephyrprojectmanager.stubs.server.SiteStore;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Members, milestones (with the pro pages of the drawer), calendar, settings. */
public class TeamCalendarSettingsTest extends AppTestBase {

    /**
     * Asks the adapter for a fresh row with no view to reuse, so the text is what it would render
     * at that position without the list being laid out.
     */
    private static String rowText(ListView list, int position, int textId) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    @Test
    public void membersListTheTeam() {
        signIn("alice");
        MembersActivity members = Robolectric.buildActivity(MembersActivity.class).setup().get();
        ListView list = members.findViewById(R.id.membersListView);
        // The adapter is set only when the members have loaded, so its presence marks the end of
        // the load.
        waitFor("the members", () -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Alice Smith", rowText(list, 0, R.id.member_name));
        assertEquals("Bob Jones", rowText(list, 1, R.id.member_name));

        // A refused request still ends the loading (the plugin is gone: every route answers 404)
        site.setPluginActive(false);
        MembersActivity refused = Robolectric.buildActivity(MembersActivity.class).setup().get();
        // A fresh page is built after the site turns refusing, and the loader container must still
        // become GONE.
        waitFor("the loader to end", () -> refused.findViewById(R.id.tableLoaderContainer).getVisibility() == View.GONE);
    }

    @Test
    public void proUserOpensCustomFieldsAndMilestonesAndSeesAMilestonesTasksAndProjects() {
        // Turning on pro in the store is what lets the drawer open the custom fields and
        // milestones pages.
        site.store().pro = true;
        String project = seed("alice", "projects/create", "name", "Launch").get("id").getAsString();
        String task = seed("alice", "tasks/create", "name", "Write notes", "project", project).get("id").getAsString();
        // The milestone gets a name, a description, a project, and lists of task ids and project
        // ids that its dialog shows.
        site.store().addMilestone("Beta", "First users", project, Arrays.asList(task), Arrays.asList(project));
        TasksPage tasks = signIn("alice");

        NavigationView drawer = tasks.findViewById(R.id.navigation_view);
        // performIdentifierAction runs the drawer item as a tap would.
        drawer.getMenu().performIdentifierAction(R.id.nav_custom_fields, 0);
        expectStarted(CustomFieldsActivity.class);
        drawer.getMenu().performIdentifierAction(R.id.nav_milestones, 0);
        MilestonesActivity milestones = expectStarted(MilestonesActivity.class);

        // The milestones page lists its rows in a view whose id is membersListView.
        ListView list = milestones.findViewById(R.id.membersListView);
        waitFor("the milestones", () -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Beta", rowText(list, 0, R.id.milestone_name));
        // Clicking row 0 opens the milestone dialog, which is then found by its fragment tag.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        DialogFragment dialog = waitFor("the milestone dialog",
                () -> (DialogFragment) milestones.getSupportFragmentManager().findFragmentByTag("View Milestone Modal"));
        View view = waitFor("its view", dialog::getView);
        assertEquals("Beta", ((TextView) view.findViewById(R.id.name)).getText().toString());
        assertEquals("First users", ((TextView) view.findViewById(R.id.description)).getText().toString());
        ListView taskList = view.findViewById(R.id.taskList);
        ListView projectList = view.findViewById(R.id.projectList);
        // The dialog's lists hold Task and Project objects, so their names are read from the items
        // rather than from row views.
        assertEquals("Write notes", ((Task) taskList.getAdapter().getItem(0)).getName());
        assertEquals("Launch", ((Project) projectList.getAdapter().getItem(0)).getName());

        // Re-created by the framework from the saved state (parcelled, as the system keeps it), the
        // dialog shows the milestone again
        Bundle state = new Bundle();
        // The page goes through pause, stop, save and destroy in that order, so the bundle holds
        // what the system keeps when it drops an activity.
        started.pause().stop().saveInstanceState(state).destroy();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinding to the start is needed before reading the bundle back out of the parcel.
        parcel.setDataPosition(0);
        // The new page gets the old intent and the bundle read with the test's class loader, so
        // its saved classes resolve.
        MilestonesActivity again = Robolectric.buildActivity(MilestonesActivity.class, milestones.getIntent()).setup(parcel.readBundle(getClass().getClassLoader())).get();
        DialogFragment restored = waitFor("the re-created dialog",
                () -> (DialogFragment) again.getSupportFragmentManager().findFragmentByTag("View Milestone Modal"));
        View restoredView = waitFor("its view", restored::getView);
        assertEquals("Beta", ((TextView) restoredView.findViewById(R.id.name)).getText().toString());
        assertEquals("Launch", ((Project) ((ListView) restoredView.findViewById(R.id.projectList)).getAdapter().getItem(0)).getName());
    }

    @Test
    public void calendarShowsTasksFromTwoMonthsBackToAYearAheadAndOpensOne() {
        // The range is two months back to a year ahead. Old (3 months back) and Far (13 months
        // ahead) fall outside, while Last month (1 month back) and Soon (3 days ahead) fall
        // inside.
        LocalDate today = LocalDate.now();
        // A task whose date does not parse leaves the tasks after it shown
        seed("alice", "tasks/create", "name", "Someday", "start", "someday", "end", "someday");
        for (Object[] task : new Object[][] {{"Old", today.minusMonths(3)}, {"Last month", today.minusMonths(1)}, {"Soon", today.plusDays(3)}, {"Far", today.plusMonths(13)}}) {
            seed("alice", "tasks/create", "name", (String) task[0], "start", task[1].toString(), "end", task[1].toString());
        }
        signIn("alice");
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        // The agenda's first child is the list that holds the day headings and event rows, all of
        // them TextViews.
        ViewGroup agenda = (ViewGroup) ((ViewGroup) calendar.findViewById(R.id.agenda_calendar_view)).getChildAt(0);
        waitFor("the agenda", () -> agenda.getChildCount() > 0);
        List<String> rows = new ArrayList<>();
        TextView soon = null;
        for (int i = 0; i < agenda.getChildCount(); i++) {
            TextView row = (TextView) agenda.getChildAt(i);
            rows.add(row.getText().toString());
            // The "Soon" row is kept so it can be tapped after the range checks.
            if (row.getText().toString().equals("Soon")) {
                soon = row;
            }
        }
        // The collected rows are the failure message, so a miss shows what the agenda held.
        assertTrue(rows.toString(), rows.contains("Last month") && rows.contains("Soon"));
        assertFalse(rows.toString(), rows.contains("Old") || rows.contains("Far") || rows.contains("Someday"));

        soon.performClick();
        Intent opened = nextActivity();
        assertEquals(TaskSingle.class.getName(), opened.getComponent().getClassName());
        // The opened page receives the tapped task as a serializable extra under the key named by
        // task_obj.
        assertEquals("Soon", ((Task) opened.getSerializableExtra(calendar.getString(R.string.task_obj))).getName());
    }

    @Test
    public void settingsShowTheStoredProfileAndSaveItToTheSite() {
        // The store's user is changed before sign-in, so the settings page reads a description and
        // a cleared tasks flag from the site.
        SiteStore.User alice = site.store().user("alice");
        alice.description = "Designer";
        alice.notifyTasks = false;
        signIn("alice");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText name = settings.findViewById(R.id.settings_name);
        assertEquals("Alice Smith", name.getText().toString());
        assertEquals("alice@example.com", ((EditText) settings.findViewById(R.id.settings_email)).getText().toString());
        assertEquals("Designer", ((EditText) settings.findViewById(R.id.settings_description)).getText().toString());
        CheckBox all = settings.findViewById(R.id.settings_notify_all);
        assertTrue(all.isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.settings_notify_tasks)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.settings_notify_weekly)).isChecked());

        // Only the name and the "all" box change, so the save must keep the description and leave
        // the tasks and updates flags as they were.
        name.setText("Alice Cooper");
        all.setChecked(false);
        settings.findViewById(R.id.settings_save).performClick();
        assertEquals(settings.getString(R.string.settings_saved), toastText());
        assertEquals("Alice Cooper", alice.name);
        assertEquals("Designer", alice.description);
        // Clearing the "all" box is stored as notifyActivity false.
        assertFalse(alice.notifyActivity);
        assertFalse(alice.notifyTasks);
        assertTrue(alice.notifyUpdates);
    }
}

/*
 * Robolectric tests that drive the tasks page and the dashboard against a test site. Each test
 * seeds records as alice or bob through the site's routes, signs in and waits with waitFor for the
 * pages' asynchronous loads. It then checks the rendered rows and counters and the site's stored
 * state after taps. Pages are reached with navigate, and opened screens are checked with
 * expectStarted or nextActivity, which are read in the order the taps start them.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvotix.dylank.zephyrprojectmanager.utils.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The tasks page and the dashboard. */
public class TasksAndDashboardTest extends ProjectPagesTestBase {

    /**
     * Reads the name text from the row view that row() builds for position i.
     */
    private String name(ListView list, int i) {
        return ((TextView) row(list, i).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void tasksPageListsTheUsersTasksTicksOpensAndFiltersCompleted() throws Exception {
        // Alice's own task carries dates, and its end date is what the first row later shows as
        // the due date.
        seed("alice", "tasks/create", "name", "Write report", "start", "2031-03-01", "end", "2031-03-04");
        // Bob's task is kept by id: it stays out of alice's list but is fed to the adapter by hand
        // below.
        String bobs = seed("bob", "tasks/create", "name", "Bob's own").get("id").getAsString();
        // Created by bob but assigned to user id 1, and the test expects it in alice's list as the
        // second row after her own task.
        String assigned = seed("bob", "tasks/create", "name", "Review", "assignee", "1").get("id").getAsString();

        TasksPage page = signIn("alice");
        ListView list = page.findViewById(R.id.tasksListView);
        // The list fills only after the site answers, so this polls until both rows are there
        // rather than asserting at once.
        waitFor("alice's two tasks", () -> count(list) == 2);
        assertEquals("Write report", name(list, 0));
        assertEquals("Review", name(list, 1));
        assertEquals("2031-03-04", ((TextView) row(list, 0).findViewById(R.id.due_date)).getText().toString());

        // The adapter takes more tasks after the list was set, twice, and the list shows them
        TaskAdapter adapter = (TaskAdapter) list.getAdapter();
        // The stored record is turned into a string and re-parsed as an org.json object, the type
        // Task.fromJson takes.
        Task more = Task.fromJson(new JSONObject(site.store().get("tasks", bobs).toString()));
        adapter.add(more);
        assertEquals("Bob's own", name(list, 2));
        // The same Task added again gets its own row at position 3, so the adapter keeps
        // duplicates.
        adapter.add(more);
        assertEquals("Bob's own", name(list, 3));

        // Ticking the box completes the task at the site
        ((CheckBox) row(list, 1).findViewById(R.id.taskCompleted)).performClick();
        // The site stores completion as the string "1", so the check polls the store until the
        // tick's request lands.
        waitFor("the task to be completed", () -> "1".equals(site.store().get("tasks", assigned).get("completed").getAsString()));

        tap(list, 0);
        // Tapping row 0 opens the single-task page for "Write report", the task at that position.
        assertEquals("Write report", expectStarted(TaskSingle.class).this_task.getName());

        // The dashboard's completed-tasks shortcut lists only the completed one
        DashboardPage dashboard = navigate(page, R.id.nav_item_dashboard, DashboardPage.class);
        dashboard.findViewById(R.id.goto_completed_tasks).performClick();
        TasksPage completed = expectStarted(TasksPage.class);
        ListView completedList = completed.findViewById(R.id.tasksListView);
        // Only "Review" was ticked, so the filtered page shows one row.
        waitFor("the completed tasks", () -> count(completedList) == 1);
        assertEquals("Review", name(completedList, 0));
        // Following the shortcut finishes the dashboard, not just covers it.
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void dashboardShowsCountsOverdueTasksAndItsProjects() {
        // Website is kept by id so it can be put on the dashboard at the end of the seeding.
        String kept = seed("alice", "projects/create", "name", "Website").get("id").getAsString();
        seed("alice", "projects/create", "name", "Launch");
        // A completed task converted to a project gives a completed project
        String shipped = seed("alice", "tasks/create", "name", "Shipped").get("id").getAsString();
        seed("alice", "tasks/complete", "id", shipped, "complete", "1");
        // Converting the completed task "Shipped" gives 3 projects (Website, Launch, Shipped), 1
        // of them completed. It leaves 2 tasks (Late, Done), 1 of them completed: the numbers
        // asserted below.
        seed("alice", "tasks/convert", "id", shipped);
        // An end date in the past makes "Late" overdue, while "Done" has no end date and is not
        // listed.
        seed("alice", "tasks/create", "name", "Late", "end", "2020-01-02");
        String done = seed("alice", "tasks/create", "name", "Done").get("id").getAsString();
        seed("alice", "tasks/complete", "id", done, "complete", "1");
        seed("alice", "projects/add_to_dashboard", "id", kept);

        TasksPage tasks = signIn("alice");
        // The thread count is taken before the dashboard opens so any extra request queue would
        // show as a higher count.
        long threads = volleyThreads();
        DashboardPage dashboard = navigate(tasks, R.id.nav_item_dashboard, DashboardPage.class);
        TextView totalProjects = dashboard.findViewById(R.id.total_projects_text_view);
        waitFor("the statistics", () -> totalProjects.getText().toString().equals("3"));
        assertEquals("1", ((TextView) dashboard.findViewById(R.id.completed_projects_text_view)).getText().toString());
        assertEquals("2", ((TextView) dashboard.findViewById(R.id.total_tasks_text_view)).getText().toString());
        assertEquals("1", ((TextView) dashboard.findViewById(R.id.completed_tasks_text_view)).getText().toString());

        ListView overdue = dashboard.findViewById(R.id.overdue_tasks_list_view);
        assertEquals(1, count(overdue));
        // The dashboard and its project list use the app's one request queue
        settle();
        // The count must match only once pending work has settled.
        assertEquals(threads, volleyThreads());
        tap(overdue, 0);
        assertEquals("Late", expectStarted(TaskSingle.class).this_task.getName());

        // The dashboard's project card offers removal from the dashboard
        RecyclerView projects = dashboard.findViewById(R.id.recycler_view);
        assertEquals("Website", ((TextView) row(projects, 0).findViewById(R.id.name)).getText().toString());
        row(projects, 0).findViewById(R.id.overflow).performClick();
        pickFromPopupMenu(R.string.remove_from_dashboard);
        waitFor("the project to leave the dashboard", () -> site.store().user("alice").dashboard.isEmpty());
        // After removal the site's dashboard for alice is empty and the card list has no rows.
        assertEquals(0, count(projects));

        dashboard.findViewById(R.id.goto_projects).performClick();
        Intent projectsIntent = nextActivity();
        assertEquals(ProjectsPage.class.getName(), projectsIntent.getComponent().getClassName());
        // The plain projects shortcut passes no filter, unlike the completed one below, which
        // passes "completed".
        assertNull(projectsIntent.getStringExtra("filter_by"));
        dashboard.findViewById(R.id.goto_tasks).performClick();
        assertEquals(TasksPage.class.getName(), nextActivity().getComponent().getClassName());
        dashboard.findViewById(R.id.goto_completed_projects).performClick();
        Intent completedProjects = nextActivity();
        assertEquals(ProjectsPage.class.getName(), completedProjects.getComponent().getClassName());
        assertEquals("completed", completedProjects.getStringExtra("filter_by"));
    }

    @Test
    public void dashboardOfAnOldLoginShowsItsOwnUsersProjects() {
        String kept = seed("alice", "projects/create", "name", "Website").get("id").getAsString();
        seed("alice", "projects/add_to_dashboard", "id", kept);
        // The login method is saved before MainActivity is built, so the login screen signs in
        // with the old method.
        Settings.saveString("loginMethod", "old");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.website_url)).setText(site.url());
        ((EditText) main.findViewById(R.id.username)).setText("alice");
        ((EditText) main.findViewById(R.id.password)).setText("secret");
        main.findViewById(R.id.login_button).performClick();
        TasksPage tasks = expectStarted(TasksPage.class);
        // bob signs in with the old method elsewhere: the site knows alice's requests by their user_id
        seed("bob", "authenticate", "username", "bob", "password", "hunter2");

        // The dashboard is opened only after bob's sign-in, so its project request comes after the
        // site has seen another user.
        DashboardPage dashboard = navigate(tasks, R.id.nav_item_dashboard, DashboardPage.class);
        RecyclerView projects = dashboard.findViewById(R.id.recycler_view);
        waitFor("alice's dashboard project", () -> count(projects) == 1);
    }
}

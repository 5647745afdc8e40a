/*
 * Drives the projects page, its new-project and new-task popups, and a project's tabbed screen
 * through the app's real views against the test site, whose store each test seeds first and reads
 * back afterwards. A typical test signs in, opens the page or a project, acts on views, then waits
 * until the store or the views reach the expected state. Blocks synchronized on the store stage
 * actions that the app performs before the site's reply comes back. The tests under the rules
 * divider check task filtering, required fields and the create permissions.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.belvotix.dylank.zephyrprojectmanager.utils.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** The projects page with its new-project and new-task forms, and a project's tabs and menu; then their rules. */
public class ProjectsTest extends ProjectPagesTestBase {

    /**
     * Signs in as the given login, opens the projects page from the drawer, lets pending work
     * finish, and checks that the list shows exactly the given number of cards. The caller must
     * have seeded that many projects for the login; the required-fields test passes 0.
     */
    private ProjectsPage projectsPage(String login, int projects) {
        ProjectsPage page = navigate(signIn(login), R.id.nav_item_projects, ProjectsPage.class);
        settle();
        assertEquals(projects, count(page.findViewById(R.id.recycler_view)));
        return page;
    }

    /**
     * Reads the name label of card i, so it needs that card to exist in the list.
     */
    private String title(RecyclerView list, int i) {
        return ((TextView) row(list, i).findViewById(R.id.name)).getText().toString();
    }

    /** Opens a project from the projects page, then one of its tabs. */
    private ProjectSingle openProject(ProjectsPage page, int position, int tab) {
        // Tab indexes as the tests use them: 0 holds the overview fields, 1 the task list, 2 the
        // discussion and 3 the progress status; an index past the last tab makes getTabAt return
        // null and the select call fail.
        row(page.findViewById(R.id.recycler_view), position).performClick();
        ProjectSingle project = expectStarted(ProjectSingle.class);
        ((TabLayout) project.findViewById(R.id.tabs)).getTabAt(tab).select();
        return project;
    }

    private <D> D dialog(Class<D> type) {
        // The supplier yields null until the latest dialog is both of the asked type and showing,
        // so waitFor keeps asking until such a dialog is up, and the cast then cannot fail.
        return type.cast(waitFor("a dialog", () -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null));
    }
    /** The input inside a custom field's row. */
    private static EditText editText(View view) {
        // Depth-first search: it returns the view itself if it is an input, otherwise the first
        // input found among its children in child order, or null when there is none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The instanceof check sits in the loop condition, so a plain view with no children skips
        // the loop and yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Measures the view at exactly 720 by 1280 pixels and lays it out at the origin, so its
     * children have real bounds before the following clicks and dialogs act on them.
     */
    private void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
    }

    @Test
    public void projectsPageListsOpensAndOffersDashboardCopyAndDelete() {
        // Creation order is Docs, Website, Launch, and the list shows the newest first: Launch,
        // Website, Docs.
        seed("alice", "projects/create", "name", "Docs");
        // The seeded replies carry the new project's id, which later checks compare against.
        String website = seed("alice", "projects/create", "name", "Website").get("id").getAsString();
        String launch = seed("alice", "projects/create", "name", "Launch").get("id").getAsString();
        ProjectsPage page = projectsPage("alice", 3);
        RecyclerView list = page.findViewById(R.id.recycler_view);
        assertEquals("Launch", title(list, 0));
        assertEquals("Website", title(list, 1));

        // Card 0 is Launch, so the opened screen must carry Launch's id, name and title.
        row(list, 0).performClick();
        ProjectSingle single = expectStarted(ProjectSingle.class);
        assertEquals(launch, single.project_id);
        assertEquals("Launch", single.project_name);
        assertEquals("Launch", String.valueOf(single.getSupportActionBar().getTitle()));

        // The card's overflow menu adds the project to the dashboard, and the check reads Alice's
        // dashboard in the store.
        row(list, 0).findViewById(R.id.overflow).performClick();
        pickFromPopupMenu(R.string.add_to_dashboard);
        waitFor("the project on the dashboard", () -> site.store().user("alice").dashboard.contains(launch));

        // After a copy of the last card every card has moved down, so deleting the second card
        // removes that card from the list
        List<Integer> removed = new ArrayList<>();
        // Records the start position of every removal the adapter announces, so that the test can
        // check deletion removes one card at the right place.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed.add(positionStart);
            }
        });
        // Card 2 is Docs. Its copy appears at the top, giving Docs (copy), Launch, Website, Docs,
        // which is why the next check reads Docs at position 0.
        row(list, 2).findViewById(R.id.overflow).performClick();
        pickFromPopupMenu(R.string.copy_project);
        waitFor("the copy", () -> count(list) == 4);
        assertEquals("Docs", title(list, 0));
        assertEquals(4, site.store().all("projects").size());

        // After the shift, card 1 is Launch, so the test deletes Launch here and waits for its id
        // to leave the store.
        row(list, 1).findViewById(R.id.overflow).performClick();
        pickFromPopupMenu(R.string.delete_project);
        waitFor("the deletion", () -> site.store().get("projects", launch) == null);
        assertEquals(3, count(list));
        // A single removal announced at position 1 leaves Docs (copy), Website, Docs, so Website
        // moves up to position 1.
        assertEquals(Arrays.asList(1), removed);
        assertEquals("Website", title(list, 1));
        // The store keeps creation order: Docs, Website, then the copy, so index 1 is still
        // Website.
        assertEquals(website, site.store().all("projects").get(1).get("id").getAsString());
    }

    @Test
    public void newProjectIsCreatedWithItsType() {
        // The project list's reply is still on its way when the user creates a project
        TasksPage tasks = signIn("alice");
        // Navigation and dropReplies run while the store is locked, so the page opens and the form
        // is used before the list's reply arrives.
        ProjectsPage page;
        synchronized (site.store()) {
            page = navigate(tasks, R.id.nav_item_projects, ProjectsPage.class);
            dropReplies("/projects/&");
        }
        page.findViewById(R.id.new_project).performClick();
        View form = popup().getContentView();
        ((EditText) form.findViewById(R.id.project_name)).setText("Mobile app");
        ((EditText) form.findViewById(R.id.project_description)).setText("Phones first");
        // Choosing the board type must reach the stored project as "board".
        form.findViewById(R.id.project_type_board).performClick();
        form.findViewById(R.id.create_project).performClick();

        // The only project in the store is the new one, so index 0 is it, and the list must show
        // exactly one card.
        waitFor("the new project in the list", () -> count(page.findViewById(R.id.recycler_view)) == 1);
        JsonObject project = site.store().all("projects").get(0);
        assertEquals("Mobile app", project.get("name").getAsString());
        assertEquals("Phones first", project.get("description").getAsString());
        assertEquals("board", project.get("type").getAsString());
        // A successful create closes the popup.
        assertFalse(popup().isShowing());
    }

    @Test
    public void newTaskTakesMentionsDatesProjectAssigneesCustomFieldsAndTemplates() {
        // Set before any seeding, together with the two custom fields and the template that uses
        // the Ticket field.
        site.store().pro = true;
        String website = seed("alice", "projects/create", "name", "Website").get("id").getAsString();
        seed("alice", "projects/create", "name", "Launch");
        String ticket = seed("alice", "custom_fields/create", "name", "Ticket", "type", "text_field").get("id").getAsString();
        seed("alice", "custom_fields/create", "name", "Size", "type", "number_field");
        // The Bug template lists only the Ticket field, so picking it adds one row to the form.
        site.store().addTemplate("Bug", ticket);
        ProjectsPage page = projectsPage("alice", 2);

        // Opening the form offers the templates; the picked one adds its fields
        View fab = page.findViewById(R.id.new_task);
        // The button is clicked again on each attempt until the template chooser is the latest
        // dialog; the popup form opens alongside it.
        AlertDialog templates = waitFor("the template chooser", () -> {
            fab.performClick();
            return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
        });
        View form = popup().getContentView();
        // Picks the first template, Bug, which adds its single field row to the container.
        templates.getListView().performItemClick(null, 0, 0);
        LinearLayout fields = form.findViewById(R.id.custom_fields_container);
        assertEquals(1, fields.getChildCount());

        // The custom field button offers the site's fields
        form.findViewById(R.id.custom_field).performClick();
        // The field list is a dialog fragment found by its tag once it is attached.
        DialogFragment select = waitFor("the custom field list", () -> (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("fragment_custom_field_select"));
        // Tapping list position 1 adds a second row below the template's row; the first row gets a
        // ticket text and the second a number.
        tap(select.getView().findViewById(R.id.custom_fields_listview), 1);
        assertEquals(2, fields.getChildCount());
        editText(fields.getChildAt(0)).setText("BUG-7");
        editText(fields.getChildAt(1)).setText("3");

        ((EditText) form.findViewById(R.id.task_name)).setText("Fix login");
        EditText description = form.findViewById(R.id.task_description);
        // The cursor is put at the end before "@bo" is appended, so the typed text looks like a
        // mention in progress and the mention list opens with one match.
        description.setText("Ask ");
        description.setSelection(description.length());
        description.getText().append("@bo");
        RecyclerView mentions = form.findViewById(R.id.mentions_list);
        assertEquals(View.VISIBLE, form.findViewById(R.id.newTaskMentions).getVisibility());
        assertEquals(1, count(mentions));
        // Picking the match replaces "@bo" with the user's full name, giving "Ask @Bob Jones".
        touch(mentions, 0);
        assertEquals("Ask @Bob Jones", description.getText().toString());
        // A user mentioned twice gets one link each time, and a word holding the name stays as it is
        description.setText("Ask @Bob Jones, cc @Bob Jones about Bobby");

        // Months are zero-based: month 4 is May, so the stored start begins "2030-05-17", and
        // month 5 with day 1 gives a due date of "2030-06-01".
        pickDate(form.findViewById(R.id.start_date), 2030, 4, 17);
        pickDate(form.findViewById(R.id.due_date), 2030, 5, 1);
        Spinner projects = form.findViewById(R.id.project_spinner);
        // Spinner position 1 holds Website, as the check on the stored project shows, though
        // Website was seeded first.
        projects.setSelection(1);
        // The form gets a size before the assignee dialog opens from it.
        layout(form);

        // Assignees: tick both users
        form.findViewById(R.id.selectAssigneeBtn).performClick();
        AlertDialog assignees = dialog(AlertDialog.class);
        // Position 1 is ticked before position 0, and the stored assignee string comes out as
        // "2,1".
        assignees.getListView().performItemClick(null, 1, 1);
        assignees.getListView().performItemClick(null, 0, 0);
        assignees.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main thread by the OK button before the task is created.
        shadowOf(Looper.getMainLooper()).idle();

        form.findViewById(R.id.create_task).performClick();
        JsonObject task = waitFor("the task at the site", () -> site.store().all("tasks").isEmpty() ? null : site.store().all("tasks").get(0));
        assertEquals("Fix login", task.get("name").getAsString());
        // Each "@Bob Jones" becomes "@[Bob](user:2) Jones" with the link covering the first name
        // only, while the plain word "Bobby" is left alone.
        assertEquals("Ask @[Bob](user:2) Jones, cc @[Bob](user:2) Jones about Bobby", task.get("description").getAsString());
        assertTrue(task.get("date_start").getAsString().startsWith("2030-05-17"));
        assertTrue(task.get("date_due").getAsString().startsWith("2030-06-01"));
        assertEquals(website, task.get("project").getAsString());
        assertEquals("2,1", task.get("assignee").getAsString());
        String customFields = task.get("custom_fields").getAsString();
        // Custom field values are sent as one JSON string, so the check searches that text for
        // both entered values; the message shows the whole string if it fails.
        assertTrue(customFields, customFields.contains("\"value\":\"BUG-7\"") && customFields.contains("\"value\":\"3\""));
        assertFalse(popup().isShowing());
    }

    @Test
    public void projectOverviewSavesEditsAndTasksTabOpensATask() {
        // Categories are stored as a JSON array string of ids, and the project starts with Design
        // only.
        String design = seed("alice", "categories/create", "name", "Design").get("id").getAsString();
        String ops = seed("alice", "categories/create", "name", "Ops").get("id").getAsString();
        String id = seed("alice", "projects/create", "name", "Website", "description", "Old", "categories", "[\"" + design + "\"]").get("id").getAsString();
        seed("alice", "tasks/create", "name", "Homepage", "project", id);
        ProjectsPage page = projectsPage("alice", 1);
        // Saved before the categories arrive, the project keeps its own
        ProjectSingle project;
        // While the store is locked, the project opens on its overview tab, its name changes and
        // it is saved, all before the category list has loaded.
        synchronized (site.store()) {
            project = openProject(page, 0, 0);
            ((EditText) project.findViewById(R.id.project_name)).setText("Website 1");
            project.findViewById(R.id.save_project_changes).performClick();
        }
        waitFor("the first save", () -> "Website 1".equals(stored("projects", id, "name")));
        // The first save must not wipe the categories the screen has not yet loaded.
        assertEquals("[\"" + design + "\"]", stored("projects", id, "categories"));

        LinearLayout categories = project.findViewById(R.id.project_categories);
        // One checkbox per category in creation order: Design first and ticked, then Ops.
        waitFor("the categories", () -> categories.getChildCount() == 2);
        assertTrue(((CheckBox) categories.getChildAt(0)).isChecked());
        ((CheckBox) categories.getChildAt(0)).setChecked(false);
        ((CheckBox) categories.getChildAt(1)).setChecked(true);
        EditText name = project.findViewById(R.id.project_name);
        // After the first save the name field still shows the saved name.
        assertEquals("Website 1", name.getText().toString());
        name.setText("Website 2");
        ((EditText) project.findViewById(R.id.project_description)).setText("New text");
        // Month 0 is January, so the stored due date must begin "2031-01-09".
        pickDate(project.findViewById(R.id.project_due), 2031, 0, 9);
        project.findViewById(R.id.save_project_changes).performClick();
        waitFor("the saved project", () -> site.store().get("projects", id).get("name").getAsString().equals("Website 2"));
        JsonObject saved = site.store().get("projects", id);
        assertEquals("New text", saved.get("description").getAsString());
        // Unticking Design and ticking Ops leaves an array holding only Ops' id.
        assertEquals("[\"" + ops + "\"]", saved.get("categories").getAsString());
        assertTrue(saved.toString(), saved.get("date_due").getAsString().startsWith("2031-01-09"));

        ((TabLayout) project.findViewById(R.id.tabs)).getTabAt(1).select();
        // The tasks tab is waited for because its list view appears only after the tab's content
        // is created; tapping the first row opens that task's screen with its name as title.
        ListView tasks = waitFor("the tasks tab", () -> project.findViewById(R.id.task_list));
        tap(tasks, 0);
        assertEquals("Homepage", String.valueOf(expectStarted(TaskSingle.class).getSupportActionBar().getTitle()));
    }

    @Test
    public void projectDiscussionLoadsSendsAndRelaysLiveMessages() throws Exception {
        String id = seed("alice", "projects/create", "name", "Website").get("id").getAsString();
        // Bob posts the message, so Alice's discussion starts with one entry.
        seed("bob", "projects/message", "project_id", id, "message", "Hello team");
        ProjectSingle project = openProject(projectsPage("alice", 1), 0, 2);
        ListView list = waitFor("the discussion tab", () -> project.findViewById(R.id.discussion_list));
        waitFor("the loaded message", () -> count(list) == 1);
        assertEquals("Hello team", ((TextView) row(list, 0).findViewById(R.id.message)).getText().toString());

        // A second client of the relay in the room the app joins
        IO.Options options = new IO.Options();
        // forceNew gives this client its own connection instead of sharing one with the app's
        // socket.
        options.forceNew = true;
        Socket other = IO.socket(site.realtimeUrl(), options);
        List<JSONObject> received = new CopyOnWriteArrayList<>();
        other.on("new-message", args -> received.add((JSONObject) args[0]));
        // The socket's callbacks run off the test thread, so the flags and the received list use
        // thread-safe holders.
        AtomicReference<Boolean> connected = new AtomicReference<>(false);
        other.on(Socket.EVENT_CONNECT, args -> connected.set(true));
        other.connect();
        try {
            waitFor("the second client", connected::get);
            // Messages reach only sockets already in the room: wait for the relay's acknowledgement of the join
            AtomicReference<Boolean> joined = new AtomicReference<>(false);
            // The room is named by the site URL from the app's settings, and the acknowledgement
            // callback marks the join as done.
            other.emit("join", new Object[]{ZephyrProjects.getSettings().getSiteUrl()}, args -> joined.set(true));
            waitFor("the second client in the room", joined::get);

            ((EditText) project.findViewById(R.id.message_textview)).setText("Deploy at 5");
            project.findViewById(R.id.send_message).performClick();
            // The sent message joins the list and becomes the second stored message, after Bob's.
            waitFor("the sent message in the list", () -> count(list) == 2);
            assertEquals("Deploy at 5", site.store().all("messages").get(1).get("message").getAsString());
            JSONObject relayed = waitFor("the relayed message", () -> received.isEmpty() ? null : received.get(0));
            assertEquals("Deploy at 5", relayed.getJSONObject("comment").getString("message"));

            // Copies the relayed JSON through its text, so edits made for the next messages do not
            // change the received object.
            JSONObject live = new JSONObject(relayed.toString());
            live.getJSONObject("comment").put("message", "On it").put("user_id", "2").put("username", "Bob Jones");
            // Sent to the same room the app joined, and shown at row 0, so the newest message
            // comes first.
            other.emit("new-message", ZephyrProjects.getSettings().getSiteUrl(), live);
            waitFor("the live message", () -> count(list) == 3);
            assertEquals("On it", ((TextView) row(list, 0).findViewById(R.id.message)).getText().toString());

            // Paged away and back, the tab loads again; a live message that comes before the load
            // is shown, once
            TabLayout tabs = project.findViewById(R.id.tabs);
            ListView again;
            // With the store locked, the tab is left and reopened and a live message arrives
            // before the stored messages reload.
            synchronized (site.store()) {
                tabs.getTabAt(0).select();
                tabs.getTabAt(2).select();
                again = waitFor("the discussion tab again", () -> project.findViewById(R.id.discussion_list));
                live.getJSONObject("comment").put("message", "Still on it");
                other.emit("new-message", ZephyrProjects.getSettings().getSiteUrl(), live);
                waitFor("the live message before the load", () -> count(again) > 0);
            }
            waitFor("the loaded messages", () -> count(again) >= 3);
            // Pending work is finished before the exact count, so a late duplicate of the live
            // message would make the count of 3 fail.
            settle();
            assertEquals(3, count(again));
            assertEquals("Still on it", ((TextView) row(again, 0).findViewById(R.id.message)).getText().toString());
        } finally {
            // The extra client disconnects even when a check fails.
            other.disconnect();
        }
    }

    @Test
    public void projectProgressSavesStatusAndMenuAddsCopiesAndDeletes() {
        String id = seed("alice", "projects/create", "name", "Website").get("id").getAsString();
        // The seeded status and colour come back as a JSON string under the project's status
        // field.
        seed("alice", "projects/update_status", "id", id, "status", "Late", "color", "red");
        ProjectSingle project = openProject(projectsPage("alice", 1), 0, 3);
        EditText status = waitFor("the progress tab", () -> project.findViewById(R.id.projectStatusEditText));
        // Showing the saved status saves it once, with its colour
        settle();
        // After the tab shows the saved status, the stored value is exactly the status and colour
        // as JSON.
        assertEquals("{\"status\":\"Late\",\"color\":\"red\"}", site.store().get("projects", id).get("status").getAsString());
        // Typing saves without any button; the check waits only for the new text to appear in the
        // stored value.
        status.setText("On track");
        waitFor("the saved text", () -> site.store().get("projects", id).get("status").getAsString().contains("On track"));
        project.findViewById(R.id.statusGreen).performClick();
        waitFor("the saved status", () -> site.store().get("projects", id).get("status").getAsString().contains("green"));
        assertEquals("{\"status\":\"On track\",\"color\":\"green\"}", site.store().get("projects", id).get("status").getAsString());

        // These entries come from the project screen's options menu, clicked through Robolectric's
        // activity shadow.
        shadowOf(project).clickMenuItem(R.id.action_add_to_dashboard);
        waitFor("the project on the dashboard", () -> site.store().user("alice").dashboard.contains(id));
        shadowOf(project).clickMenuItem(R.id.action_copy_project);
        waitFor("the copy", () -> site.store().all("projects").size() == 2);

        shadowOf(project).clickMenuItem(R.id.action_delete_project);
        // Deleting asks first, and only the positive button deletes; the screen then finishes.
        AlertDialog confirm = dialog(AlertDialog.class);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", () -> site.store().get("projects", id) == null);
        waitFor("the project to close", project::isFinishing);
    }

    // ---- rules ----

    @Test
    public void completedFiltersKeepOnlyCompletedTasksAndProjects() throws Exception {
        // Names are "t" plus the completed value: "t1", "t0" and plain "t" for the empty value.
        ArrayList<Task> tasks = new ArrayList<>();
        for (String completed : new String[] {"1", "0", ""}) {
            tasks.add(Task.fromJson(new JSONObject().put("name", "t" + completed).put("completed", completed)));
        }
        // Each filter returns a single task, so the task with an empty value counts as neither
        // completed nor not completed.
        assertEquals("t1", Task.filterByCompleted(tasks, true).get(0).getName());
        assertEquals(1, Task.filterByCompleted(tasks, true).size());
        assertEquals("t0", Task.filterByCompleted(tasks, false).get(0).getName());
        assertEquals(1, Task.filterByCompleted(tasks, false).size());

        // The dashboard's completed-projects shortcut lists only completed projects
        seed("alice", "projects/create", "name", "Open");
        // The task is marked complete and then converted, which leaves two projects for Alice:
        // Open and Shipped.
        String shipped = seed("alice", "tasks/create", "name", "Shipped").get("id").getAsString();
        seed("alice", "tasks/complete", "id", shipped, "complete", "1");
        seed("alice", "tasks/convert", "id", shipped);
        ProjectsPage all = projectsPage("alice", 2);
        DashboardPage dashboard = navigate(all, R.id.nav_item_dashboard, DashboardPage.class);
        dashboard.findViewById(R.id.goto_completed_projects).performClick();
        ProjectsPage completed = expectStarted(ProjectsPage.class);
        RecyclerView list = completed.findViewById(R.id.recycler_view);
        // The completed-projects page is opened by the dashboard shortcut, so its list is read
        // only after pending work finishes.
        settle();
        assertEquals(1, count(list));
        assertEquals("Shipped", title(list, 0));
    }

    @Test
    public void newProjectAndNewTaskRefuseMissingRequiredFields() {
        // Three fields: a required text field, a number field with a default of 4, and a required
        // date field.
        site.store().pro = true;
        seed("alice", "custom_fields/create", "name", "Ticket", "type", "text_field", "required", "1");
        seed("alice", "custom_fields/create", "name", "Size", "type", "number_field", "default_value", "4");
        seed("alice", "custom_fields/create", "name", "Due", "type", "date_field", "required", "1");
        ProjectsPage page = projectsPage("alice", 0);

        page.findViewById(R.id.new_project).performClick();
        View projectForm = popup().getContentView();
        // An empty project name stops creation: the name field shows the prompt error and the
        // popup stays open.
        projectForm.findViewById(R.id.create_project).performClick();
        assertEquals(page.getString(R.string.task_name_prompt), ((EditText) projectForm.findViewById(R.id.project_name)).getError().toString());
        assertTrue(popup().isShowing());
        popup().dismiss();

        page.findViewById(R.id.new_task).performClick();
        View form = popup().getContentView();
        EditText name = form.findViewById(R.id.task_name);
        form.findViewById(R.id.create_task).performClick();
        assertEquals(page.getString(R.string.task_name_prompt), name.getError().toString());

        // A required custom field left empty stops the task too, a date field as well; a default is the field's value
        LinearLayout fields = form.findViewById(R.id.custom_fields_container);
        // Adds all three fields in list order, Ticket, Size, Due, running posted work after each
        // tap so each row exists before the next.
        for (int i = 0; i < 3; i++) {
            form.findViewById(R.id.custom_field).performClick();
            DialogFragment select = waitFor("the custom field list", () -> (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("fragment_custom_field_select"));
            tap(select.getView().findViewById(R.id.custom_fields_listview), i);
            shadowOf(Looper.getMainLooper()).idle();
        }
        EditText ticket = editText(fields.getChildAt(0));
        EditText due = editText(fields.getChildAt(2));
        // A field with a default shows it in its input when added.
        assertEquals("4", editText(fields.getChildAt(1)).getText().toString());
        name.setText("Fix login");
        form.findViewById(R.id.create_task).performClick();
        // Fields are checked in row order: the empty Ticket row is flagged first and the popup
        // stays open.
        assertEquals(page.getString(R.string.field_required_error), ticket.getError().toString());
        assertTrue(popup().isShowing());

        ticket.setText("BUG-7");
        form.findViewById(R.id.create_task).performClick();
        // String.valueOf makes a missing error compare as "null" rather than throw, so only the
        // Due row is reported once Ticket is filled.
        assertEquals(page.getString(R.string.field_required_error), String.valueOf(due.getError()));
        pickDate(due, 2030, 0, 2);
        // The form opened again before the reply keeps the fields added to it
        synchronized (site.store()) {
            form.findViewById(R.id.create_task).performClick();
            page.findViewById(R.id.new_task).performClick();
            form.findViewById(R.id.custom_field).performClick();
            DialogFragment select = waitFor("the custom field list", () -> (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("fragment_custom_field_select"));
            tap(select.getView().findViewById(R.id.custom_fields_listview), 0);
        }
        waitFor("the task at the site", () -> site.store().all("tasks").size() == 1);
        settle();
        // The first row is still present and editable after the reply, since the row added while
        // the form was reopened survives.
        editText(fields.getChildAt(0)).setText("BUG-8");
        assertTrue(site.store().all("projects").isEmpty());
        String customFields = site.store().all("tasks").get(0).get("custom_fields").getAsString();
        // The stored fields carry the default value 4 and the required flag.
        assertTrue(customFields, customFields.contains("\"value\":\"4\"") && customFields.contains("\"required\":\"1\""));
    }

    @Test
    public void createButtonsFollowTheSitesPermissions() {
        // Refusing task creation alone hides the new-task button but keeps the main button and the
        // new-project button.
        site.store().user("alice").permissions.put("create_tasks", false);
        TasksPage tasks = signIn("alice");
        waitFor("the permissions", () -> !Settings.getBoolean("can_create_tasks"));
        ProjectsPage page = navigate(tasks, R.id.nav_item_projects, ProjectsPage.class);
        assertEquals(View.VISIBLE, page.findViewById(R.id.fab).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.new_task).getVisibility());
        assertNotEquals(View.GONE, page.findViewById(R.id.new_project).getVisibility());

        // Another page fetches the permissions again
        site.store().user("alice").permissions.put("create_projects", false);
        DashboardPage dashboard = navigate(page, R.id.nav_item_dashboard, DashboardPage.class);
        waitFor("the permissions", () -> !Settings.getBoolean("can_create_projects"));
        ProjectsPage refused = navigate(dashboard, R.id.nav_item_projects, ProjectsPage.class);
        assertEquals(View.GONE, refused.findViewById(R.id.fab).getVisibility());
    }
}

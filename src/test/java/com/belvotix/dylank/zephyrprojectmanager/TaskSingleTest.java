/*
 * Robolectric tests that drive the task screen end to end against a local site: each test seeds
 * data through AppTestBase helpers, signs in, opens the task, selects a tab and works its views,
 * then checks what the site stored or what the lists show. The private helpers build seed
 * parameters and custom field JSON, select a tab and wait for its fragment's view, imitate typing,
 * tapping, dialog buttons and permission answers, and write files to hand back as picked. Several
 * tests hold the monitor of site.store() so the site's replies wait until the block ends, letting
 * the screen go on meanwhile or be torn down first. Lists in the discussion and timers show the
 * newest entry at position 0, which many assertions rely on.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvotix.dylank.zephyrprojectmanager.dialogs.other.FilePicker;
import com.belvotix.dylank.zephyrprojectmanager.fragments.TaskTimeTracking;
import com.belvotix.dylank.zephyrprojectmanager.models.Timer;
import com.belvotix.dylank.zephyrprojectmanager.utils.Settings;
import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A task (overview, subtasks, discussion, time tracking, menu) and the rules it rests on. */
public class TaskSingleTest extends AppTestBase {

    /**
     * Builds a flat key/value array for the create request: name and assignee come first, then the
     * extra pairs are copied in after them. For example, task("alice", "Logo", "custom_fields",
     * json) gives six entries: name, Logo, assignee, the user's id, custom_fields, json. The new
     * task's id is read from the site's reply.
     */
    private String task(String login, String name, String... more) {
        // The extras must come as key then value in turn, so the array is four longer than them.
        String[] params = new String[more.length + 4];
        params[0] = "name";
        params[1] = name;
        params[2] = "assignee";
        params[3] = site.store().user(login).id;
        System.arraycopy(more, 0, params, 4, more.length);
        return seed(login, "tasks/create", params).get("id").getAsString();
    }

    private static String field(String id, String name, String type, String value, String required) {
        // Values are joined in without escaping, so none may hold a quote or backslash.
        // field_values is always an empty string here, which is why the select field in the first
        // test is written out by hand with an array of options.
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"type\":\"" + type + "\",\"value\":\"" + value
                + "\",\"default_value\":\"\",\"field_values\":\"\",\"required\":\"" + required + "\"}";
    }

    /** Opens the task the way the app does (ZephyrProjects.viewTask), as the signed-in user. */
    private TaskSingle open(String id) throws Exception {
        // The stored task is turned to a string and parsed again with org.json, the type
        // Task.fromJson reads; viewTask then starts the screen, which expectStarted returns.
        ZephyrProjects.viewTask(Task.fromJson(new JSONObject(site.store().get("tasks", id).toString())));
        return expectStarted(TaskSingle.class);
    }


    /** Selects the tab and gives its fragment once its view is there. */
    private <F extends Fragment> F tab(TaskSingle single, int position, Class<F> type) {
        ((TabLayout) single.findViewById(R.id.tabs)).getTabAt(position).select();
        // The lambda gives null until a fragment of the type has a view, so the wait goes on; a
        // fragment of that type whose view is gone is skipped.
        return waitFor(type.getSimpleName(), () -> {
            for (Fragment fragment : single.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.getView() != null) return type.cast(fragment);
            }
            return null;
        });
    }

    /** Types text at the end of the field, as a keyboard does. */
    private static void type(EditText field, String text) {
        // The cursor goes to the end before appending through the Editable rather than setText, so
        // text watchers see an insertion at the cursor, as with keyboard input; this is what opens
        // the mention suggestions.
        field.setSelection(field.length());
        field.getText().append(text);
    }

    /** Taps the first suggestion of a mentions list. */
    private void tapFirst(RecyclerView list) {
        // Waits until the list has laid out at least one row.
        View row = waitFor("a suggestion", () -> list.getChildAt(0));
        // getX and getY are relative to the parent, so the point is the row's centre in the list's
        // own coordinates.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap, not a long press; the
        // RecyclerView gets its click from touch events rather than performClick.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Presses a dialog's positive button; dialogs hand the press to their listener through the main looper. */
    private static void ok(Dialog dialog) {
        // Dialogs come from either the AppCompat or the framework AlertDialog class; any other
        // dialog type fails the cast.
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        button.performClick();
        // Idling the main looper makes the listener run before this returns, so callers can assert
        // right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent picked(File file) {
        // A gallery reply carries the chosen file as a file URI in the intent's data.
        return new Intent().setData(Uri.fromFile(file));
    }

    private static File file(String name, String text) throws Exception {
        // Files go in the app's cache directory; an existing file of the same name is overwritten.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** Allows the permission that the screen asks for at the prompt, as the user does. */
    private void allow(Activity activity, String permission) {
        // Waits for the screen's permission request and checks that its first permission is the
        // expected one.
        ShadowActivity.PermissionsRequest asked = waitFor("the prompt", () -> shadowOf(activity).getLastRequestedPermission());
        assertEquals(permission, asked.requestedPermissions[0]);
        // Granting in the shadow application makes later permission checks by the screen pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // The result intent uses the framework's own extra keys; it holds a single granted result,
        // matching the single permission checked above.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED});
        // Calling Activity's hidden dispatchRequestPermissionsResult by reflection delivers the
        // answer with the request code the screen used, so its onRequestPermissionsResult runs as
        // after a real prompt.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, asked.requestCode), ClassParameter.from(Intent.class, answer));
    }

    /** A live message of the relay, as the site sends it for a new comment on the task. */
    private static JSONObject comment(String taskId, String id, String text) throws Exception {
        // The comment carries the task id as subject_id with subject "task", which is how a live
        // message is tied to the open task.
        JSONObject comment = new JSONObject().put("id", id).put("parent_id", "0").put("user_id", "2")
                .put("subject", "task").put("subject_id", taskId).put("message", text)
                .put("type", "message").put("date_created", "2024-05-01 10:00:00").put("username", "Bob Jones");
        // The comment is wrapped under a "comment" key, the same shape the app's own sent message
        // has when it reaches the other client.
        return new JSONObject().put("comment", comment);
    }

    private String uploaded(String url) {
        // The URL's leading site address is cut off, and the remaining path is looked up in the
        // site's file store; the stored bytes are read back as UTF-8 text.
        return new String(site.store().file(url.substring(site.url().length())).data, StandardCharsets.UTF_8);
    }

    @Test
    public void overviewEditsTheTaskAndUpdatesIt() {
        // With the added status the spinner holds two entries, so selecting position 1 picks it;
        // it is stored as "in-progress".
        site.store().addStatus("In Progress");
        String priority = "{\"id\":\"6\",\"name\":\"Priority\",\"type\":\"select_field\",\"value\":\"High\",\"default_value\":\"\",\"field_values\":[\"Low\",\"High\"],\"required\":\"0\"}";
        // Budget becomes child 0 of the custom fields container and Priority child 1.
        String id = task("alice", "Write report", "custom_fields", "[" + field("5", "Budget", "text_field", "", "0") + "," + priority + "]");
        TasksPage page = signIn("alice");
        ListView tasks = page.findViewById(R.id.tasksListView);
        // The task is opened from the tasks list, as a user does, rather than through open().
        waitFor("the task list", () -> tasks.getAdapter() != null && tasks.getCount() == 1);
        tasks.performItemClick(null, 0, 0);
        TaskSingle single = expectStarted(TaskSingle.class);
        View view = tab(single, 0, TaskOverview.class).getView();
        Spinner status = view.findViewById(R.id.status);
        waitFor("the statuses", () -> status.getCount() == 2);
        // The assignee button gets its listener only once the users have arrived.
        waitFor("the users", () -> view.findViewById(R.id.selectAssigneeBtn).hasOnClickListeners());

        ((EditText) view.findViewById(R.id.task_name)).setText("Final report");
        EditText description = view.findViewById(R.id.task_description);
        description.setText("Bob said: ask ");
        // "@bo" matches exactly one user, so the suggestion list shows one row.
        type(description, "@bo");
        RecyclerView mentions = view.findViewById(R.id.mentions_list);
        assertEquals(View.VISIBLE, mentions.getVisibility());
        assertEquals(1, mentions.getAdapter().getItemCount());
        tapFirst(mentions);
        // Tapping the suggestion replaces the typed "@bo" with "@" and the user's full name.
        assertEquals("Bob said: ask @Bob Jones", description.getText().toString());

        pickDate(view.findViewById(R.id.task_start), 2030, 0, 2);
        pickDate(view.findViewById(R.id.task_due), 2030, 0, 5);
        status.setSelection(1);
        view.findViewById(R.id.selectAssigneeBtn).performClick();
        AlertDialog assignees = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the assignee list is the second user; with the first user already assigned,
        // both are saved as "1,2".
        assignees.getListView().performItemClick(null, 1, 1);
        ok(assignees);
        ViewGroup fields = view.findViewById(R.id.custom_fields);
        ((TextInputLayout) fields.getChildAt(0)).getEditText().setText("1200");

        view.findViewById(R.id.updateTaskBtn).performClick();
        // The name is the first stored value checked, so waiting on it waits for the whole update.
        waitFor("the update", () -> "Final report".equals(stored("tasks", id, "name")));
        // Only the mention becomes a link, not the same name as plain text
        assertEquals("Bob said: ask @[Bob](user:2) Jones", stored("tasks", id, "description"));
        // Dates picked with zero-based months: 2030, 0, 2 is stored as 2030-01-02 followed by a
        // time.
        assertTrue(stored("tasks", id, "date_start").startsWith("2030-01-02 "));
        assertTrue(stored("tasks", id, "date_due").startsWith("2030-01-05 "));
        assertEquals("in-progress", stored("tasks", id, "status"));
        assertEquals("1,2", stored("tasks", id, "assignee"));
        assertTrue(stored("tasks", id, "custom_fields").contains("\"value\":\"1200\""));
        // The select field keeps its saved option
        assertTrue(stored("tasks", id, "custom_fields").contains("\"value\":\"High\""));
        // After a successful update the toolbar title follows the new name.
        waitFor("the new title", () -> "Final report".equals(String.valueOf(((Toolbar) single.findViewById(R.id.toolbar)).getTitle())));
    }

    @Test
    public void overviewUploadsAnImageForAnImageField() throws Exception {
        // Reading storage is granted up front, so picking an image raises no prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String id = task("alice", "Logo", "custom_fields", "[" + field("7", "Artwork", "image", "", "0") + "]");
        signIn("alice");
        tab(open(id), 0, TaskOverview.class);
        // The screen turns: the restored tabs still get the picked image
        started.recreate();
        // After recreate the controller gives the new activity; views taken before the turn belong
        // to the old one, so the tab is looked up again.
        TaskSingle single = (TaskSingle) started.get();
        View view = tab(single, 0, TaskOverview.class).getView();
        ViewGroup fields = view.findViewById(R.id.custom_fields);
        // The image field's upload button is the container's second child.
        Button upload = (Button) fields.getChildAt(1);
        assertEquals("Upload Image", upload.getText().toString());

        upload.performClick();
        // The upload button must start an activity for a result with ACTION_PICK.
        Intent pick = waitFor("the gallery", () -> shadowOf(single).getNextStartedActivityForResult()).intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(single).receiveResult(pick, Activity.RESULT_OK, picked(file("logo.png", "PNG-DATA")));
        // The latest dialog, shown while uploading, closes once the upload is done.
        waitFor("the upload", () -> !ShadowDialog.getLatestDialog().isShowing());
        view.findViewById(R.id.updateTaskBtn).performClick();

        String url = waitFor("the image URL saved", () -> {
            String fieldsJson = stored("tasks", id, "custom_fields");
            // The image URL is the first field value that starts with "http".
            int at = fieldsJson.indexOf("\"value\":\"http");
            // at + 9 skips the nine characters of "value":" to the URL's first character; the URL
            // ends at the next quote. Until the update is saved no such value exists and the
            // lambda gives null.
            return at < 0 ? null : fieldsJson.substring(at + 9, fieldsJson.indexOf('"', at + 9));
        });
        assertTrue(url.endsWith("/logo.png"));
        assertEquals("PNG-DATA", uploaded(url));
    }

    @Test
    public void subtasksAreListedCreatedTickedAndOpened() throws Exception {
        String id = task("alice", "Plan trip");
        // This subtask is seeded first, so it stays at list position 0.
        String first = seed("alice", "tasks/subtasks/create", "task", id, "name", "Book flights",
                "description", "Window seat", "end", "2031-05-02").get("id").getAsString();
        signIn("alice");
        // The subtask list's reply is still on its way when the user creates a subtask
        View view;
        // While the site is held, the tab opens and its list request's reply is dropped, so no
        // list has come when the subtask is created.
        synchronized (site.store()) {
            view = tab(open(id), 1, TaskSubtasks.class).getView();
            dropReplies("/tasks/subtasks&");
        }
        ListView list = view.findViewById(R.id.subtask_list);

        // A subtask created before any list has come brings the whole list
        view.findViewById(R.id.createSubtaskBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Book hotel");
        ok(dialog);
        // Two rows means the create's reply filled the whole list, not just the new subtask.
        waitFor("the subtasks", () -> list.getAdapter() != null && list.getCount() == 2);
        assertEquals("Book flights", ((Task) list.getItemAtPosition(0)).getName());
        assertEquals("Book hotel", ((Task) list.getItemAtPosition(1)).getName());
        assertEquals(id, ((Task) list.getItemAtPosition(1)).getParentId());

        // A row reused for a subtask without description or due date shows neither, and binding
        // rows starts no request threads
        long threads = volleyThreads();
        // The row built for position 0 is passed as the convertView for position 1, so it must
        // clear the description and due date the first subtask had.
        View reused = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals("Book hotel", ((TextView) reused.findViewById(R.id.name)).getText().toString());
        assertEquals("", ((TextView) reused.findViewById(R.id.description)).getText().toString());
        assertEquals("", ((TextView) reused.findViewById(R.id.due_date)).getText().toString());
        assertEquals(threads, volleyThreads());

        View row = waitFor("the rows", () -> list.getChildAt(0));
        row.findViewById(R.id.completed).performClick();
        // The checkbox saves completion to the site, where completed turns to "1".
        waitFor("the subtask completed", () -> "1".equals(stored("tasks", first, "completed")));
        // Tapping the row opens the subtask in a new TaskSingle.
        row.findViewById(R.id.task_item).performClick();
        assertEquals("Book flights", expectStarted(TaskSingle.class).this_task.getName());
    }

    @Test
    public void discussionLoadsAndSendsAMessageWithAMention() throws Exception {
        String id = task("alice", "Launch");
        // A message seeded by the second user is the one the discussion loads.
        seed("bob", "tasks/message", "task_id", id, "message", "First draft is up");
        signIn("alice");
        TaskSingle single = open(id);
        View view = tab(single, 2, TaskDiscussion.class).getView();
        ListView list = view.findViewById(R.id.discussion_list);
        waitFor("the discussion", () -> list.getAdapter() != null && list.getCount() == 1);
        assertEquals("First draft is up", ((Message) list.getItemAtPosition(0)).getMessage());

        RecyclerView mentions = view.findViewById(R.id.mentions_list);
        waitFor("the users", () -> mentions.getAdapter() != null);
        EditText text = view.findViewById(R.id.message_textview);
        text.setText("Thanks ");
        // Upper-case "@BO" still matches, so matching ignores case.
        type(text, "@BO");
        tapFirst(mentions);
        assertEquals("Thanks @Bob Jones", text.getText().toString());
        view.findViewById(R.id.send_message).performClick();
        waitFor("the sent message", () -> list.getCount() == 2);
        // The sent message is at position 0, ahead of the older one, and keeps its mention in link
        // form.
        assertEquals("Thanks @[Bob](user:2) Jones", ((Message) list.getItemAtPosition(0)).getMessage());
        // Two messages: the seeded one and the one just sent.
        assertEquals(2, site.store().all("messages").size());

        // The user leaves the task before the site has answered the discussion's requests
        TaskSingle left = open(id);
        // With the site held, the discussion tab starts its requests and the activity is torn
        // down; settle then lets the held replies arrive after the screen is gone, which must
        // throw nothing.
        synchronized (site.store()) {
            tab(left, 2, TaskDiscussion.class);
            started.pause().stop().destroy();
        }
        settle();
    }

    @Test
    public void discussionUploadsACapturedPhotoAndAPickedFile() throws Exception {
        // External storage is marked mounted so the camera's output file can be placed there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The manifest's FileProvider, which Robolectric does not start by itself
        ProviderInfo provider = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("com.belvotix.dylank.zephyrprojectmanager.provider", PackageManager.GET_META_DATA);
        Robolectric.buildContentProvider(FileProvider.class).create(provider);
        String id = task("alice", "Site visit");
        signIn("alice");
        TaskSingle single = open(id);
        View view = tab(single, 2, TaskDiscussion.class).getView();
        ListView list = view.findViewById(R.id.discussion_list);
        // Waits for the discussion's first loads so the list starts empty and settled.
        settle();

        // The gallery opens once the user allows reading the storage; the site is slow, and the screen goes on meanwhile
        view.findViewById(R.id.fileUploadBtn).performClick();
        // The first file pick asks for storage access before the gallery opens.
        allow(single, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent pick = waitFor("the gallery", () -> shadowOf(single).getNextStartedActivityForResult()).intent;
        // The result is handed over while the site is held, so the screen must go on while the
        // upload waits.
        synchronized (site.store()) {
            shadowOf(single).receiveResult(pick, Activity.RESULT_OK, picked(file("notes.txt", "NOTES")));
        }
        waitFor("the file in the discussion", () -> list.getCount() == 1);
        // The message's first attachment URL points at the stored copy of the picked file.
        assertEquals("NOTES", uploaded(((Message) list.getItemAtPosition(0)).getAttachments().getString(0)));

        // Then photos (the camera allowed at the first prompt): the camera writes each to the place the app gives it
        // and replies with an empty intent, or none; the site is slow, and the screen goes on meanwhile
        for (Intent reply : new Intent[] {new Intent(), null}) {
            view.findViewById(R.id.cameraBtn).performClick();
            // The camera prompt comes only on the first pass; by the second the permission is
            // already granted.
            if (reply != null) allow(single, Manifest.permission.CAMERA);
            Intent capture = waitFor("the camera", () -> shadowOf(single).getNextStartedActivityForResult()).intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
            // The app passes where the photo goes in EXTRA_OUTPUT.
            Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            int before = list.getCount();
            // The count before makes each photo's text differ: "JPEG-1" on the first pass and
            // "JPEG-2" on the second.
            String photo = "JPEG-" + before;
            // The photo is written under the external storage root by the URI's last segment,
            // where the app reads it back.
            try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), output.getLastPathSegment()))) {
                out.write(photo.getBytes(StandardCharsets.UTF_8));
            }
            shadowOf(single).receiveResult(capture, Activity.RESULT_OK, reply);
            Button submit = ShadowDialog.getLatestDialog().findViewById(R.id.submit);
            // The submit button appears only once the photo's details are ready.
            waitFor("the photo's details", () -> submit.getVisibility() == View.VISIBLE);
            synchronized (site.store()) {
                submit.performClick();
                // With the site held, the main looper runs 300 ms of posted work after submit, so
                // the screen goes on before any reply.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            }
            waitFor("the photo in the discussion", () -> list.getCount() == before + 1);
            assertEquals(photo, uploaded(((Message) list.getItemAtPosition(0)).getAttachments().getString(0)));
        }
        // Three messages: the file and the two photos.
        assertEquals(3, site.store().all("messages").size());

        // A row scrolled out and reused for another message shows that message's attachments only
        View row = list.getAdapter().getView(2, null, list);
        row = list.getAdapter().getView(0, row, list);
        ViewGroup attachments = row.findViewById(R.id.attachments);
        // Exactly one child, an image, means the file's attachment view was removed on reuse.
        assertEquals(1, attachments.getChildCount());
        assertTrue(attachments.getChildAt(0) instanceof ImageView);

        // Turned while the file dialog is shown: the screen is made again, dialog and all
        view.findViewById(R.id.fileUploadBtn).performClick();
        waitFor("the gallery", () -> shadowOf(single).getNextStartedActivityForResult());
        // The turn happens after the gallery was started, while the file dialog is showing.
        started.recreate();
        TaskSingle turned = (TaskSingle) started.get();
        waitFor("the file dialog again", () -> {
            // The picker is found by its fragment tag; its dialog must be showing again in the new
            // activity.
            Fragment picker = turned.getSupportFragmentManager().findFragmentByTag("File Picker");
            return picker instanceof FilePicker && ((FilePicker) picker).getDialog().isShowing();
        });
    }

    @Test
    public void discussionSendsAndReceivesLiveMessagesThroughTheRelay() throws Exception {
        String id = task("alice", "Release");
        signIn("alice");
        TaskSingle single = open(id);
        TaskDiscussion discussion;
        // The discussion's first request never answers (held at the site, then given up): messages come before it
        synchronized (site.store()) {
            discussion = tab(single, 2, TaskDiscussion.class);
            dropReplies("/tasks/discussion");
        }
        View view = discussion.getView();
        ListView list = view.findViewById(R.id.discussion_list);
        // Messages can only be relayed once the app's socket is connected.
        waitFor("the app at the relay", () -> ZephyrSocket.getSocket().connected());

        // The relay room is the site URL.
        String room = ZephyrProjects.getSettings().getSiteUrl();
        IO.Options options = new IO.Options();
        // forceNew gives this client its own connection instead of sharing one with the app's
        // socket to the same address.
        options.forceNew = true;
        Socket other = IO.socket(site.realtimeUrl(), options);
        BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        // Messages the relay forwards to this client queue up here.
        other.on("new-message", args -> received.add((JSONObject) args[0]));
        CountDownLatch joined = new CountDownLatch(1);
        try {
            other.connect();
            // The join's acknowledgement counts the latch down; without it in 10 seconds the test
            // fails.
            other.emit("join", room, (Ack) args -> joined.countDown());
            assertTrue(joined.await(10, TimeUnit.SECONDS));

            // The comment is sent as the site would send it for a new message on this task.
            other.emit("new-message", room, comment(id, "99", "Great news"));
            waitFor("the live message", () -> list.getCount() == 1);
            assertEquals("Great news", ((Message) list.getItemAtPosition(0)).getMessage());

            ((EditText) view.findViewById(R.id.message_textview)).setText("Shipping today");
            view.findViewById(R.id.send_message).performClick();
            // peek gives null until something arrives, so the wait goes on without taking the
            // message off the queue.
            JSONObject sent = waitFor("the app's message at the other client", received::peek);
            assertEquals("Shipping today", sent.getJSONObject("comment").getString("message"));
            // The app's relayed message carries the task id at its top level.
            assertEquals(id, sent.getString("id"));
            waitFor("the sent message", () -> list.getCount() == 2);
            assertEquals("Shipping today", ((Message) list.getItemAtPosition(0)).getMessage());

            // Away to the overview and back: the tab's view is made again, and each live message shows once
            tab(single, 0, TaskOverview.class);
            // Waiting for the old view to be gone means returning to the tab builds a new view.
            waitFor("the discussion's view gone", () -> discussion.getView() == null);
            ListView again = tab(single, 2, TaskDiscussion.class).getView().findViewById(R.id.discussion_list);
            settle();
            // The new view loads from the site, which holds only the sent message; the relayed
            // comment was only relayed and never stored.
            assertEquals(1, again.getCount());
            other.emit("new-message", room, comment(id, "100", "Tests pass"));
            other.emit("new-message", room, comment(id, "101", "Go live"));
            // Two new live messages on top of the one loaded make three; more would mean a message
            // was shown twice.
            waitFor("the live messages", () -> "Go live".equals(((Message) again.getItemAtPosition(0)).getMessage()));
            assertEquals(3, again.getCount());
            assertEquals("Tests pass", ((Message) again.getItemAtPosition(1)).getMessage());
        } finally {
            // The extra socket is disconnected even when an assertion fails.
            other.disconnect();
        }
    }

    @Test
    public void timeTrackingListsTimersAndAddsOne() throws Exception {
        String id = task("alice", "Audit");
        // A seeded two-hour timer gives the list its first row.
        seed("alice", "timers/create", "type", "task", "type_id", id, "hours", "2", "description", "Kick-off");
        signIn("alice");
        TaskTimeTracking opened = tab(open(id), 3, TaskTimeTracking.class);
        ListView firstList = opened.getView().findViewById(R.id.timerList);
        waitFor("the timers", () -> firstList.getAdapter() != null && firstList.getCount() == 1);
        opened.getView().findViewById(R.id.createTimerBtn).performClick();
        Dialog shown = waitFor("the timer dialog", ShadowDialog::getLatestDialog);

        // The screen turns with the dialog open: the dialog comes back, and the re-created tab's
        // timer list is still on its way when the timer is created
        TaskTimeTracking tracking;
        Dialog dialog;
        synchronized (site.store()) {
            // The turn, the restored dialog and the dropped list reply all happen while the site
            // is held.
            started.recreate();
            tracking = tab((TaskSingle) started.get(), 3, TaskTimeTracking.class);
            // The restored dialog is a new instance, so it is waited for as any dialog other than
            // the one shown before.
            dialog = waitFor("the restored timer dialog", () -> ShadowDialog.getLatestDialog() != shown ? ShadowDialog.getLatestDialog() : null);
            dropReplies("/timers&");
        }
        ListView list = tracking.getView().findViewById(R.id.timerList);
        ((EditText) dialog.findViewById(R.id.description)).setText("Review");
        ((EditText) dialog.findViewById(R.id.hours)).setText("1");
        ((EditText) dialog.findViewById(R.id.minutes)).setText("30");
        dialog.findViewById(R.id.createTimerBtn).performClick();
        waitFor("the new timer", () -> list.getCount() == 2);
        // The new timer is at position 0, ahead of the seeded one.
        Timer timer = (Timer) list.getItemAtPosition(0);
        assertEquals("Review", timer.getDescription());
        // 1 hour and 30 minutes is 3600 + 1800 = 5400 seconds.
        assertEquals(Integer.valueOf(5400), timer.getTotalTime());
        View row = list.getAdapter().getView(0, null, list);
        // The row shows the total as hours and minutes: 5400 seconds is "01:30".
        assertEquals("01:30", ((TextView) row.findViewById(R.id.time)).getText().toString());
        // Two timers: the seeded one and the new one.
        assertEquals(2, site.store().all("timers").size());

        // Closing the dialog before the site answers still lists the new timer
        tracking.getView().findViewById(R.id.createTimerBtn).performClick();
        Dialog another = waitFor("another timer dialog", () -> ShadowDialog.getLatestDialog() != dialog ? ShadowDialog.getLatestDialog() : null);
        ((EditText) another.findViewById(R.id.hours)).setText("2");
        synchronized (site.store()) { // the site answers once the dialog is gone
            // Create is pressed, then the dialog is dismissed and the looper idled, all before the
            // site may answer.
            another.findViewById(R.id.createTimerBtn).performClick();
            another.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The reply still reaches the list after the dialog is gone.
        waitFor("the third timer", () -> list.getCount() == 3);
    }

    @Test
    public void menuCopiesConvertsAndDeletesWithConfirmation() throws Exception {
        String id = task("alice", "Migrate");
        String other = task("alice", "Clean up");
        signIn("alice");
        TaskSingle single = open(id);
        // Copy shows a toast and adds a third task next to the two seeded ones.
        clickMenu(single, R.id.action_copy);
        assertEquals(single.getString(R.string.task_copied), toastText());
        assertEquals(3, site.store().all("tasks").size());

        clickMenu(single, R.id.action_convert_to_project);
        // Converting creates one project that takes the task's name.
        waitFor("the project", () -> site.store().all("projects").size() == 1);
        assertEquals("Migrate", site.store().all("projects").get(0).get("name").getAsString());

        TaskSingle second = open(other);
        clickMenu(second, R.id.action_delete);
        // Delete first asks; while the dialog shows, the task is still stored.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(site.store().get("tasks", other));
        // Confirming removes the task and returns to the tasks list.
        ok(ShadowDialog.getLatestDialog());
        expectStarted(TasksPage.class);
        assertNull(site.store().get("tasks", other));
        // The deleted task's screen is closed, so back does not return to it
        assertTrue(second.isFinishing());
    }

    // ---- rules ----

    @Test
    public void editorIsShownOnlyWithEditRightsAndDeleteOnlyWhenAllowed() throws Exception {
        // The HTML description is shown with its tags removed in the viewer.
        String id = task("alice", "Budget", "description", "<b>Q3</b> numbers");
        // The second user loses the rights to edit tasks, edit assigned tasks and add custom
        // fields.
        site.store().user("bob").permissions.put("edit_tasks", false);
        site.store().user("bob").permissions.put("edit_assigned_tasks", false);
        site.store().user("bob").permissions.put("add_custom_fields", false);
        signIn("bob");
        // Sign-in saves the user's rights to Settings; the task is opened only once they have
        // come.
        waitFor("bob's permissions", () -> !Settings.getBoolean("can_edit_tasks"));
        TaskSingle single = open(id);
        View view = tab(single, 0, TaskOverview.class).getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.taskViewer).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.taskEditor).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.updateTaskBtn).getVisibility());
        assertEquals("Q3 numbers", ((TextView) view.findViewById(R.id.taskViewDescription)).getText().toString());
        // A task without a due date shows "Not set".
        assertEquals("Not set", ((TextView) view.findViewById(R.id.taskViewDue)).getText().toString());
        waitFor("the assignee's name", () -> ((TextView) view.findViewById(R.id.taskViewAssignee)).getText().toString().startsWith("Alice Smith"));
        // Delete stays visible because no delete refusal has been saved yet.
        assertTrue(menuItem(single, R.id.action_delete).isVisible());

        // Editing assigned tasks is enough for the editor; a delete refusal hides the menu item
        Settings.saveBoolean("can_edit_assigned_tasks", true);
        Settings.saveBoolean("can_delete_tasks", false);
        TaskSingle editable = open(id);
        View editor = tab(editable, 0, TaskOverview.class).getView();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.taskEditor).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.taskViewer).getVisibility());
        // The add custom field button stays hidden because that right was denied.
        assertEquals(View.GONE, editor.findViewById(R.id.addCustomFieldBtn).getVisibility());
        assertFalse(menuItem(editable, R.id.action_delete).isVisible());
    }

    @Test
    public void mentionsListOnlyMatchingUsersAndOnlyKnownNamesBecomeLinks() throws Exception {
        String id = task("alice", "Party");
        signIn("alice");
        TaskSingle single = open(id);
        View view = tab(single, 2, TaskDiscussion.class).getView();
        ListView list = view.findViewById(R.id.discussion_list);
        RecyclerView mentions = view.findViewById(R.id.mentions_list);
        settle();
        EditText text = view.findViewById(R.id.message_textview);

        type(text, "@zed");
        // No user matches "@zed", so the suggestion list is hidden.
        assertEquals(View.GONE, mentions.getVisibility());
        text.setText("");
        // "@smi" matches a surname, so names are matched by more than their first word.
        type(text, "@smi");
        assertEquals(View.VISIBLE, mentions.getVisibility());
        assertEquals(1, mentions.getAdapter().getItemCount());
        tapFirst(mentions);
        type(text, " and @zed, Alice will call @Alice back");
        // The pick gives "@Alice Smith"; the rest is typed as plain text after it.
        assertEquals("@Alice Smith and @zed, Alice will call @Alice back", text.getText().toString());
        view.findViewById(R.id.send_message).performClick();
        waitFor("the sent message", () -> list.getCount() == 1);
        // Only "@" followed by a known first name becomes a link, with the rest of the name left
        // as text; "@zed" names no user and "Alice" lacks the "@", so both stay plain.
        assertEquals("@[Alice](user:1) Smith and @zed, Alice will call @[Alice](user:1) back",
                site.store().all("messages").get(0).get("message").getAsString());
    }

    @Test
    public void updateStopsAtAnEmptyRequiredField() throws Exception {
        // Both custom fields are required and empty: a text field first, then a date field.
        String id = task("alice", "Hire", "custom_fields", "[" + field("3", "Role", "text_field", "", "1") + ","
                + field("4", "Start", "date_field", "", "1") + "]");
        signIn("alice");
        TaskSingle single = open(id);
        View view = tab(single, 0, TaskOverview.class).getView();
        EditText role = ((TextInputLayout) ((ViewGroup) view.findViewById(R.id.custom_fields)).getChildAt(0)).getEditText();
        EditText start = ((TextInputLayout) ((ViewGroup) view.findViewById(R.id.custom_fields)).getChildAt(1)).getEditText();
        ((EditText) view.findViewById(R.id.task_name)).setText("Hire twice");
        view.findViewById(R.id.updateTaskBtn).performClick();
        // The first empty required field gets the error and nothing is sent, so the stored name
        // stays the same.
        assertEquals(single.getString(R.string.field_required_error), String.valueOf(role.getError()));
        assertEquals("Hire", stored("tasks", id, "name"));

        // A required date field stops the update as well
        role.setText("Lead");
        view.findViewById(R.id.updateTaskBtn).performClick();
        // With the text field filled, the date field is the one that stops the update.
        assertEquals(single.getString(R.string.field_required_error), String.valueOf(start.getError()));
        assertEquals("Hire", stored("tasks", id, "name"));

        // Once filled in, the update keeps the fields required
        pickDate(start, 2030, 5, 1);
        view.findViewById(R.id.updateTaskBtn).performClick();
        waitFor("the update", () -> "Hire twice".equals(stored("tasks", id, "name")));
        // The stored fields are passed as the message so a failure shows them.
        assertTrue(stored("tasks", id, "custom_fields"), stored("tasks", id, "custom_fields").contains("\"required\":\"1\""));
    }

    /** The toolbar's menu item, once the action bar has built the options menu. */
    private MenuItem menuItem(TaskSingle single, int id) {
        Toolbar toolbar = single.findViewById(R.id.toolbar);
        // The item is null until the action bar has built the menu, so the wait goes on until
        // then.
        return waitFor("the menu", () -> toolbar.getMenu().findItem(id));
    }
}

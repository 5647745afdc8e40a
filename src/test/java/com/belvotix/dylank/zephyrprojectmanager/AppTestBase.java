package com.belvotix.dylank.zephyrprojectmanager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.NetworkDispatcher;
import com.android.volley.RequestQueue;
import com.belvotix.dylank.zephyrprojectmanager.stubs.server.SiteStore;
import com.belvotix.dylank.zephyrprojectmanager.stubs.server.SiteStub;
import com.belvotix.dylank.zephyrprojectmanager.utils.Settings;
import com.squareup.picasso.PicassoProvider;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Runs the app under Robolectric against the site and relay stand-ins: a fresh site with the users
 * alice (Alice Smith) and bob (Bob Jones) for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected SiteStub site;
    /** The controller of the activity that expectStarted last started, to turn it. */
    protected ActivityController<? extends Activity> started;

    @Before
    public void startSite() throws Exception {
        site = SiteStub.start(0, 0, "alice:secret:Alice Smith", "bob:hunter2:Bob Jones");
        Robolectric.setupContentProvider(PicassoProvider.class, "com.belvotix.dylank.zephyrprojectmanager.com.squareup.picasso");
        // The app's relay host is a setting; point it at this machine's relay stand-in.
        Settings.saveString("realtime_url", site.realtimeUrl());
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /** Idles the main looper (where Volley delivers replies) until the value is there, or fails after 15 s. */
    protected <T> T waitFor(String what, Supplier<T> value) {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
        return null;
    }

    /** Waits until every request the app sent has had its reply delivered. */
    protected void settle() {
        RequestQueue queue = VolleyService.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        waitFor("the replies", () -> {
            int[] pending = {0};
            // A filter that cancels nothing counts this site's requests still in the (app-wide) queue
            queue.cancelAll(request -> request.getUrl().startsWith(site.url()) && ++pending[0] < 0);
            return pending[0] == 0;
        });
    }

    /** Drops the replies to the app's requests whose address has the part, as replies still on their way (with the site held). */
    protected void dropReplies(String part) {
        VolleyService.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().cancelAll(request -> request.getUrl().contains(part));
    }

    /** Number of running Volley network threads (each new request queue starts its own). */
    protected static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** Taps a toolbar menu item once the menu has it. */
    protected void clickMenu(Activity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        waitFor("the menu", () -> toolbar.getMenu().findItem(id));
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    /** The text of the latest toast: the app's own toast layout (Zephyr.notification) or a plain one. */
    protected String toastText() {
        Toast toast = waitFor("a toast", ShadowToast::getLatestToast);
        if (toast.getView() != null) {
            return ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next activity the app starts, from any context. */
    protected Intent nextActivity() {
        return waitFor("an activity to start", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    protected <A extends Activity> A expectStarted(Class<A> activity) {
        Intent intent = nextActivity();
        if (!intent.getComponent().getClassName().equals(activity.getName())) {
            fail("expected " + activity.getSimpleName() + " but " + intent.getComponent().getClassName() + " was started");
        }
        ActivityController<A> controller = Robolectric.buildActivity(activity, intent).setup();
        started = controller;
        return controller.get();
    }

    /** Saves a login the way the new sign-in does (site and an application password), then restarts the app at its launcher. */
    protected TasksPage signIn(String login) {
        SiteStore.User user = site.store().user(login);
        Settings.saveString("site", site.url());
        Settings.saveString(RuntimeEnvironment.getApplication().getString(R.string.pref_website), site.url());
        Settings.saveString("site_username", login);
        Settings.saveString("site_password", site.store().issueAppPassword(user, "tests"));
        Settings.saveString("loginMethod", "new");
        Robolectric.buildActivity(SplashActivity.class).setup();
        TasksPage page = expectStarted(TasksPage.class);
        assertNotNull(page);
        return page;
    }

    /** A value of a row the site stores, or null when the row is gone. */
    protected String stored(String table, String id, String key) {
        JsonObject row = site.store().get(table, id);
        return row == null ? null : row.get(key).getAsString();
    }

    /** Picks a date in the date picker that focusing the field opens. */
    protected void pickDate(EditText field, int year, int month, int day) {
        field.requestFocus();
        DatePickerDialog picker = waitFor("the date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (DatePickerDialog) ShadowDialog.getLatestDialog() : null);
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a route of the site as a user, as seeding (the site's own pages would do this). */
    protected JsonObject seed(String login, String route, String... keyValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return site.store().callAs(login, route, params).getAsJsonObject();
    }
}

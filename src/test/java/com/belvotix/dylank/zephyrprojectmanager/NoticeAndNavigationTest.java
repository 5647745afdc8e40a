package com.belvotix.dylank.zephyrprojectmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.belvotix.dylank.zephyrprojectmanager.activities.AuthActivity;
import com.belvotix.dylank.zephyrprojectmanager.activities.CalendarActivity;
import com.belvotix.dylank.zephyrprojectmanager.activities.CategoriesPage;
import com.belvotix.dylank.zephyrprojectmanager.activities.MembersActivity;
import com.belvotix.dylank.zephyrprojectmanager.activities.SettingsActivity;
import com.belvotix.dylank.zephyrprojectmanager.activities.ZephyrNoAccess;
import com.belvotix.dylank.zephyrprojectmanager.activities.ZephyrNoPlugin;
import com.belvotix.dylank.zephyrprojectmanager.activities.ZephyrNoPro;
import com.belvotix.dylank.zephyrprojectmanager.activities.ZephyrOutdated;
import com.belvotix.dylank.zephyrprojectmanager.utils.Settings;
import com.google.android.material.navigation.NavigationView;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** Notice screens, the navigation drawer, calls no screen uses yet, the push service; REST URL and settings rules. */
public class NoticeAndNavigationTest extends AppTestBase {

    private static NavigationView drawer(Activity page) {
        return page.findViewById(R.id.navigation_view);
    }

    /**
     * The drawer's header is header view 0; it holds the signed-in user's name, email and avatar.
     */
    private static String headerText(Activity page, int id) {
        return ((TextView) drawer(page).getHeaderView(0).findViewById(id)).getText().toString();
    }

    @Test
    public void noticeScreensOpenAndTheirButtonsWork() {
        // The no-plugin screen builds its browser link from the saved "site" setting.
        Settings.saveString("site", site.url());
        ZephyrNoPlugin noPlugin = Robolectric.buildActivity(ZephyrNoPlugin.class).setup().get();
        noPlugin.findViewById(R.id.loginViaWordpress).performClick();
        Intent browser = nextActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The expected address is the site's own with http replaced by https, followed by the
        // authorization page and its query.
        assertTrue(browser.getDataString().startsWith(site.url().replace("http://", "https://") + "/wp-admin/authorize-application.php?"));
        noPlugin.findViewById(R.id.backToLogin).performClick();
        // Back on this screen only finishes it; the other three also start MainActivity, which is
        // checked.
        assertTrue(noPlugin.isFinishing());

        ZephyrNoAccess noAccess = Robolectric.buildActivity(ZephyrNoAccess.class).setup().get();
        noAccess.findViewById(R.id.backToLogin).performClick();
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(noAccess.isFinishing());

        ZephyrNoPro noPro = Robolectric.buildActivity(ZephyrNoPro.class).setup().get();
        TextView link = noPro.findViewById(R.id.downloadLink);
        // The download text must hold exactly one link span; clicking it must open a view intent
        // for that span's own URL.
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.getText().length(), URLSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(link);
        Intent purchase = nextActivity();
        assertEquals(Intent.ACTION_VIEW, purchase.getAction());
        assertEquals(spans[0].getURL(), purchase.getDataString());
        noPro.findViewById(R.id.backToLogin).performClick();
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(noPro.isFinishing());

        ZephyrOutdated outdated = Robolectric.buildActivity(ZephyrOutdated.class).setup().get();
        outdated.findViewById(R.id.backToLogin).performClick();
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(outdated.isFinishing());
    }

    /** A small PNG stored at the site, as the address of an avatar. */
    private String uploadedImage() throws Exception {
        // An 8 by 8 RGB image encoded to PNG in memory with the JDK's ImageIO, giving real image
        // bytes for the avatar loader to decode.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        // Uploads are attached to a task, so one is seeded first and its id taken from the create
        // reply.
        String task = seed("alice", "tasks/create", "name", "Avatar holder").get("id").getAsString();
        // The store's upload reply carries the stored file's address under "message", which
        // becomes the avatar address.
        return site.store().upload(site.store().user("alice"), "task", task, "avatar.png", "image/png", png.toByteArray()).get("message").getAsString();
    }

    @Test
    public void drawerShowsTheUserAndTheAllowedPagesAndOpensEachPage() throws Exception {
        site.store().user("alice").avatar = uploadedImage();
        // Without the users page, the members item should hide once the permissions reply is in.
        site.store().user("alice").pages.remove("users");
        TasksPage tasks = signIn("alice");

        assertEquals("Alice Smith", headerText(tasks, R.id.username));
        assertEquals("alice@example.com", headerText(tasks, R.id.email));
        ImageView avatar = drawer(tasks).getHeaderView(0).findViewById(R.id.header_avatar);
        // Picasso delivers its results in batches after 200 ms of the (paused) clock
        waitFor("the round avatar", () -> {
            // Each pass moves the paused clock 100 ms, so two passes cover Picasso's 200 ms batch;
            // the loop ends once the loaded image was turned into a rounded drawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return avatar.getDrawable() instanceof RoundedBitmapDrawable;
        });
        Menu menu = drawer(tasks).getMenu();
        // Visibility changes only after the permissions reply, so it is waited for rather than
        // read at once.
        waitFor("the members item to hide", () -> !menu.findItem(R.id.nav_members).isVisible());
        assertTrue(menu.findItem(R.id.nav_item_projects).isVisible());
        // /permissions never names the calendar: it stays available
        assertTrue(menu.findItem(R.id.nav_calendar).isVisible());

        // Every item opens its page, whose drawer shows the user too
        int[] items = {R.id.nav_item_dashboard, R.id.nav_item_projects, R.id.nav_item_tasks, R.id.nav_item_cats, R.id.nav_members, R.id.nav_calendar, R.id.nav_item_settings};
        // pages[i] is the activity items[i] must open; each step taps the drawer of the page just
        // opened, so every page's drawer is tried, including the hidden members item invoked
        // directly.
        Class<?>[] pages = {DashboardPage.class, ProjectsPage.class, TasksPage.class, CategoriesPage.class, MembersActivity.class, CalendarActivity.class, SettingsActivity.class};
        Activity from = tasks;
        for (int i = 0; i < items.length; i++) {
            drawer(from).getMenu().performIdentifierAction(items[i], 0);
            @SuppressWarnings("unchecked")
            Activity page = expectStarted((Class<Activity>) pages[i]);
            assertEquals("Alice Smith", headerText(page, R.id.username));
            from = page;
        }

        // Pro pages tell a non-pro user they are a pro feature
        ShadowToast.reset();
        drawer(from).getMenu().performIdentifierAction(R.id.nav_custom_fields, 0);
        assertEquals(from.getString(R.string.pro_feature), toastText());
        ShadowToast.reset();
        drawer(from).getMenu().performIdentifierAction(R.id.nav_milestones, 0);
        assertEquals(from.getString(R.string.pro_feature), toastText());
        // Neither pro item started an activity; the toast is their only effect.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        drawer(from).getMenu().performIdentifierAction(R.id.nav_item_logout, 0);
        expectStarted(AuthActivity.class);
        // Logging out leaves the saved password and the current user id as empty strings.
        assertEquals("", Settings.getString("site_password"));
        assertEquals("", ZephyrProjects.getCurrentUserId());
    }

    @Test
    public void callsNoScreenUsesWorkAgainstTheSite() {
        signIn("alice");
        AtomicReference<Object> valid = new AtomicReference<>();
        ZephyrProjects.isValidVersion(new VolleyCallback() {
            @Override
            public void run() {
                // The callback's result is held in the reference until waitFor sees it.
                valid.set(getArgument());
            }
        });
        // waitFor treats null and false as not ready, so this first check can only pass with true.
        assertEquals(true, waitFor("the version check", valid::get));
        // A site whose plugin lacks the route answers with an error status: not a valid version
        site.setPluginActive(false);
        valid.set(null);
        ZephyrProjects.isValidVersion(new VolleyCallback() {
            @Override
            public void run() {
                valid.set(getArgument());
            }
        });
        // A false result would never end waitFor, so this wait is for any value and false is
        // asserted after it.
        waitFor("the version check", () -> valid.get() != null);
        assertEquals(false, valid.get());
        // Turns the plugin back on for the calls below.
        site.setPluginActive(true);

        site.store().user("bob").pages.remove("files");
        AtomicReference<JSONObject> bob = new AtomicReference<>();
        // User id "2" is bob, the second user the site starts with.
        ZephyrProjects.getUserPermissions("2", new VolleyCallback() {
            @Override
            public void run() {
                bob.set(getJsonObject());
            }
        });
        JSONObject settings = waitFor("bob's settings", bob::get);
        assertEquals("2", settings.optString("user_id"));
        assertFalse(settings.optJSONArray("pages").toString().contains("files"));

        ZephyrProjects.getApplicationPasswordEndpoint();
        // The endpoint call is checked only through its log: the first message under tag
        // "zpm/website" must be the site's root rest_route address.
        assertEquals(site.url() + "/?rest_route=/", ShadowLog.getLogsForTag("zpm/website").get(0).msg);
    }

    @Test
    public void pushServiceStartsAndTheOldLoginSignsInWithoutAnId() throws Exception {
        // Zephyr.onCreate started OneSignal with this application and the manifest's app id
        Field appContext = OneSignal.class.getDeclaredField("appContext");
        // Reads OneSignal's private static fields by reflection; get(null) because they are
        // static.
        appContext.setAccessible(true);
        assertSame(RuntimeEnvironment.getApplication(), appContext.get(null));
        Field appId = OneSignal.class.getDeclaredField("appId");
        appId.setAccessible(true);
        assertEquals("00000000-0000-0000-0000-000000000000", appId.get(null));

        // Offline the service gives no id: the old login's request carries none and still signs in
        site.store().user("alice").oneSignalUserId = "unchanged";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.website_url)).setText(site.url());
        ((EditText) main.findViewById(R.id.username)).setText("alice");
        ((EditText) main.findViewById(R.id.password)).setText("secret");
        // The old login form: site address, user name and password typed, then sent with the login
        // button.
        main.findViewById(R.id.login_button).performClick();
        expectStarted(TasksPage.class);
        // The login registers exactly one device for alice.
        assertEquals(1, site.store().user("alice").devices.size());
        assertEquals("unchanged", site.store().user("alice").oneSignalUserId);
    }

    @Test
    public void restUrlsAndSettingDefaults() {
        Settings.saveString(RuntimeEnvironment.getApplication().getString(R.string.pref_website), "https://www.example.org");
        String base = "https://example.org/?rest_route=/zephyr_project_manager/v1/";
        assertEquals(base + "tasks/", ZephyrProjects.getRestUrl("tasks/", ""));
        // A leading slash on the path is dropped: "/milestones" gives ".../v1/milestones".
        assertEquals(base + "milestones", ZephyrProjects.getRestUrl("/milestones", ""));
        // A query part drops the path's trailing slash and is joined with "&": "tasks/" and
        // "user_id=1" give ".../v1/tasks&user_id=1".
        assertEquals(base + "tasks&user_id=1", ZephyrProjects.getRestUrl("tasks/", "user_id=1"));
        Settings.saveString(RuntimeEnvironment.getApplication().getString(R.string.pref_website), "http://www.example.org");
        // A query already in the path passes through unchanged apart from the dropped leading
        // slash, here with an http site.
        assertEquals("http://example.org/?rest_route=/zephyr_project_manager/v1/statistics&user_id=1", ZephyrProjects.getRestUrl("/statistics&user_id=1", ""));

        // A key never saved reads as an empty string, not null.
        assertEquals("", Settings.getString("never_saved"));
        // A boolean never saved (getPermissions never saves the calendar page) leaves its page available
        assertTrue(Settings.hasPageAccess("calendar"));
    }
}

/*
 * Checks how the app picks and runs its two sign-in methods. SplashActivity routes by the saved
 * login method and credentials; AuthActivity runs the browser authorization against the test site;
 * MainActivity takes a website, username and password. ZephyrNoPlugin covers a site without the
 * plugin, and AuthRejectActivity covers a refused authorization. Tests build activities with
 * Robolectric, act on their views and follow the started intents, and the browse helper carries
 * out the browser's side over HTTP.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.belvotix.dylank.zephyrprojectmanager.activities.AuthActivity;
import com.belvotix.dylank.zephyrprojectmanager.activities.AuthRejectActivity;
import com.belvotix.dylank.zephyrprojectmanager.activities.ZephyrNoPlugin;
import com.belvotix.dylank.zephyrprojectmanager.utils.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Start, the two sign-in screens, a rejected authorization, switching screens. */
public class SignInTest extends AppTestBase {

    /** Plays the browser: opens the authorize page the app asked for and returns where the site redirects. */
    private String browse(Intent view) throws Exception {
        // Rewrites the https scheme to http and spaces to %20, so HttpURLConnection can open the
        // authorize page the app built for the test site.
        String page = view.getData().toString().replace("https://", "http://").replace(" ", "%20");
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the 302 and its Location header, the link back into the
        // app, can be read.
        connection.setInstanceFollowRedirects(false);
        // The site must answer the authorize page with a 302 redirect.
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    @Test
    public void startWithoutLoginOpensTheLoginScreenOfTheMethod() {
        // With no saved login method the start goes to the new-method screen; the saved method
        // "old" sends the next start to the password form.
        Robolectric.buildActivity(SplashActivity.class).setup();
        expectStarted(AuthActivity.class);

        Settings.saveString("loginMethod", "old");
        Robolectric.buildActivity(SplashActivity.class).setup();
        expectStarted(MainActivity.class);
    }

    @Test
    public void startWithSavedLoginSignsInAgainOrReturnsToLogin() {
        // signIn leaves a saved login behind, and the page is finished so that the next start
        // begins fresh.
        TasksPage page = signIn("alice");
        assertEquals("Alice Smith", ZephyrProjects.getSettings().getUserName());
        page.finish();

        // The old method signs in again through /general/status and /authenticate, the password in the body
        Settings.saveString("loginMethod", "old");
        Settings.saveString("site_password", "secret");
        List<String> urls = new ArrayList<>();
        // Records the URL of every request the shared queue reports, so the check can show that
        // requests were made and that no URL held the password.
        VolleyService.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue()
                .addRequestEventListener((request, event) -> urls.add(request.getUrl()));
        Robolectric.buildActivity(SplashActivity.class).setup();
        expectStarted(TasksPage.class);
        assertFalse(urls.isEmpty() || urls.toString().contains("secret"));

        // A refused sign-in goes back to the login screen
        Settings.saveString("site_password", "wrong");
        Robolectric.buildActivity(SplashActivity.class).setup();
        expectStarted(MainActivity.class);
    }

    @Test
    public void newMethodAuthorizesAtTheSiteAndSignsIn() throws Exception {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ((EditText) auth.findViewById(R.id.websiteEditText)).setText(site.url() + "/");
        auth.findViewById(R.id.authorizeButton).performClick();
        // Authorizing starts a view intent for the site's page instead of an app screen.
        Intent browser = nextActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        // The site sends the user back to the app's authorize link, which the manifest gives to AuthActivity
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(browse(browser)));
        // The Location link must resolve to AuthActivity through the manifest; building
        // AuthActivity with it completes the sign-in.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(back, 0);
        assertEquals(AuthActivity.class.getName(), handler.activityInfo.name);
        Robolectric.buildActivity(AuthActivity.class, back).setup();

        expectStarted(TasksPage.class);
        assertEquals("alice@example.com", ZephyrProjects.getSettings().getUserEmail());
        assertEquals(site.url(), ZephyrProjects.getSettings().getWebsite());
    }

    @Test
    public void newMethodShowsTheSitesRefusalAndResetsTheButton() {
        // The site address is saved under both keys the activity may read.
        Settings.saveString("site", site.url());
        Settings.saveString(RuntimeEnvironment.getApplication().getString(R.string.pref_website), site.url());
        // The site refuses this link, so the toast must mention the password and the button text
        // must go back to its start value.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("zephyrprojectmanager://authorize?site_url=x&user_login=alice&password=not-issued"));
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, back).setup().get();
        Button authorize = auth.findViewById(R.id.authorizeButton);
        waitFor("the button to reset", () -> authorize.getText().toString().equals(auth.getString(R.string.authorize)));
        assertTrue(toastText().toLowerCase().contains("password"));

        // A site that gives no reply (no connection) shows an error and resets the button too
        Settings.saveString(RuntimeEnvironment.getApplication().getString(R.string.pref_website), "http://127.0.0.1:1");
        AuthActivity unreachable = Robolectric.buildActivity(AuthActivity.class, back).setup().get();
        Button retry = unreachable.findViewById(R.id.authorizeButton);
        // The label is read from the first activity's resources, which both screens share.
        waitFor("the button to reset", () -> retry.getText().toString().equals(auth.getString(R.string.authorize)));
        assertEquals("An unexpected error occurred", toastText());
    }

    @Test
    public void rejectedAuthorizationShowsRejectScreenAndBackReturns() {
        // The reject link must resolve to AuthRejectActivity, and its back button finishes that
        // screen.
        Intent reject = new Intent(Intent.ACTION_VIEW, Uri.parse("zephyrprojectmanager://reject"));
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(reject, 0);
        assertEquals(AuthRejectActivity.class.getName(), handler.activityInfo.name);
        AuthRejectActivity rejected = Robolectric.buildActivity(AuthRejectActivity.class, reject).setup().get();
        rejected.findViewById(R.id.backToLogin).performClick();
        assertTrue(rejected.isFinishing());
    }

    /**
     * Builds a fresh password form for each call, fills the three fields and presses login,
     * returning the form so the caller can read its errors.
     */
    private MainActivity oldLogin(String website, String username, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.website_url)).setText(website);
        ((EditText) main.findViewById(R.id.username)).setText(username);
        ((EditText) main.findViewById(R.id.password)).setText(password);
        main.findViewById(R.id.login_button).performClick();
        return main;
    }

    @Test
    public void oldMethodChecksEachFieldAndTheSite() {
        // Only one field is empty in each call, and that field gets its own error.
        MainActivity main = oldLogin("", "alice", "secret");
        assertEquals(main.getString(R.string.enter_website_url), ((EditText) main.findViewById(R.id.website_url)).getError().toString());
        main = oldLogin(site.url(), "", "secret");
        assertEquals(main.getString(R.string.enter_wordpress_username), ((EditText) main.findViewById(R.id.username)).getError().toString());
        main = oldLogin(site.url(), "alice", "");
        assertEquals(main.getString(R.string.enter_password), ((EditText) main.findViewById(R.id.password)).getError().toString());

        // These errors come from the site's reply, so the test waits for them.
        MainActivity unknown = oldLogin(site.url(), "nobody", "secret");
        waitFor("a username error", () -> ((EditText) unknown.findViewById(R.id.username)).getError());
        MainActivity wrong = oldLogin(site.url(), "alice", "wrong");
        waitFor("a password error", () -> ((EditText) wrong.findViewById(R.id.password)).getError());

        // With the plugin inactive, correct credentials lead to the no-plugin screen.
        site.setPluginActive(false);
        oldLogin(site.url(), "alice", "secret");
        expectStarted(ZephyrNoPlugin.class);
    }

    @Test
    public void oldMethodSignsInAndRemembers() {
        // Bob's single task is what his task list must show after login.
        seed("bob", "tasks/create", "name", "Fix the gate");
        Settings.saveString("loginMethod", "old"); // as the way to this screen saves it
        // Without "remember me" the password is kept nowhere and the next visit shows no login
        MainActivity once = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((android.widget.CheckBox) once.findViewById(R.id.remember)).setChecked(false);
        ((EditText) once.findViewById(R.id.website_url)).setText(site.url());
        ((EditText) once.findViewById(R.id.username)).setText("bob");
        ((EditText) once.findViewById(R.id.password)).setText("hunter2");
        once.findViewById(R.id.login_button).performClick();
        expectStarted(TasksPage.class);
        // Without remember me, both the stored and the in-memory password are empty strings.
        assertEquals("", Settings.getString("site_password"));
        assertEquals("", ZephyrProjects.getSettings().getPassword());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("", ((EditText) again.findViewById(R.id.username)).getText().toString());
        assertEquals("", ((EditText) again.findViewById(R.id.password)).getText().toString());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> urls = new ArrayList<>();
        // Listens on the form's own request queue, so only this sign-in's URLs are recorded.
        main.queue.addRequestEventListener((request, event) -> urls.add(request.getUrl()));
        ((android.widget.CheckBox) main.findViewById(R.id.remember)).setChecked(true);
        ((EditText) main.findViewById(R.id.website_url)).setText(site.url());
        ((EditText) main.findViewById(R.id.username)).setText("bob");
        ((EditText) main.findViewById(R.id.password)).setText("hunter2");
        main.findViewById(R.id.login_button).performClick();

        TasksPage tasks = expectStarted(TasksPage.class);
        ListView list = tasks.findViewById(R.id.tasksListView);
        waitFor("bob's task", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The task list adapter holds Task objects, and Bob's only task comes first.
        assertEquals("Fix the gate", ((Task) list.getAdapter().getItem(0)).getName());
        assertEquals("Bob Jones", ZephyrProjects.getSettings().getUserName());
        assertEquals("bob", ZephyrProjects.getSettings().getLogin());
        assertTrue(ZephyrProjects.getSettings().rememberMe);
        // The password went in the request's body, never in an address
        assertFalse(urls.isEmpty() || urls.toString().contains("hunter2"));
    }

    @Test
    public void noPluginScreenSignsInThroughWordPressAndTheNextStartToo() throws Exception {
        site.setPluginActive(false);
        Settings.saveString("loginMethod", "old"); // as the way to this screen saves it
        // The old method against a site without the plugin opens the no-plugin screen.
        oldLogin(site.url(), "alice", "secret");
        ZephyrNoPlugin noPlugin = expectStarted(ZephyrNoPlugin.class);
        site.setPluginActive(true); // the user sets the plugin up at the site, then signs in through WordPress
        noPlugin.findViewById(R.id.loginViaWordpress).performClick();
        // The WordPress button starts the browser intent; following its redirect and handing the
        // link to AuthActivity finishes the sign-in.
        Robolectric.buildActivity(AuthActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(browse(nextActivity())))).setup();
        expectStarted(TasksPage.class);

        // The next start goes straight to the task list, so this sign-in is saved for later
        // starts.
        Robolectric.buildActivity(SplashActivity.class).setup();
        expectStarted(TasksPage.class);
    }

    @Test
    public void switchesBetweenTheTwoLoginScreens() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // Each switch saves its method: "old" after opening the password form, "new" after
        // returning to the authorization screen.
        auth.findViewById(R.id.switchToOldLoginButton).performClick();
        MainActivity main = expectStarted(MainActivity.class);
        assertEquals("old", ZephyrProjects.getLoginMethod());

        main.findViewById(R.id.switchToNewLoginButton).performClick();
        expectStarted(AuthActivity.class);
        assertEquals("new", ZephyrProjects.getLoginMethod());
    }
}

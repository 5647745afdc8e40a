/*
 * Decides at launch whether the saved site credentials can log the user in. If site, username or
 * password is empty it goes straight to a login screen; otherwise login picks a flow from
 * ZephyrProjects.getLoginMethod. The "old" flow checks the site's status, then posts the
 * credentials with device details to /authenticate/; any other method posts them to
 * /authenticate_app. A successful reply is copied into shared preferences before TasksPage opens,
 * while failures return to AuthActivity or MainActivity depending on the method; goToPage and both
 * success paths finish this activity.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.onesignal.OneSignal;
import com.belvotix.dylank.zephyrprojectmanager.activities.AuthActivity;
import com.belvotix.dylank.zephyrprojectmanager.activities.ZephyrNoAccess;
import com.belvotix.dylank.zephyrprojectmanager.models.ZephyrSettings;
import com.belvotix.dylank.zephyrprojectmanager.services.DeviceService;
import com.belvotix.dylank.zephyrprojectmanager.utils.Helpers;
import com.belvotix.dylank.zephyrprojectmanager.utils.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    private Context context;
    /**
     * One editor is made in onCreate and shared by both success paths, each of which ends with
     * commit.
     */
    public SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private ZephyrSettings settings;

    public String queryUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        context = this;
        settings = ZephyrProjects.getSettings();

        // Preferences are opened before any request so the editor exists when a login callback
        // fires.
        sharedPreferences = getSharedPreferences(getString(R.string.prefs), Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        Boolean remember = sharedPreferences.getBoolean(getString(R.string.pref_remember), false);

        // Credentials come from the Settings helper, not from sharedPreferences; if any one of the
        // three is empty, no request is made.
        String url = Settings.getString("site");
        String username = Settings.getString("site_username");
        String password = Settings.getString("site_password");
        if (url.isEmpty() || username.isEmpty() || password.isEmpty()) {
            navigateToLogin();
        } else {
            login();
        }
    }

    /**
     * Finishing here keeps the splash off the back stack, so back from the next screen does not
     * return to it.
     */
    public void goToPage(Class page_activity){
        Intent page_intent  = new Intent(this, page_activity);
        startActivity(page_intent);
        finish();
    }

    public void login() {
        // Any value other than "old" takes the /authenticate_app flow.
        String loginMethod = ZephyrProjects.getLoginMethod();

        Log.d("zpm/login/method", loginMethod);

        if (loginMethod.equals("old")) {
            authenticate();
        } else {
            String username = Settings.getString("site_username");
            String password = Settings.getString("site_password");
            // A JSONException from put is only logged; the request still goes out.
            JSONObject data = new JSONObject();
            try {
                data.put("username", username);
                data.put("password", password);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ZephyrProjects.requestObject("/authenticate_app", data, new VolleyCallback() {
                @Override
                public void run() {
                    super.run();
                    Helpers.log("REST:AUTH", "Succeeded");
                    JSONObject result = (JSONObject) getArgument();
                    try {
                        // A reply counts as failed only when status is present and false; e.g.
                        // {"status":false} shows the default message, while a reply with no status
                        // goes on to onSuccessfulLogin.
                        if (result.has("status") && !result.getBoolean("status")) {
                            String error = result.has("message") ? result.getString("message") : "An unexpected error occurred";
                            ZephyrProjects.notification(error);
                            // Same screen choice as navigateToLogin, made with a fresh read of the
                            // login method.
                            if (ZephyrProjects.getLoginMethod().equals("new")) {
                                goToPage(AuthActivity.class);
                            } else {
                                goToPage(MainActivity.class);
                            }

                        } else {
                            onSuccessfulLogin(result);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void error() {
                    super.error();
                    Helpers.log("zpm/goterror", "ERROR");

                    navigateToLogin();
                }
            }, "POST");

        }
    }

    /**
     * Every required read (user_id, user_data, its four strings and the three preference ints)
     * happens before any editor call, so a reply missing one throws JSONException and nothing is
     * stored.
     */
    public void onSuccessfulLogin(final JSONObject result) throws JSONException {
        String user_id = result.getString("user_id");
        JSONObject user_data = result.getJSONObject("user_data");


        String username = user_data.getString("name");
        String email = user_data.getString("email");
        String info = user_data.getString("description");
        String avatar = user_data.getString("avatar");

        JSONObject notification_preferences = user_data.getJSONObject("preferences");
        Integer notify_all = notification_preferences.getInt("notify_activity");
        Integer notify_tasks = notification_preferences.getInt("notify_tasks");
        Integer notify_weekly = notification_preferences.getInt("notify_updates");

        // The server sends ints; only exactly 1 maps to true, e.g. 0 or 2 both give false.
        Boolean notify_all_bool = notify_all == 1;
        Boolean notify_tasks_bool = notify_tasks == 1;
        Boolean notify_weekly_bool = notify_weekly == 1;
        Boolean can_zephyr = true;
        // Optional fields default when absent: is_admin to true, is_pro to false, site_url to an
        // empty string.
        Boolean is_admin = result.has("is_admin") ? result.getBoolean("is_admin") : true;
        Boolean is_pro = result.has("is_pro") ? result.getBoolean("is_pro") : false;
        String site_url = result.has("site_url") ? result.getString("site_url") : "";

        if (!can_zephyr) {
            // navigate to denied page
            Intent intent = new Intent(context, ZephyrNoAccess.class);
            startActivity(intent);
            return;
        }

        editor.putString(getString(R.string.pref_username), username);
        editor.putString(getString(R.string.pref_email), email);
        editor.putString(getString(R.string.pref_user_id), user_id);
        editor.putString(getString(R.string.pref_site_url), site_url);
        editor.putString(getString(R.string.pref_user_info), info);
        editor.putString(getString(R.string.pref_user_avatar), avatar);
        editor.putBoolean(getString(R.string.pref_notification_all), notify_all_bool);
        editor.putBoolean(getString(R.string.pref_notification_tasks), notify_tasks_bool);
        editor.putBoolean(getString(R.string.pref_notification_weekly), notify_weekly_bool);
        editor.putBoolean(getString(R.string.pref_can_zephyr), can_zephyr);
        editor.putBoolean(getString(R.string.pref_is_admin), is_admin);
        editor.putBoolean(getString(R.string.pref_is_pro), is_pro);

        // commit writes synchronously, so TasksPage can read these values as soon as it starts.
        editor.commit();
        Intent mainIntent = new Intent(context, TasksPage.class);

        startActivity(mainIntent);
        finish();
    }

    /**
     * The status check's reply decides the path: a code of "404" returns to login, and any other
     * code continues to checkLogin.
     */
    public void authenticate() {
        Helpers.log("zpm/login", "Old Login");
        ZephyrProjects.checkStatus(ZephyrProjects.getWebsite(), new VolleyCallback() {
            @Override
            public void run() {
                super.run();

                JSONObject result = (JSONObject) getArgument();

                Helpers.log("zpm/login", this.getJsonObject().toString());

                try {
                    Boolean installed = result.has("installed") ? result.getBoolean("installed") : false;
                    Boolean is_pro = result.has("is_pro") ? result.getBoolean("is_pro") : false;
                    String code = result.has("code") ? result.getString("code") : "";

                    Log.d("checkstatusres", result.toString());

                    // getString turns a numeric code into text, so 404 sent as a number also
                    // matches "404".
                    if (code.equals("404")) {
                        Helpers.log("zpm/login", "back to login");
                        navigateToLogin();
                    } else {
                        Helpers.log("zpm/login", "checking login");
                        if (is_pro) {
                            checkLogin();
                        } else {
                            checkLogin();
                        }
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        });
    }


    /**
     * Builds the device query, registers the push-id handler, then posts the credentials to
     * /authenticate/ with the query in the path.
     */
    private void checkLogin() {
        String user = Settings.getString("site_username");
        String pass = Settings.getString("site_password");

        // Prepare Login Access
        String deviceId = DeviceService.getDeviceId(context);
        String deviceName = DeviceService.getDeviceName();

        try {
            // The device values go into the request path, so they are URL-encoded; UTF-8 is always
            // supported, so the catch does not run in practice.
            deviceName = URLEncoder.encode(deviceName, "UTF-8");
            deviceId = URLEncoder.encode(deviceId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // E.g. id abc and name My Phone give &device_id=abc&device_name=My+Phone.
        queryUrl = "&device_id=" + deviceId + "&device_name=" + deviceName;

        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                // The push user id is appended only when the handler gets a non-null id.
                if (userId != null) {
                    queryUrl += "&one_signal_user_id=" + userId;
                }
            }
        });

        // The username and password go in the request's body, not in its address
        JSONObject data = new JSONObject();
        try {
            data.put("username", user);
            data.put("password", pass);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With the query above the path becomes
        // /authenticate/&device_id=abc&device_name=My+Phone/.
        ZephyrProjects.requestObject("/authenticate/" + queryUrl + "/", data, new VolleyCallback() {
            @Override
            public void run() {
                super.run();

                JSONObject result = this.getJsonObject();

                try {
                    // status is read as text, so a boolean true and the string "true" both pass; a
                    // missing status counts as "false".
                    String status = result.has("status") ? result.getString("status") : "false";

                    if (status.equals("true")) {
                        // These five fields are required; a missing one throws to the catch below,
                        // which returns to login.
                        String user_id = result.getString("user_id");
                        String profile_name = result.getString("user_name");
                        String user_name = result.getString("login_name");
                        String login_password = result.getString("login_password");
                        String user_email = result.getString("user_email");

                        // Extra User DATA
                        JSONObject user_data = result.getJSONObject("user_data");
                        String username = user_data.getString("name");
                        String email = user_data.getString("email");
                        String info = user_data.getString("description");
                        String avatar = user_data.getString("avatar");

                        JSONObject notification_preferences = user_data.getJSONObject("preferences");
                        Integer notify_all = notification_preferences.getInt("notify_activity");
                        Integer notify_tasks = notification_preferences.getInt("notify_tasks");
                        Integer notify_weekly = notification_preferences.getInt("notify_updates");

                        // Same conversion, defaults and stored keys as onSuccessfulLogin, read
                        // from this reply.
                        Boolean notify_all_bool = notify_all == 1;
                        Boolean notify_tasks_bool = notify_tasks == 1;
                        Boolean notify_weekly_bool = notify_weekly == 1;
                        Boolean can_zephyr = true;
                        Boolean is_admin = result.has("is_admin") ? result.getBoolean("is_admin") : true;
                        Boolean is_pro = result.has("is_pro") ? result.getBoolean("is_pro") : false;
                        String site_url = result.has("site_url") ? result.getString("site_url") : "";

                        if (!can_zephyr) {
                            // navigate to denied page
                            Intent intent = new Intent(context, ZephyrNoAccess.class);
                            startActivity(intent);
                            return;
                        }

                        editor.putString(getString(R.string.pref_username), username);
                        editor.putString(getString(R.string.pref_email), email);
                        editor.putString(getString(R.string.pref_user_id), user_id);
                        editor.putString(getString(R.string.pref_site_url), site_url);
                        editor.putString(getString(R.string.pref_user_info), info);
                        editor.putString(getString(R.string.pref_user_avatar), avatar);
                        editor.putBoolean(getString(R.string.pref_notification_all), notify_all_bool);
                        editor.putBoolean(getString(R.string.pref_notification_tasks), notify_tasks_bool);
                        editor.putBoolean(getString(R.string.pref_notification_weekly), notify_weekly_bool);
                        editor.putBoolean(getString(R.string.pref_can_zephyr), can_zephyr);
                        editor.putBoolean(getString(R.string.pref_is_admin), is_admin);
                        editor.putBoolean(getString(R.string.pref_is_pro), is_pro);

                        editor.commit();
                        Intent mainIntent = new Intent(context, TasksPage.class);

                        startActivity(mainIntent);
                        finish();
                    } else {
                        // A failure reply is expected to carry error; if it doesn't, getString
                        // throws and the catch still returns to login.
                        String error = result.getString("error");
                        navigateToLogin();
                    }

                } catch (JSONException e) {
                    // Any parse failure in the reply ends on the login screen.
                    navigateToLogin();
                    e.printStackTrace();
                }
            }
        }, "POST");

    }

    /**
     * The "new" method opens AuthActivity and any other opens MainActivity; both go through
     * goToPage, so the splash finishes.
     */
    public void navigateToLogin() {
        if (ZephyrProjects.getLoginMethod().equals("new")) {
            goToPage(AuthActivity.class);
        } else {
            goToPage(MainActivity.class);
        }
    }
}

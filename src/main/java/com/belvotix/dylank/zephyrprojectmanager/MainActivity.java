/*
 * Runs the site login screen. onCreate fills the website, username and password fields from saved
 * settings, and the login button then runs login, authenticate and checkLogin in that order. login
 * stops on the first empty field and stores the entries. authenticate asks
 * ZephyrProjects.checkStatus about the site and opens ZephyrNoPlugin on a 404 code; any other
 * reply goes on to checkLogin. checkLogin posts the credentials to the site's authenticate route
 * through the activity's Volley queue. A successful reply is written to SharedPreferences through
 * the shared editor before TasksPage starts, and each network reply or error puts the button's
 * label back to log in.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.onesignal.OneSignal;
import com.belvotix.dylank.zephyrprojectmanager.activities.AuthActivity;
import com.belvotix.dylank.zephyrprojectmanager.activities.ZephyrNoAccess;
import com.belvotix.dylank.zephyrprojectmanager.activities.ZephyrNoPlugin;
import com.belvotix.dylank.zephyrprojectmanager.models.ZephyrSettings;
import com.belvotix.dylank.zephyrprojectmanager.services.DeviceService;
import com.belvotix.dylank.zephyrprojectmanager.utils.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    public Button login_button;
    public EditText username_field;
    public EditText website_field;
    public EditText password_field;
    public CheckBox remember_field;
    public SharedPreferences sharedPreferences;
    /**
     * Editor over sharedPreferences; checkLogin puts the user's profile and flags on it and
     * commits them in one call.
     */
    public SharedPreferences.Editor editor;
    public RequestQueue queue;
    /**
     * Query fragment holding the device id and device name, built in checkLogin and added to the
     * authenticate URL; the OneSignal callback can extend it with a user id.
     */
    private String queryUrl;
    /**
     * The activity itself, kept so the callbacks can build intents and call DeviceService without
     * reaching for the outer instance.
     */
    private Context context;
    private TextView switchToNewLoginButton;
    /**
     * Supplies the website shown by default when no remembered login is restored.
     */
    private ZephyrSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Private preferences file named by the prefs string; checkLogin writes the logged-in
        // user's data here.
        sharedPreferences = getSharedPreferences(getString(R.string.prefs), Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        settings = ZephyrProjects.getSettings();

        // A single queue created per activity instance; checkLogin adds its authenticate request
        // to it.
        queue = Volley.newRequestQueue(this);
        context = this;

        switchToNewLoginButton = findViewById(R.id.switchToNewLoginButton);

        login_button = findViewById(R.id.login_button);
        login_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The label stays on loading until a network reply or error arrives and sets it
                // back to log in.
                login_button.setText(getResources().getString(R.string.loading));
                login(v);

            }
        });

        // Values saved by an earlier login; site_password holds an empty string unless remember
        // was checked at that time.
        Boolean remember = Settings.getBoolean(getString(R.string.pref_remember));
        String website = Settings.getString("site");
        String username = Settings.getString("site_username");
        String password = Settings.getString("site_password");

        website_field = findViewById(R.id.website_url);
        username_field = findViewById(R.id.username);
        password_field = findViewById(R.id.password);
        remember_field = findViewById(R.id.remember);

        // The configured website shows first and is replaced below when remember is set.
        website_field.setText(settings.getWebsite());
        remember_field.setChecked(remember);

        // The saved site, username and password are put into the fields only when remember is set.
        if (remember) {
            website_field.setText(website);
            username_field.setText(username);
            password_field.setText(password);
            remember_field.setChecked(true);
        }

        switchToNewLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the choice of the other login method before AuthActivity starts; finish
                // takes this screen off the back stack, so back does not return here.
                Settings.saveString("loginMethod", "new");
                Intent intent = new Intent(MainActivity.this, AuthActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }


    /**
     * Checks the fields in screen order and stops at the first empty one, so only that field is
     * marked. For example, with both the website and the username empty, only the website field
     * shows an error. When all three are filled, it stores the site and username, stores the
     * password only if remember is checked (an empty string otherwise), and then calls
     * authenticate.
     */
    public void login(View v) {

        if (website_field.getText().toString().equals("")) {
            website_field.setError(getString(R.string.enter_website_url));
            return;
        }
        if (username_field.getText().toString().equals("")) {
            username_field.setError(getString(R.string.enter_wordpress_username));
            return;
        }
        if (password_field.getText().toString().equals("")) {
            password_field.setError(getString(R.string.enter_password));
            return;
        }

        String username = username_field.getText().toString();
        String password = password_field.getText().toString();

        Settings.saveString("site", website_field.getText().toString());
        Settings.saveString("site_username", username);
        Settings.saveString("site_password", remember_field.isChecked() ? password : "");

        authenticate();
    }


    /**
     * Passes the typed website to ZephyrProjects.checkStatus; the callback reads the reply as its
     * argument after super.run().
     */
    public void authenticate() {

        ZephyrProjects.checkStatus(website_field.getText().toString(), new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                JSONObject response = (JSONObject) this.getArgument();
                try {
                    // Missing keys fall back to false, false and an empty code, so only an
                    // explicit code of 404 opens ZephyrNoPlugin; any other reply, pro or not, goes
                    // on to checkLogin.
                    Boolean installed = response.has("installed") ? response.getBoolean("installed") : false;
                    Boolean is_pro = response.has("is_pro") ? response.getBoolean("is_pro") : false;
                    String code = response.has("code") ? response.getString("code") : "";
                    Log.d("checkstatusres", response.toString());
                    if (code.equals("404")) {
                        login_button.setText(getString(R.string.log_in));
                        Intent intent = new Intent(MainActivity.this, ZephyrNoPlugin.class);
                        startActivity(intent);
                    } else if (!is_pro) {
                            // No Pro
                            checkLogin();
                        } else {

                            checkLogin();
                        }
                    } catch(JSONException e){
                        website_field.setError(getString(R.string.website_connection_error));
                        login_button.setText(getString(R.string.log_in));
                        e.printStackTrace();
                    }
                }
        });
    }

    /**
     * Builds the device query, saves the login preferences and posts the credentials to the
     * authenticate route. The listener then either stores the returned user data and opens
     * TasksPage, or marks the field that the error code names.
     */
    private void checkLogin() {

        String device_id = DeviceService.getDeviceId(context);
        String device_name = DeviceService.getDeviceName();
        String username = username_field.getText().toString();
        String password = password_field.getText().toString();

        // Encoding keeps spaces and symbols in the device name and id valid in the query; if it
        // fails, the raw values stay.
        try {
            device_name = URLEncoder.encode(device_name, "UTF-8");
            device_id = URLEncoder.encode(device_id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Begins with an ampersand, so a device id abc and a device name with a space give
        // &device_id=abc&device_name= followed by the name with + in place of the space.
        queryUrl = "&device_id=" + device_id + "&device_name=" + device_name;

        // The username and password go in the request's body, not in its address
        final JSONObject credentials = new JSONObject();
        try {
            credentials.put("username", username);
            credentials.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        try {
            username = URLEncoder.encode(username, "UTF-8");
            password = URLEncoder.encode(password, "UTF-8");
            device_id = URLEncoder.encode(device_id, "UTF-8");
            device_name = URLEncoder.encode(device_name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // When OneSignal reports a non-null user id, the callback appends it to queryUrl as
        // one_signal_user_id.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                if (userId != null) {
                    queryUrl += "&one_signal_user_id=" + userId;
                }
            }
        });

        // Also saves the login under the pref_* keys. The password is kept only with remember
        // checked, and the remember flag goes under the same key that onCreate reads.
        Settings.saveString(getString(R.string.pref_login), username_field.getText().toString());
        Settings.saveString(getString(R.string.pref_password), remember_field.isChecked() ? password_field.getText().toString() : "");
        Settings.saveString(getString(R.string.pref_website), website_field.getText().toString());
        Settings.saveBoolean(getString(R.string.pref_remember), remember_field.isChecked());

        // The query fragment comes after the rest_route path and before a closing slash, so the
        // route reads authenticate/&device_id=…&device_name=…/.
        String url = website_field.getText().toString() + "/?rest_route=/zephyr_project_manager/v1/authenticate/" + queryUrl + "/";

        // POST with the credentials object as the JSON body; Volley delivers the reply on the main
        // thread, which lets the listener change the views.
        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(Request.Method.POST, url, credentials, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            boolean status_success = false;
                            // A missing status counts as failure; only a status whose string is
                            // exactly true marks success.
                            String status = response.has("status") ? response.getString("status") : "false";

                            if (status.equals("true")) {

                                status_success = true;

                            } else {

                                // The error code picks the field: invalid_username and
                                // invalid_password mark those fields, and any other code marks the
                                // website field. A failure reply with no error key throws and
                                // reaches the catch below.
                                String login_error = response.getString("error");

                                switch (login_error) {
                                    case "invalid_username":
                                        username_field.setError(getString(R.string.user_not_found));
                                        break;
                                    case "invalid_password":
                                        password_field.setError(getString(R.string.password_incorrect));
                                        break;
                                    default:
                                        website_field.setError(getString(R.string.website_connection_error));
                                        break;
                                }
                            }

                            if (status_success) {

                                // Every key read with getString or getJSONObject here is required.
                                // A missing one throws before any editor call, so nothing is
                                // committed and the website field is marked.
                                String user_id = response.getString("user_id");
                                String user_name = response.getString("user_name");
                                String login = response.getString("login_name");
                                String password = response.getString("login_password");
                                String email = response.getString("user_email");

                                JSONObject userData = response.getJSONObject("user_data");
                                String userName = userData.getString("name");
                                String userEmail = userData.getString("email");
                                String userDescription = userData.getString("description");
                                String userAvatar = userData.getString("avatar");

                                JSONObject preferences = userData.getJSONObject("preferences");
                                Integer notifyActivity = preferences.getInt("notify_activity");
                                Integer notifyTasks = preferences.getInt("notify_tasks");
                                Integer notifyUpdates = preferences.getInt("notify_updates");

                                // Notification preferences arrive as integers and only 1 means on,
                                // so 0 and 2 both become false.
                                Boolean notify_activity = notifyActivity == 1;
                                Boolean notify_tasks = notifyTasks == 1;
                                Boolean notify_updates = notifyUpdates == 1;

                                Boolean canZephyr = true;
                                // When the reply leaves them out, is_admin defaults to true,
                                // is_pro to false and site_url to an empty string.
                                Boolean is_admin = response.has("is_admin") ? response.getBoolean("is_admin") : true;
                                Boolean is_pro = response.has("is_pro") ? response.getBoolean("is_pro") : false;

                                String site_url = response.has("site_url") ? response.getString("site_url") : "";

                                if (!canZephyr) {
                                    // No Access
                                    Intent intent = new Intent(context, ZephyrNoAccess.class);
                                    startActivity(intent);

                                } else {

                                    // Each value is put on the shared editor, and commit writes
                                    // them synchronously before TasksPage starts.
                                    editor.putString(getString(R.string.pref_username), userName);
                                    editor.putString(getString(R.string.pref_email), userEmail);
                                    editor.putString(getString(R.string.pref_user_id), user_id);
                                    editor.putString(getString(R.string.pref_site_url), site_url);
                                    editor.putString(getString(R.string.pref_user_info), userDescription);
                                    editor.putString(getString(R.string.pref_user_avatar), userAvatar);
                                    editor.putBoolean(getString(R.string.pref_notification_all), notify_activity);
                                    editor.putBoolean(getString(R.string.pref_notification_tasks), notify_tasks);
                                    editor.putBoolean(getString(R.string.pref_notification_weekly), notify_updates);
                                    editor.putBoolean(getString(R.string.pref_can_zephyr), canZephyr);
                                    editor.putBoolean(getString(R.string.pref_is_admin), is_admin);
                                    editor.putBoolean(getString(R.string.pref_is_pro), is_pro);
                                    editor.commit();

                                    Intent intent = new Intent(context, TasksPage.class);
                                    startActivity(intent);
                                }
                            }

                        } catch (JSONException e) {

                            // Reached on any missing or mistyped key in the reply, whether it
                            // reports success or failure.
                            website_field.setError(getString(R.string.website_connection_error));
                            e.printStackTrace();

                        }

                        // Runs after success, after a reported failure and after a parse error,
                        // putting the label back each time.
                        login_button.setText(getString(R.string.log_in));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors only reset the label; no field is marked.
                        login_button.setText(getString(R.string.log_in));
                    }
                });

        // The request runs asynchronously, so checkLogin returns before any reply arrives.
        queue.add(jsonObjectRequest);

    }

}

/*
 * Signs the user in to their site and stores the profile the server sends back. Tapping the
 * authorize button trims one trailing slash from the typed address, saves it, and calls
 * Zephyr.loginWordPress(). When the activity is opened with a data URI, its user_login and
 * password query values are saved to Settings and login() posts them to /authenticate_app. The
 * callback either shows the server's error and restores the button text, or passes the response to
 * onSuccessfulLogin. That method writes profile fields and notification flags through the shared
 * editor, commits them, and opens TasksPage.
 */
package com.belvotix.dylank.zephyrprojectmanager.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belvotix.dylank.zephyrprojectmanager.MainActivity;
import com.belvotix.dylank.zephyrprojectmanager.R;
import com.belvotix.dylank.zephyrprojectmanager.TasksPage;
import com.belvotix.dylank.zephyrprojectmanager.VolleyCallback;
import com.belvotix.dylank.zephyrprojectmanager.Zephyr;
import com.belvotix.dylank.zephyrprojectmanager.ZephyrProjects;
import com.belvotix.dylank.zephyrprojectmanager.utils.Helpers;
import com.belvotix.dylank.zephyrprojectmanager.utils.Settings;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends AppCompatActivity {

    /**
     * Created once in onCreate and reused by onSuccessfulLogin; none of its puts are stored until
     * the commit there.
     */
    public SharedPreferences.Editor editor;
    public SharedPreferences sharedPreferences;

    /**
     * Set to this in onCreate and used as the Intent source in onSuccessfulLogin, which runs
     * inside the network callback.
     */
    private Context context;

    Button authorizeButton;
    TextView switchToOldLoginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        context = this;

        sharedPreferences = this.getSharedPreferences(getString(R.string.prefs), Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // Get the Intent that started this activity and its data
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        authorizeButton = findViewById(R.id.authorizeButton);
        switchToOldLoginButton = findViewById(R.id.switchToOldLoginButton);
        final EditText websiteEditText = findViewById(R.id.websiteEditText);

        websiteEditText.requestFocus();
        // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may still keep it
        // hidden.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(websiteEditText, InputMethodManager.SHOW_IMPLICIT);

        authorizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String website = websiteEditText.getText().toString();
                // Only one character is removed: a value ending in "//" still ends in "/" when it
                // is saved.
                if (website.endsWith("/")) {
                    website = website.substring(0, website.length()-1);
                }
                // Saved under two keys: "site" is read back below to prefill this field on the
                // next launch. pref_website is the key CategoriesPage reads through its
                // SharedPreferences.
                Settings.saveString("site", website);
                Settings.saveString(getString(R.string.pref_website), website);
                Zephyr.loginWordPress();
            }
        });

        switchToOldLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() takes this screen off the back stack, so Back from MainActivity does
                // not return here.
                Settings.saveString("loginMethod", "old");
                Intent intent = new Intent(AuthActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // These values are only logged; when a data URI is present they are replaced by its query
        // values.
        String username = Settings.getString("site_username");
        String password = Settings.getString("site_password");
        String site = Settings.getString("site");
        websiteEditText.setText(site);

        Helpers.log("zpm/username", username, "No username found");
        // Only log whether a password exists, never its value
        Helpers.log("zpm/password", password != null ? "<hidden>" : null, "No password found");

        // The URI is null on an ordinary launch, and then the form simply waits for input.
        if (data != null) {
            Map<String, String> params;
            try {
                // If decoding throws, nothing is saved and login() is not called.
                params = Helpers.splitQuery(data);
                Log.d("REST:data", "GOT PARAMS");

                // A missing key gives null, which is saved and sent as it is.
                username = params.get("user_login");
                password = params.get("password");

                Helpers.log("REST:params", params.keySet().toString(), "No params");
                Helpers.log("REST:username", username, "No username found");
                Helpers.log("REST:password", password != null ? "<hidden>" : null, "No password found");

                Settings.saveString("site_username", username);
                Settings.saveString("site_password", password);
                Settings.saveString("loginMethod", "new");
                // login() reads the credentials back from Settings rather than taking these
                // locals, so the saves above must come first.
                login();
            } catch (UnsupportedEncodingException e) {
                Log.d("REST:data", "unsupported encoding");
                e.printStackTrace();
            }
        } else {
            Log.d("REST:data", "empty data");
        }
    }

    public void login() {
        //username stored from preferences
        String username = Settings.getString("site_username");
        String password = Settings.getString("site_password");

        final JSONObject user_data = new JSONObject();

        // The loading text is put back to "authorize" only on a failure path; a successful login
        // leaves it.
        authorizeButton.setText(Zephyr.getAppContext().getString(R.string.loading));

        try {
            // Add key/value pairs
            user_data.put("username", username);
            user_data.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VolleyCallback callback = new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                Helpers.log("REST:AUTH", "Succeeded");
                JSONObject response = (JSONObject) getArgument();
                try {

                    // Only an explicit status of false counts as a rejection; a response with no
                    // status, or with true, goes on to onSuccessfulLogin. For example,
                    // {"status":false} with no message shows "An unexpected error occurred".
                    if (response.has("status") && response.getBoolean("status") == false) {
                        String errorText = "An unexpected error occurred";
                        if (response.has("message")) {
                            errorText = response.getString("message");
                        }
                        ZephyrProjects.notification(errorText);
                        authorizeButton.setText(Zephyr.getAppContext().getString(R.string.authorize));
                        return;
                    }

                    ZephyrProjects.notification("Successfully Logged In");
                    onSuccessfulLogin(response);
                } catch (JSONException e) {
                    ZephyrProjects.notification("An unexpected error occurred");
                    authorizeButton.setText(Zephyr.getAppContext().getString(R.string.authorize));
                    e.printStackTrace();
                }
            }
        };

        ZephyrProjects.requestObject("/authenticate_app", user_data, callback, "POST");
    }

    /**
     * Needs user_id, plus user_data with name, email, description, avatar, and a preferences
     * object holding three integer flags. Every read comes before the first put, so a missing
     * field throws before anything is written.
     */
    public void onSuccessfulLogin(JSONObject data) throws JSONException {
        String user_id = data.getString("user_id");

        JSONObject user_data = data.getJSONObject("user_data");
        String name = user_data.getString("name");
        String email = user_data.getString("email");
        String user_info = user_data.getString("description");
        String photo_path = user_data.getString("avatar");

        JSONObject preferences = user_data.getJSONObject("preferences");
        Integer notify_activity = preferences.getInt("notify_activity");
        Integer notify_tasks = preferences.getInt("notify_tasks");
        Integer notify_updates = preferences.getInt("notify_updates");

        // A flag is on only when it equals 1; 0, 2 or any other number gives false.
        Boolean notification_pref = notify_activity == (1) ? true : false;
        Boolean task_pref = notify_tasks == (1) ? true : false;
        Boolean weekly_pref = notify_updates == (1) ? true : false;

        Boolean canZephyr = true;
        // Optional fields get defaults: a missing is_admin gives true, a missing is_pro gives
        // false, and a missing site_url gives "".
        Boolean is_admin = data.has("is_admin") ? data.getBoolean("is_admin") : true;
        Boolean is_pro = data.has("is_pro") ? data.getBoolean("is_pro") : false;

        String site_url = data.has("site_url") ? data.getString("site_url") : "";

        if (!canZephyr) {
            Intent intent = new Intent(context, ZephyrNoAccess.class);
            startActivity(intent);
            return;
        }

        // Set the user-data in preferences
        editor.putString(AuthActivity.this.getString(R.string.pref_username), name);
        editor.putString(AuthActivity.this.getString(R.string.pref_email), email);
        editor.putString(AuthActivity.this.getString(R.string.pref_user_id), user_id);
        editor.putString(AuthActivity.this.getString(R.string.pref_site_url), site_url);

        editor.putString(AuthActivity.this.getString(R.string.pref_user_info), user_info);
        editor.putString(AuthActivity.this.getString(R.string.pref_user_avatar), photo_path);

        editor.putBoolean(AuthActivity.this.getString(R.string.pref_notification_all), notification_pref);
        editor.putBoolean(AuthActivity.this.getString(R.string.pref_notification_tasks), task_pref);
        editor.putBoolean(AuthActivity.this.getString(R.string.pref_notification_weekly), weekly_pref);

        editor.putBoolean(AuthActivity.this.getString(R.string.pref_can_zephyr), canZephyr);
        editor.putBoolean(AuthActivity.this.getString(R.string.pref_is_admin), is_admin);
        editor.putBoolean(AuthActivity.this.getString(R.string.pref_is_pro), is_pro);

        // commit() writes synchronously, so the values are stored before TasksPage starts and
        // reads them.
        editor.commit();
        // Go to the main page
        Intent intent = new Intent(context, TasksPage.class);
        startActivity(intent);
    }

}

/*
 * Keeps the application context in a static field so code without an Activity can reach it, and
 * starts OneSignal push handling. It also holds shared helpers: one opens the site's
 * application-authorization page in a browser, others reformat server date strings, show toast or
 * snackbar messages, and start the screen chosen in the navigation menu. onCreate must have run
 * before getAppContext, notification(String) or mainNavigation are used, because all three read
 * the stored context.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.google.android.material.snackbar.Snackbar;
import com.onesignal.OSNotification;
import com.onesignal.OneSignal;
import com.belvotix.dylank.zephyrprojectmanager.activities.CalendarActivity;
import com.belvotix.dylank.zephyrprojectmanager.activities.CategoriesPage;
import com.belvotix.dylank.zephyrprojectmanager.activities.CustomFieldsActivity;
import com.belvotix.dylank.zephyrprojectmanager.activities.MembersActivity;
import com.belvotix.dylank.zephyrprojectmanager.activities.MilestonesActivity;
import com.belvotix.dylank.zephyrprojectmanager.activities.SettingsActivity;
import com.belvotix.dylank.zephyrprojectmanager.models.ZephyrSettings;
import com.belvotix.dylank.zephyrprojectmanager.utils.Helpers;
import com.belvotix.dylank.zephyrprojectmanager.utils.Settings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

public class Zephyr extends Application {

    private RequestQueue queue;
    private Res res;
    /**
     * Set once in onCreate, and null until then.
     */
    private static Context context;


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // OneSignal Initialization
        OneSignal.startInit(this).inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .setNotificationReceivedHandler(new OneSignal.NotificationReceivedHandler() {
                    @Override
                    public void notificationReceived(OSNotification notification) {
                        int notificationID = notification.androidNotificationId;
                        JSONObject data = notification.payload.additionalData;
                    }
                }).unsubscribeWhenNotificationsAreDisabled(true).init();

    }

    /**
     * Login into WordPress account and redirect back to the app
     */
    public static void loginWordPress() {
        // Reads the site address saved in Settings; the authorization page path is added to it.
        String site = Settings.getString("site");

        // nextInt(9000) gives 0 to 8999, so adding 1000 yields a four-digit number from 1000 to
        // 9999, which is added to the app name sent to the page.
        int rand = (new Random()).nextInt(9000)+1000;
        String url = site.replace("http://", "https://").replace("https://www.", "https://") +
                "/wp-admin/authorize-application.php?app_name=Zephyr Project Manager" +
                " App " + String.valueOf(rand) +
                "&success_url=zephyrprojectmanager://authorize" +
                "&reject_url=zephyrprojectmanager://reject";

        Helpers.openLink(url);
    }

    /**
     * Converts the date from Zephyr-Format to a more readable date
     * @param date The date that comes from Zephyr API
     */
    public static String date_string(String date) {
        // Stays empty when the date is null, is the all-zero placeholder, or cannot be parsed, so
        // callers get an empty string rather than an exception.
        String date_string = "";
        if (date != null && !date.equals("0000-00-00 00:00:00")) {
            try {
                String inputPattern = "yyyy-MM-dd";
                String outputPattern = "MMM d, yyyy";
                Date parsed;
                SimpleDateFormat outputFormat;
                SimpleDateFormat inputFormat;
                inputFormat = new SimpleDateFormat(inputPattern);
                // parse(String) stops after the date part and ignores the rest, so a full
                // date-time string is accepted and its time is dropped.
                parsed = inputFormat.parse(date);
                outputFormat = new SimpleDateFormat(outputPattern);
                // The output uses the month's short name in the default locale, then the day
                // without a leading zero, then the year.
                date_string = String.valueOf(outputFormat.format(parsed));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date_string;
    }

    /**
     * Convert date time from "yyyy-MM-dd HH:mm:ss" to more user friendly "yyyy-MM-dd HH:mm"
     * @param date The date that was passed on from Zephyr
     */
    public static String dateTimeString(String date) {
        String date_string = "";
        if (date != null && !date.equals("0000-00-00 00:00:00")) {
            try {
                String inputPattern = "yyyy-MM-dd HH:mm";
                String outputPattern = "yyyy-MM-dd HH:mm";
                Date parsed;
                SimpleDateFormat outputFormat;
                SimpleDateFormat inputFormat;
                inputFormat = new SimpleDateFormat(inputPattern);
                // Parsing stops after the minutes and ignores the seconds. Formatting with the
                // same pattern therefore returns the same date-time text without its seconds.
                parsed = inputFormat.parse(date);
                outputFormat = new SimpleDateFormat(outputPattern);
                date_string = String.valueOf(outputFormat.format(parsed));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date_string;
    }

    /**
     * Creates a short message with provided String
     */
    public static void notification(String content) {
        Context context = Zephyr.getAppContext();
        // The toast uses the custom zephyr_toast layout, inflated from the application context
        // because no Activity is passed in.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.zephyr_toast, null);
        Toast toast = new Toast(context);
        //Set Text
        TextView text = layout.findViewById(R.id.toast_text);
        text.setText(content);
        //Create Toast
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    public static void notification(View view, String content, int length) {
        // Snackbar.make attaches the bar to a parent found from the given view; length takes the
        // Snackbar duration constants.
        Snackbar snack = Snackbar.make(view, content, length);
        // The OK action has an empty handler, so tapping it only dismisses the bar.
        snack.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        snack.show();
    }

    public static Context getAppContext() {
        return Zephyr.context;
    }

    /**
     * Navigation to the different parts of the App
     */
    public static void mainNavigation(int id) {
        // settings is read up front but used only by the two pro-gated branches. An id that
        // matches no branch does nothing.
        ZephyrSettings settings = ZephyrProjects.getSettings();
        // Activities are started from the application context, which is why each intent sets
        // FLAG_ACTIVITY_NEW_TASK.
        Context ctx = Zephyr.getAppContext();
        //Redirect
        if (id == R.id.nav_item_projects) {
            Intent myIntent = new Intent(ctx, ProjectsPage.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(myIntent);
        } else if (id == R.id.nav_item_tasks) {
            Intent myIntent = new Intent(ctx, TasksPage.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(myIntent);
        } else if (id == R.id.nav_item_dashboard) {
            Intent myIntent = new Intent(ctx, DashboardPage.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(myIntent);
        } else if (id == R.id.nav_item_cats) {
            Intent myIntent = new Intent(ctx, CategoriesPage.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(myIntent);
        } else if (id == R.id.nav_item_logout) {
            // Logout is handed to ZephyrProjects, and no activity is started here.
            ZephyrProjects.logout();
        } else if (id == R.id.nav_item_settings) {
            Intent settingsIntent = new Intent(ctx, SettingsActivity.class);
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(settingsIntent);
        } else if (id == R.id.nav_custom_fields) {
            // Custom fields and milestones open only when the settings report a pro account;
            // otherwise a toast shows the pro-feature message.
            if (settings.isPro()) {
                Intent myIntent = new Intent(ctx, CustomFieldsActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(myIntent);
            } else {
                Zephyr.notification(ctx.getString(R.string.pro_feature));
            }

        } else if (id == R.id.nav_members) {
            Intent myIntent = new Intent(ctx, MembersActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(myIntent);

        } else if (id == R.id.nav_calendar) {
            Intent myIntent = new Intent(ctx, CalendarActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(myIntent);
        } else if (id == R.id.nav_milestones) {
            if (settings.isPro()) {
                Intent myIntent = new Intent(ctx, MilestonesActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(myIntent);
            } else {
                Zephyr.notification(ctx.getString(R.string.pro_feature));
            }
        }
    }

    @Override
    public Resources getResources() {
        // The Res wrapper is built around the base resources on the first call and reused
        // afterwards, so every later call returns the same object.
        if(res == null){
            res = new Res(super.getResources());
        }
        return res;
    }

}

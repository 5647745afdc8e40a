package com.belvotix.dylank.zephyrprojectmanager.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvotix.dylank.zephyrprojectmanager.R;
import com.belvotix.dylank.zephyrprojectmanager.Zephyr;

/**
 * Static access to the app's preferences. It uses the same SharedPreferences file as
 * ZephyrProjects.getSettings() and the activities' editors (R.string.prefs).
 */
public class Settings {
    private Settings() {}

    private static SharedPreferences getPreferences() {
        final Context context = Zephyr.getAppContext();

        return context.getSharedPreferences(context.getString(R.string.prefs), Context.MODE_PRIVATE);
    }

    /**
     * A key that was never saved gives "".
     */
    public static String getString(String key) {
        return getPreferences().getString(key, "");
    }

    public static void saveString(String key, String value) {
        getPreferences().edit().putString(key, value).commit();
    }

    /**
     * A key that was never saved gives true, so a permission the server never sent leaves its
     * page or action available.
     */
    public static boolean getBoolean(String key) {
        return getPreferences().getBoolean(key, true);
    }

    public static void saveBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).commit();
    }

    public static void removeSetting(String key) {
        getPreferences().edit().remove(key).commit();
    }

    /**
     * Reads "zpm_page_" + page, as saved by ZephyrProjects.getPermissions.
     */
    public static boolean hasPageAccess(String page) {
        return getBoolean("zpm_page_" + page);
    }
}

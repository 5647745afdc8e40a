package com.belvotix.dylank.zephyrprojectmanager.services;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Identifies this device to the site at sign-in.
 */
public class DeviceService {
    private DeviceService() {}

    /**
     * The ANDROID_ID, or "" when the device gives none, so it can be URL-encoded.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        return id != null ? id : "";
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}

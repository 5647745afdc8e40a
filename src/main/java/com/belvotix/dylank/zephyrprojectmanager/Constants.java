/*
 * Shared values: dialog style ids, REST route prefixes, the backend address, the preferences key,
 * the log tag and the intent extra key for task custom fields.
 */
package com.belvotix.dylank.zephyrprojectmanager;

public class Constants {

    public static final int DIALOG_STYLE = android.R.style.Theme_Material_Light_Dialog_NoActionBar_MinWidth;
    public static final int DIALOG_TITLE_STYLE = 0x00000001;
    public static final String REST_BASE = "/?rest_route=/";
    /**
     * Built by appending the versioned zephyr_project_manager route to REST_BASE.
     */
    public static final String REST_URL = REST_BASE+"zephyr_project_manager/v1/";
    public static final String NODE_URL = "https://app-backend.example";
    public static final String SETTINGS_KEY = "zephyrprojectmanager_prefs";
    public static final String TAG = "ZephyrProjects";
    public static final String TASK_CUSTOM_FIELDS = "com.example.devuser.zephyrprojectmanager.TASK_CUSTOM_FIELDS";

}

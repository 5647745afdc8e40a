package com.belvotix.dylank.zephyrprojectmanager.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Timer parsed from JSON with camelCase keys, and with an upper-case "ID" key for the id. Missing
 * numbers become 0 and missing flags become false, so the boxed getters are never null after
 * fromJson.
 */
public class Timer implements Serializable {

    private Integer id;
    private Integer typeID;
    private Integer userID;
    private String type;
    private String dateCreated;
    private Integer totalTime;
    private String description;
    private Boolean saved;
    private Boolean paused;
    private Boolean isApproved;
    private Boolean isLocked;

    /**
     * Get ID of timer.
     * @return Integer
     */
    public Integer getID() {
        return id;
    }

    /**
     * Get type ID of timer.
     * @return Integer
     */
    public Integer getTypeID() {
        return typeID;
    }

    /**
     * Get user ID of timer.
     * @return Integer
     */
    public Integer getUserID() {
        return userID;
    }

    /**
     * Get totalTime of timer.
     * @return Integer
     */
    public Integer getTotalTime() {
        return totalTime;
    }

    /**
     * Get description of timer.
     * @return String
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get type of timer.
     * @return String
     */
    public String getType() {
        return type;
    }

    /**
     * Get date created of timer.
     * @return String
     */
    public String getDateCreated() {
        return dateCreated;
    }

    /**
     * Check if timer has been saved.
     * @return Boolean
     */
    public Boolean isSaved() {
        return saved;
    }

    /**
     * Check if timer is paused.
     * @return Boolean
     */
    public Boolean isPaused() {
        return paused;
    }

    /**
     * Check if timer has been approved.
     * @return Boolean
     */
    public Boolean isApproved() {
        return isApproved;
    }

    /**
     * Check if timer is locked.
     * @return Boolean
     */
    public Boolean isLocked() {
        return isLocked;
    }

    /**
     * Convert JSON timer to timer object
     * @param timerJson
     * @return Timer
     */
    public static Timer fromJson(JSONObject timerJson) {
        Timer t = new Timer();
        try {
            // getInt also accepts numeric strings such as "42". Any other non-numeric value
            // throws, and the whole timer becomes null.
            t.id = timerJson.has("ID") ? timerJson.getInt("ID") : 0;
            t.typeID = timerJson.has("typeID") ? timerJson.getInt("typeID") : 0;
            t.userID = timerJson.has("userID") ? timerJson.getInt("userID") : 0;
            t.totalTime = timerJson.has("totalTime") ? timerJson.getInt("totalTime") : 0;
            t.description = timerJson.has("description") ? timerJson.getString("description") :  "";
            t.type = timerJson.has("type") ? timerJson.getString("type") :  "";
            t.dateCreated = timerJson.has("dateCreated") ? timerJson.getString("dateCreated") :  "";
            // The flags are read as strings and only "1" means true. For example, a JSON boolean
            // true reads as the string "true" and so gives false.
            t.saved = timerJson.has("saved") ? (timerJson.getString("saved").equals("1") ? true : false) : false;
            t.paused = timerJson.has("paused") ? (timerJson.getString("paused").equals("1") ? true : false) : false;
            t.isApproved = timerJson.has("isApproved") ? (timerJson.getString("isApproved").equals("1") ? true : false) : false;
            t.isLocked = timerJson.has("isLocked") ? (timerJson.getString("isLocked").equals("1") ? true : false): false;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return t;
    }

    /**
     *  Convert JSONArray to list of Timer objects
     * @param array
     * @return ArrayList<Timer>
     */
    public static ArrayList<Timer> fromJson(JSONArray array) {
        // Array entries that are not objects, or whose fields fail to parse, are skipped.
        ArrayList<Timer> timers = new ArrayList<Timer>(array.length());

        // Process each result in json array, decode and convert to timer object
        for (int i=0; i < array.length(); i++)
        {
            JSONObject timerJson = null;
            try
            {
                timerJson = array.getJSONObject(i);
            }
            catch (Exception e) {

                e.printStackTrace();
                continue;
            }

            Timer timer = Timer.fromJson(timerJson);
            if (timer != null) {
                timers.add(timer);
            }
        }

        return timers;
    }


}

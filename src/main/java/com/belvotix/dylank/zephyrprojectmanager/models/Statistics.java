/*
 * Summary counts for projects and tasks, parsed from a statistics JSON object.
 * fromJson(JSONObject) copies each count as a string, with a default when the key is missing, and
 * parses the overdue tasks into Task objects straight away. fromJson(JSONArray) applies it to
 * every object in an array and keeps the ones that succeed. Getters return the stored values.
 */
package com.belvotix.dylank.zephyrprojectmanager.models;

import com.belvotix.dylank.zephyrprojectmanager.Task;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Statistics implements Serializable {

    /**
     * Counts and percentages are kept as the strings the server sent, so callers must convert them
     * before doing arithmetic.
     */
    private String total_projects;
    private String completed_projects;
    private String percent_completed_projects;
    private String total_tasks;
    private String completed_tasks;
    private String percent_completed_tasks;

    // ArrayList of overdue tasks
    private ArrayList<Task> overdue_tasks;

    public String getTotalProjects() {
        return total_projects;
    }
    public String getCompletedProjects() {
        return completed_projects;
    }
    public String getPercentCompletedProjects() {
        return percent_completed_projects;
    }
    public String getTotalTasks() {
        return total_tasks;
    }
    public String getCompletedTasks() {
        return completed_tasks;
    }
    public String getPercentCompletedTasks() {
        return percent_completed_tasks;
    }
    /**
     * Returns the stored list itself, so any change a caller makes to it is seen by this object.
     */
    public ArrayList<Task> getOverdueTasks() {
        return overdue_tasks;
    }

    /**
     * Convert JSON statistics to Statistics object
     * @param statsJson
     * @return Statistics
     */
    public static Statistics fromJson(JSONObject statsJson) {
        Statistics s = new Statistics();
        try {
            // Defaults differ: the two project counts fall back to "0", while the percentages and
            // task counts fall back to an empty string, so callers parsing numbers must allow for
            // "".
            s.total_projects = statsJson.has("total_projects") ? statsJson.getString("total_projects") : "0";
            s.completed_projects = statsJson.has("completed_projects") ? statsJson.getString("completed_projects") : "0";
            s.percent_completed_projects = statsJson.has("percent_completed_projects") ? statsJson.getString("percent_completed_projects") : "";
            s.total_tasks = statsJson.has("total_tasks") ? statsJson.getString("total_tasks") : "";
            s.completed_tasks = statsJson.has("completed_tasks") ? statsJson.getString("completed_tasks") : "";
            s.percent_completed_tasks = statsJson.has("percent_completed_tasks") ? statsJson.getString("percent_completed_tasks") : "";
            // Overdue tasks are parsed once here, not on each get. A missing key gives an empty
            // list; a value that is not an array throws JSONException and makes the whole result
            // null.
            s.overdue_tasks = statsJson.has("overdue_tasks") ? Task.fromJson(statsJson.getJSONArray("overdue_tasks")) : new ArrayList<Task>();

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return s;
    }

    /**
     *  Convert JSONArray to list of Statistics objects
     * @param array
     * @return ArrayList<Statistics>
     */
    public static ArrayList<Statistics> fromJson(JSONArray array) {
        // An empty array gives an empty list; elements that are not objects or fail to parse are
        // skipped, and the rest keep their order.
        ArrayList<Statistics> statistics = new ArrayList<Statistics>(array.length());

        // Process each result in json array, decode and convert to statistics object
        for (int i=0; i < array.length(); i++)
        {
            JSONObject statsJson = null;
            try
            {
                statsJson = array.getJSONObject(i);
            }
            catch (Exception e) {

                e.printStackTrace();
                continue;
            }

            Statistics stat = Statistics.fromJson(statsJson);
            if (stat != null) {
                statistics.add(stat);
            }
        }

        return statistics;
    }
}

/*
 * Holds one project read from JSON as plain strings and implements Serializable.
 * fromJson(JSONObject) fills the fields it knows and never returns null, and fromJson(JSONArray)
 * collects one project for each array entry that is a JSON object. Apart from setId and setName,
 * the class only offers getters.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Project implements Serializable {

    private String user_id;

    private String id;

    private String name;

    private String description;

    private String categories;

    private String team;

    private String pending_tasks;

    private String status;

    private String completed_tasks;

    private String total_tasks;

    private String date_due;

    private String date_start;

    private String date_completed;

    private String date_created;

    private String completed;

    private String other_data;

    public String getId() {
        return id;
    }

    /**
     * Returns the id it stores.
     */
    public String setId(String id) {
        this.id = id;
        return id;
    }

    public String getUserId() {
        return user_id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the name it stores.
     */
    public String setName(String name) {
        this.name = name;
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCategories() {
        return categories;
    }

    public String getTeam() {
        return team;
    }

    public String getStatus() {
        return status;
    }

    public String getCompleted() {
        return completed;
    }

    public String getTotalTasks() {
        return total_tasks;
    }

    public String getCompletedTasks() {
        return completed_tasks;
    }

    public String getPendingTasks() {
        return pending_tasks;
    }

    public String getDateCreated() {
        return date_created;
    }

    public String getDateStart() {
        return date_start;
    }

    public String getDateDue() {
        return date_due;
    }

    public String getDateCompleted() {
        return date_completed;
    }

    public String getOtherData() {
        return other_data;
    }

    /**
     * id, name, description, completed and categories are read in that order, and a missing one
     * ends parsing early. The project is still returned, with the fields read before the failure
     * filled and the rest left null. For example, without description the project keeps id and
     * name, while completed, categories and every optional field stay null.
     */
    public static Project fromJson(JSONObject jsonObject) {
        Project p = new Project();

        try {
            p.id = jsonObject.getString("id");
            p.name = jsonObject.getString("name");
            p.description = jsonObject.getString("description");
            p.completed = jsonObject.getString("completed");
            p.categories = jsonObject.getString("categories");
            // Optional keys default to an empty string, so a missing date_due or status reads as
            // empty text rather than null.
            p.date_due = jsonObject.has("date_due") ? jsonObject.getString("date_due") : "";
            p.date_start = jsonObject.has("date_start") ? jsonObject.getString("date_start") : "";
            p.pending_tasks = jsonObject.has("pending_tasks") ? jsonObject.getString("pending_tasks") : "";
            p.completed_tasks = jsonObject.has("completed_tasks") ? jsonObject.getString("completed_tasks") : "";
            p.status = jsonObject.has("status") ? jsonObject.getString("status") : "";
            p.total_tasks = jsonObject.has("total_tasks") ? jsonObject.getString("total_tasks") : "";

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return p;
    }

    /**
     * Entries that are not JSON objects are skipped, so the list keeps the input order but can be
     * shorter than the array.
     */
    public static ArrayList<Project> fromJson(JSONArray jsonObjects) {
        ArrayList<Project> projects = new ArrayList<Project>(jsonObjects.length());
        for (int i = 0; i < jsonObjects.length(); i++) {
            JSONObject projectJson = null;
            try {
                projectJson = jsonObjects.getJSONObject(i);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            Project project = Project.fromJson(projectJson);
            if (project != null) {
                projects.add(project);
            }
        }

        return projects;
    }
}

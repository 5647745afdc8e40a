/*
 * Holds one task as it arrives in JSON, with every field kept as a String, plus static helpers
 * that build tasks from a JSONObject or JSONArray and filter lists of them. The array form calls
 * the object form for each entry and drops any entry that fails. Both filters return new lists and
 * leave the input list as it was. Completed is the only field changed after parsing, through
 * setComplete. filterByCompleted treats "1" as done and "0" as open.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Task implements Serializable {
    private String id;
    private String parent_id;
    private String user_id;
    private String project;
    private String assignee;
    private String name;
    private String description;
    /**
     * Read as text: "1" for done and "0" for open; filterByCompleted puts any other value in
     * neither group.
     */
    private String completed;
    private String categories;
    private String date_created;
    private String date_start;
    private String date_due;
    private String date_completed;
    private String custom_fields;
    private String status;

    public String getId() { return id; }
    public String getParentId() { return parent_id; }
    public String getUserId() { return user_id; }
    public String getProject() { return project; }
    public String getAssignee() { return assignee; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getCategories() { return categories; }
    public String getCompleted() { return completed; }
    public String getCustomFields() { return custom_fields; }
    public String getDateCreated() { return date_created; }
    public String getDateStart() { return date_start; }
    public String getDateDue() { return date_due; }
    public String getDateCompleted() { return date_completed; }
    public String getStatus() { return status; }

    /**
     * The only setter; callers pass "1" or "0" so the filters and the row display stay consistent.
     */
    public void setComplete(String complete) {
        this.completed = complete;
    }

    // Make a Task from json
    public static Task fromJson(JSONObject jsonObject) {
        Task task = new Task();
        // Deserialize json into object fields
        try {
            String description = "";
            if(jsonObject.has("description")) {
                description = jsonObject.getString("description");
            }
            // Each missing key falls back to an empty string, except id, which becomes "-1".
            task.id = (jsonObject.has("id")) ? jsonObject.getString("id") : "-1";
            task.parent_id = (jsonObject.has("parent_id")) ? jsonObject.getString("parent_id") : "";
            task.user_id = (jsonObject.has("user_id")) ? jsonObject.getString("user_id") : "";
            task.project = (jsonObject.has("project")) ? jsonObject.getString("project") : "";
            task.assignee = (jsonObject.has("assignee")) ? jsonObject.getString("assignee") : "";
            task.name = (jsonObject.has("name")) ? jsonObject.getString("name") : "";
            task.description = description;
            task.completed = (jsonObject.has("completed")) ? jsonObject.getString("completed") : "";
            task.categories = (jsonObject.has("categories")) ? jsonObject.getString("categories") : "";
            task.date_created = (jsonObject.has("date_created")) ? jsonObject.getString("date_created") : "";
            task.date_start = (jsonObject.has("date_start")) ? jsonObject.getString("date_start") : "";
            task.date_due = (jsonObject.has("date_due")) ? jsonObject.getString("date_due") : "";
            task.date_completed = (jsonObject.has("date_completed")) ? jsonObject.getString("date_completed") : "";
            task.custom_fields = (jsonObject.has("custom_fields")) ? jsonObject.getString("custom_fields") : "";
            task.status = (jsonObject.has("status")) ? jsonObject.getString("status") : "";
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // Return new object
        return task;
    }

    // Make a Task from json array
    public static ArrayList<Task> fromJson(JSONArray jsonObjects) {

        // Sized to the array length, but the result can be shorter, because entries that aren't
        // objects or fail to parse are skipped.
        ArrayList<Task> tasks = new ArrayList<Task>(jsonObjects.length());

        // Process each result in json array, decode and convert to objects
        for (int i = 0; i < jsonObjects.length(); i++) {
            JSONObject taskJson = null;

            try {
                taskJson = jsonObjects.getJSONObject(i);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            Task task = Task.fromJson(taskJson);
            if (task != null) {
                tasks.add(task);
            }
        }

        return tasks;
    }

    // Filter the Tasks by their completedness
    public static ArrayList<Task> filterByCompleted(ArrayList<Task> tasks, Boolean completed) {

        // Create a new array to hold results
        ArrayList<Task> result = new ArrayList<>();

        // Loop through the tasks, filtering them
        for (Task t : tasks) {
            // Unboxing means a null completed argument throws. With true only "1" matches, and
            // with false only "0", so a task whose value is empty lands in neither result.
            if(completed && t.getCompleted().equals("1"))
                result.add(t);
            else if(!completed && t.getCompleted().equals("0"))
                result.add(t);
        }

        return result;
    }

    // Filter the Tasks by their assignee
    public static ArrayList<Task> filterByUser(ArrayList<Task> tasks, String userId) {

        // Create a new array to hold results
        ArrayList<Task> result = new ArrayList<>();

        // Loop through the tasks, filtering them
        for (Task t : tasks) {
            // Assignees are a comma-separated list matched exactly, without trimming. "3,12"
            // matches userId "12", but "3, 12" yields " 12" and does not, and "1" never matches
            // "12". An empty assignee splits to a single empty string.
            String[] assignees = t.getAssignee().split(",");
            List<String> assigneeList = Arrays.asList(assignees);
            if(assigneeList.contains(userId))
                result.add(t);
        }

        return result;
    }
}

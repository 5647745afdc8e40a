package com.belvotix.dylank.zephyrprojectmanager.models;

import com.belvotix.dylank.zephyrprojectmanager.Project;
import com.belvotix.dylank.zephyrprojectmanager.Task;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the milestone's tasks and projects as raw JSONArrays. They are parsed into model lists
 * each time their getters are called, and serialized as their JSON text.
 */
public class Milestone implements Serializable {
    private String id;
    private String name;
    private String dateCreated;
    private String dateDue;
    private String dateCompleted;
    private String description;
    private String projectId;
    private String completed;
    private String userId;
    private transient JSONArray tasks;
    private transient JSONArray projects;

    /**
     * Get id of milestone
     * @return String
     */
    public String getId() {
        return id;
    }

    /**
     * Get name of milestone
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * Get description of milestone
     * @return String
     */
    public String getDescription() {
        return description;
    }
    /**
     * Get project ID of milestone
     * @return String
     */
    public String getProjectId() {
        return projectId;
    }

    /**
     * Get completed flag of milestone
     * @return String
     */
    public String getCompleted() {
        return completed;
    }

    /**
     * Get milestone tasks
     * @return ArrayList<Task>
     */
    public ArrayList<Task> getTasks()  {
        // Builds a new list on every call, so edits to the returned list are not kept on the
        // milestone.
        return Task.fromJson(this.tasks);
    }


    /**
     * Get milestone projects
     * @return ArrayList<Project>
     */
    public ArrayList<Project> getProjects() {
        return Project.fromJson(this.projects);
    }

    /**
     * Get userId owning milestone
     * @return String
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Complete the milestone
     * @param completed
     */
    public void setComplete(String completed) {
        // completed is a String flag; this stores whatever value the caller passes in unchanged.
        this.completed = completed;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(tasks.toString());
        out.writeObject(projects.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            tasks = new JSONArray((String) in.readObject());
            projects = new JSONArray((String) in.readObject());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Convert JSON milestone to object
     * @param milestoneJson
     * @return Milestone
     */
    public static Milestone fromJson(JSONObject milestoneJson) {
        Milestone milestone = new Milestone();
        try {
            // A missing id becomes "-1", while the other missing text fields become "". Callers
            // can test for "-1" to spot a milestone whose JSON had no id.
            milestone.id = milestoneJson.has("id") ? milestoneJson.getString("id") : "-1";
            milestone.projectId = milestoneJson.has("project_id") ? milestoneJson.getString("project_id") : "";
            milestone.userId = milestoneJson.has("user_id") ? milestoneJson.getString("user_id") : "";
            // getJSONArray throws when the key holds something other than an array, and that makes
            // the whole milestone null.
            milestone.projects = milestoneJson.has("projects") ? milestoneJson.getJSONArray("projects") : new JSONArray();
            milestone.tasks = milestoneJson.has("tasks") ? milestoneJson.getJSONArray("tasks") : new JSONArray();
            milestone.name = milestoneJson.has("name") ? milestoneJson.getString("name") : "";
            milestone.description = milestoneJson.has("description") ? milestoneJson.getString("description") : "";
            milestone.completed = milestoneJson.has("completed") ? milestoneJson.getString("completed") : "";
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return milestone;
    }


    /**
     *  Convert JSONArray to list of Milestone objects
     * @param array
     * @return ArrayList<Milestone>
     */
    public static ArrayList<Milestone> fromJson(JSONArray array) {
        // Array entries that are not objects are skipped, as are entries that fromJson returns as
        // null.
        ArrayList<Milestone> milestones = new ArrayList<Milestone>(array.length());

        // Process each result in json array, decode and convert to milestone object
        for (int i=0; i < array.length(); i++)
        {
            JSONObject milestoneJson = null;
            try
            {
                milestoneJson = array.getJSONObject(i);
            }
            catch (Exception e) {

                e.printStackTrace();
                continue;
            }

            Milestone milestone = Milestone.fromJson(milestoneJson);
            if (milestone != null) {
                milestones.add(milestone);
            }
        }

        return milestones;
    }

}

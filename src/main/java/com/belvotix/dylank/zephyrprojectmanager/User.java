package com.belvotix.dylank.zephyrprojectmanager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A site user as received from JSON. The id is kept as a string, like the ids of Task and Project.
 */
public class User {
    private String id = "";
    private String name = "";
    private String avatar = "";

    public User() {}

    public String getId() { return id; }
    public String getName() { return name; }
    public String getAvatar() { return avatar; }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    // Make Users from a json array. Missing keys become ""; entries that are not objects are
    // skipped.
    public static ArrayList<User> fromJson(JSONArray jsonObjects) {
        ArrayList<User> users = new ArrayList<User>(jsonObjects.length());

        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                JSONObject userJson = jsonObjects.getJSONObject(i);
                User user = new User();
                user.id = (userJson.has("id")) ? userJson.getString("id") : "";
                user.name = (userJson.has("name")) ? userJson.getString("name") : "";
                user.avatar = (userJson.has("avatar")) ? userJson.getString("avatar") : "";
                users.add(user);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return users;
    }
}

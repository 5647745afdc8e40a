/*
 * Turns server JSON into category objects, one at a time or as a list, dropping entries that fail
 * to parse; checked is local selection state that is never read from JSON.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Serializable {

    private String id;
    private String name;
    private String description;
    private String color;
    private Boolean checked = false;

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * An empty color is replaced by "#EEEEEE" and stored, so later calls return the fallback
     * directly.
     */
    public String getColor() {
        if( this.color.equals("") ){
            this.color = "#EEEEEE";
        }
        return this.color;
    }

    public Boolean getChecked() {
        return this.checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    /**
     * Any missing key prints the stack trace and yields null rather than a partly filled category.
     */
    public static Category fromJson(JSONObject jsonObject) {

        Category category = new Category();

        try {
            category.id = jsonObject.getString("id");
            category.name = jsonObject.getString("name");
            category.description = jsonObject.getString("description");
            category.color = jsonObject.getString("color");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return category;
    }

    public static ArrayList<Category> fromJson(JSONArray jsonObjects) {
        // Presized to the array length, the most entries that can be added.
        ArrayList<Category> categories = new ArrayList<Category>(jsonObjects.length());
        for (int i = 0; i < jsonObjects.length(); i++) {
            JSONObject catObject = null;
            try {
                catObject = jsonObjects.getJSONObject(i);
            } catch (Exception e) {
                e.printStackTrace();
                // An element that is not a JSON object is skipped instead of aborting the whole
                // list.
                continue;
            }
            Category category = Category.fromJson(catObject);
            // Null results are dropped, so the list can be shorter than the array; an empty array
            // gives an empty list.
            if (category != null) {
                categories.add(category);
            }
        }

        return categories;
    }
}

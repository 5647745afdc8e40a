/*
 * Task template parsed from JSON, holding an id, a name and the raw custom_fields array. The
 * fields stay as JSON and are turned into CustomField objects by CustomField.fromJson each time
 * getCustomFields is called. The static fromJson methods build one template or a list of them,
 * dropping entries that fail to parse.
 */
package com.belvotix.dylank.zephyrprojectmanager.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Template implements Serializable {
    private String id;
    private String name;
    /**
     * Held unparsed and read only by getCustomFields.
     */
    private JSONArray customFields;
    private String defaultTeam;
    private String defaultProject;
    private String defaultAssignee;


    /**
     * Get id
     * @return String
     */
    public String getId() {
        return id;
    }

    /**
     * Get name
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * Each call parses again and returns new CustomField objects, so values set on one returned
     * list are not seen by the next call.
     */
    public ArrayList<CustomField> getCustomFields() {
        return CustomField.fromJson(this.customFields);
    }

    /**
     * Convert JSON template to Template object
     * @param templateJson
     * @return Template
     */
    public static Template fromJson(JSONObject templateJson) {
        Template t = new Template();
        try {
            t.id = templateJson.has("id") ? templateJson.getString("id") : "-1";
            t.name = templateJson.has("name") ? templateJson.getString("name") : "";
            // A missing key gives an empty array, so getCustomFields returns an empty list; a
            // value that is not an array makes fromJson return null.
            t.customFields = templateJson.has("custom_fields") ? templateJson.getJSONArray("custom_fields") : new JSONArray();

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return t;
    }


    /**
     *  Convert JSONArray to list of Template objects
     * @param array
     * @return ArrayList<Template>
     */
    public static ArrayList<Template> fromJson(JSONArray array) {
        // Elements that are not objects, and templates that fail to parse, are left out.
        ArrayList<Template> templates = new ArrayList<Template>(array.length());

        // Process each result in json array, decode and convert to template object
        for (int i=0; i < array.length(); i++)
        {
            JSONObject templateJson = null;
            try
            {
                templateJson = array.getJSONObject(i);
            }
            catch (Exception e) {

                e.printStackTrace();
                continue;
            }

            Template template = Template.fromJson(templateJson);
            if (template != null) {
                templates.add(template);
            }
        }

        return templates;
    }

}

package com.belvotix.dylank.zephyrprojectmanager.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Name and slug pair for a status.
 */
public class Status implements Serializable {

    private String name;
    private String slug;

    /**
     * Get name
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * Get slug of status
     * @return String
     */
    public String getSlug() {
        return slug;
    }


    /**
     * Convert JSON status to Status object
     * @param statusJson
     * @return Status
     */
    public static Status fromJson(JSONObject statusJson) {
        Status s = new Status();
        try {
            // A missing name becomes the string "-1", not "", so a caller can tell it apart from a
            // name that is present but empty.
            s.name = statusJson.has("name") ? statusJson.getString("name") : "-1";
            s.slug = statusJson.has("slug") ? statusJson.getString("slug") : "";

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return s;
    }


    /**
     *  Convert JSONArray to list of Status objects
     * @param array
     * @return ArrayList<Status>
     */
    public static ArrayList<Status> fromJson(JSONArray array) {
        // Items that are not objects, or that fail to parse, are skipped, so the list may be
        // shorter than the input.
        ArrayList<Status> statuses = new ArrayList<Status>(array.length());

        // Process each result in json array, decode and convert to status object
        for (int i=0; i < array.length(); i++)
        {
            JSONObject statusJson = null;
            try
            {
                statusJson = array.getJSONObject(i);
            }
            catch (Exception e) {

                e.printStackTrace();
                continue;
            }

            Status status = Status.fromJson(statusJson);
            if (status != null) {
                statuses.add(status);
            }
        }

        return statuses;
    }

}

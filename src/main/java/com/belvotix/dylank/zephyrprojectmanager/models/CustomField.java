/*
 * Model for one custom form field, built from server JSON. fromJson(JSONObject) gives each
 * attribute a fallback when its key is missing and lets alternate key names override the main
 * ones. fromJson(JSONArray) runs it over every element and keeps only the entries that parse.
 * Getters and setters expose the values, and an EditText can be attached to hold the input view
 * for the field.
 */
package com.belvotix.dylank.zephyrprojectmanager.models;

import android.widget.EditText;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomField implements Serializable {
    private String id;
    private String name;
    private String type;
    private String field_values;
    private String value;
    private String default_value;
    private Boolean required;
    /**
     * The on-screen input for this field, set only through setInputField; fromJson never fills it.
     */
    private EditText inputField;


    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFieldValues() {
        return field_values;
    }

    public void setFieldValues(String field_values) {
        this.field_values = field_values;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDefaultValue() {
        return default_value;
    }

    public void setDefaultValue(String default_value) {
        this.default_value = default_value;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public EditText getInputField() {
        return inputField;
    }

    public void setInputField(EditText inputField) {
        this.inputField = inputField;
    }





    /**
     *  Pull attributes from JSONObject and store in CustomField object
     * @param jsonObject
     * @return CustomField
     */
    public static CustomField fromJson(JSONObject jsonObject) {
        CustomField field = new CustomField();
        try {
            // Missing keys take defaults: id "0", name "Untitled", type "text_field", and empty
            // strings for the rest.
            field.id = jsonObject.has("id") ? jsonObject.getString("id") : "0";
            field.name = jsonObject.has("name") ? jsonObject.getString("name") : "Untitled";
            // A "label" key wins over "name": {"name":"A","label":"B"} gives name "B", while
            // {"name":"A"} alone keeps "A".
            field.name = jsonObject.has("label") ? jsonObject.getString("label") : field.name;
            field.type = jsonObject.has("type") ? jsonObject.getString("type") : "text_field";
            field.field_values = jsonObject.has("field_values") ? jsonObject.getString("field_values") : "";
            field.default_value = jsonObject.has("default_value") ? jsonObject.getString("default_value") : "";
            // Same override pattern: "default_values" replaces "default_value", and "field_value"
            // below replaces "value".
            field.default_value = jsonObject.has("default_values") ? jsonObject.getString("default_values") : field.default_value;
            field.value = jsonObject.has("value") ? jsonObject.getString("value") : "";
            field.value = jsonObject.has("field_value") ? jsonObject.getString("field_value") : field.value;
            // True only when "required" is present and its string form equals "1"; "0", "true" or
            // a missing key all give false.
            field.required = jsonObject.has("required") && jsonObject.getString("required").equals("1");
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSONException drops the whole field as null, and the array parser skips nulls.
            return null;
        }

        return field;
    }




    /**
     *  Convert JSON custom fields array to list of CustomField objects
     * @param array
     * @return ArrayList<CustomField>
     */
    public static ArrayList<CustomField> fromJson(JSONArray array) {
        // Capacity is the array length, but skipped elements can leave the list shorter; an empty
        // array gives an empty list.
        ArrayList<CustomField> cFields = new ArrayList<CustomField>(array.length());

        // Process each result in json array, decode and convert to custom field object
        for (int i=0; i < array.length(); i++)
        {
            JSONObject cFieldJson = null;
            try
            {
                cFieldJson = array.getJSONObject(i);
            }
            catch (Exception e) {
                cFieldJson = new JSONObject();
                e.printStackTrace();
                // An element that is not a JSON object is skipped, so the list keeps only the
                // parsable entries, in their original order.
                continue;
            }

            CustomField customField = CustomField.fromJson(cFieldJson);
            if (customField != null) {
                cFields.add(customField);
            }
        }

        return cFields;
    }
}

/*
 * Edits one custom field, holding its name, type, default value, required flag and, for select
 * fields, a list of options. The field comes in as an intent extra. fieldTypeOptions loads any
 * saved options and sets up the type spinner, and refreshField copies the model into the views.
 * The listeners are attached only after both have run. Each later change calls updateCustomField,
 * which rebuilds the type, default and option list from the current views and sends them through
 * ZephyrProjects. The type spinner also switches between the plain default-value section and the
 * select-options section.
 */
package com.belvotix.dylank.zephyrprojectmanager.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belvotix.dylank.zephyrprojectmanager.R;
import com.belvotix.dylank.zephyrprojectmanager.VolleyCallback;
import com.belvotix.dylank.zephyrprojectmanager.ZephyrProjects;
import com.belvotix.dylank.zephyrprojectmanager.models.CustomField;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CustomFieldSingleActivity extends AppCompatActivity implements Serializable {
    private Toolbar toolbar;
    private EditText fieldNameEditText;
    private EditText fieldDefaultValueEditText;
    private Spinner fieldTypeSpinner;
    private CheckBox fieldRequiredCheckBox;
    private CustomField customField;
    /**
     * Backing list for the options spinner; every adapter built in addSelectFieldOption wraps this
     * same list. updateCustomField serializes it to a JSON array.
     */
    private ArrayList<String> selectFieldOptions = new ArrayList<>();
    private Spinner selectFieldSpinner;
    private Button addSelectOptionBtn;
    private Context context;
    private LinearLayout selectFieldSection;
    private LinearLayout defaultFieldSection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before fieldTypeOptions runs, because the adapters built there take this
        // context.
        context = this;
        setContentView(R.layout.activity_custom_fields_single);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        // The extra must be present; fieldTypeOptions and refreshField dereference it right away.
        customField = (CustomField) intent.getSerializableExtra(getString(R.string.custom_field_single));
        fieldNameEditText = findViewById(R.id.field_name);
        fieldDefaultValueEditText = findViewById(R.id.field_default_value);
        fieldTypeSpinner = findViewById(R.id.field_type);
        fieldRequiredCheckBox = findViewById(R.id.field_required);
        selectFieldSpinner = findViewById(R.id.selectFieldValues);
        addSelectOptionBtn = findViewById(R.id.addSelectOption);
        selectFieldSection = findViewById(R.id.selectFieldSection);
        defaultFieldSection = findViewById(R.id.defaultFieldSection);
        getSupportActionBar().setTitle(customField.getName());
        // Order matters: options and spinner setup come first, then values are loaded into the
        // views, and only then are the watchers below attached, so the initial load does not
        // trigger updateCustomField.
        fieldTypeOptions();
        refreshField(); // Loads variables into UI elements
        fieldNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The model's name is updated too, so a later refreshField shows the edited name
                // rather than the stored one.
                customField.setName(fieldNameEditText.getText().toString());
                updateCustomField();
            }
        });
        fieldDefaultValueEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                customField.setDefaultValue(fieldDefaultValueEditText.getText().toString());
                updateCustomField();
            }
        });
        // The checked state is copied into the model, so a later refreshField keeps it.
        fieldRequiredCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                customField.setRequired(isChecked);
                updateCustomField();
            }
        });
        addSelectOptionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prompt user for a new select option
                ZephyrProjects.dialog(context, getString(R.string.new_option), "", getString(R.string.add), getString(R.string.cancel), new VolleyCallback() {
                    @Override
                    public void run() {
                        String option = (String) getArgument();
                        addSelectFieldOption(option); // Add option to the list
                        updateCustomField(); // Save the options with the field
                    }
                });
            }
        });
    }

    /**
     * Type comes from the spinner position: 0 text_field, 1 date_field, 2 number_field, 3
     * select_field. For a select field the default value is the chosen option and fieldValues is
     * the JSON form of the option list. With options Low and High and High chosen, defaultValue is
     * "High" and fieldValues is ["Low","High"]. For other types fieldValues stays empty and the
     * default comes from the text box.
     */
    public void updateCustomField() {
        // Starts from the model's type, so a position outside 0 to 3, such as no selection, sends
        // the type already stored.
        String type = customField.getType();
        String defaultValue = fieldDefaultValueEditText.getText().toString();
        String fieldValues = "";
        switch(fieldTypeSpinner.getSelectedItemPosition()) { // Loads specific settings per field type
            case 0:
                type = "text_field";
                break;
            case 1:
                type = "date_field";
                break;
            case 2:
                type = "number_field";
                break;
            case 3:
                type = "select_field";
                // The selected item is null while the option list is empty; the text-box default
                // is then kept.
                if (selectFieldSpinner.getSelectedItem() != null) {
                    defaultValue = selectFieldSpinner.getSelectedItem().toString();
                }

                JSONArray jsonArray = new JSONArray();
                for (String value : selectFieldOptions) {
                    jsonArray.put(value);
                }
                fieldValues = jsonArray.toString();

                break;
        }
        toolbar.setTitle(fieldNameEditText.getText().toString());
        ZephyrProjects.updateCustomField(customField.getId(), fieldNameEditText.getText().toString(), type, defaultValue, fieldValues, fieldRequiredCheckBox.isChecked(), new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                CustomField returnedCustomField = (CustomField) getArgument();
            }
        });
    }

    /**
     * Appends without checking, so repeated entries stay in the list. It then installs a fresh
     * adapter over the whole list so the spinner shows the new entry, and keeps the option chosen
     * before it chosen. The selection listener set here saves the chosen option as the default.
     * Each call replaces both the listener and the adapter.
     */
    public void addSelectFieldOption(String option) {
        int chosen = selectFieldSpinner.getSelectedItemPosition(); // A new adapter starts on the first entry
        selectFieldOptions.add(option); // Add String to ArrayList as optional value
        selectFieldSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { // User selects a new option
                updateCustomField();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { // User deselects

            }
        });
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, selectFieldOptions); // Load user options into dropdown
        selectFieldSpinner.setAdapter(adapter);
        selectFieldSpinner.setSelection(Math.max(0, chosen));
    }

    /**
     * The order of this list has to match the position switches in updateCustomField, in
     * onItemSelected and at the end of this method, or positions map to the wrong type.
     */
    public void fieldTypeOptions(){
        ArrayList<String> list = new ArrayList<>();
        list.add(0, getString(R.string.text_field)); // Set each item on dropdown
        list.add(1, getString(R.string.date_field));
        list.add(2, getString(R.string.number_field));
        list.add(3, getString(R.string.select_field));
        // Load the saved options of a "select_field"
        if (customField.getType().equals("select_field")) {
            try {
                JSONArray fieldValues = new JSONArray(customField.getFieldValues());
                for (int i = 0; i < fieldValues.length(); i++) {
                    addSelectFieldOption(fieldValues.getString(i));
                }
                // Show the stored default as the chosen option
                selectFieldSpinner.setSelection(Math.max(0, selectFieldOptions.indexOf(customField.getDefaultValue())));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Writes the chosen type into the model, shows the section that fits it, and reloads the
        // views from the model so the default-value input type matches the new type.
        fieldTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { // User selects a custom field type
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch(fieldTypeSpinner.getSelectedItemPosition()) {
                    case 0:
                        customField.setType("text_field");
                        break;
                    case 1:
                        customField.setType("date_field");
                        break;
                    case 2:
                        customField.setType("number_field");
                        break;
                    case 3:
                        customField.setType("select_field");
                        break;
                }
                Boolean isSelect = false;
                if (customField.getType().equals("select_field")) {
                    isSelect = true;
                }
                switchSelect(isSelect);
                // This also rewrites the name, default value and required flag from the model.
                refreshField();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, list);
        fieldTypeSpinner.setAdapter(adapter);
        // Setting the adapter before this selection is what gives positions 0 to 3 meaning. A type
        // not listed here leaves the spinner on its first item.
        switch (customField.getType()) {
            case "text_field":
                fieldTypeSpinner.setSelection(0);
                break;
            case "date_field":
                fieldTypeSpinner.setSelection(1);
                break;
            case "number_field":
                fieldTypeSpinner.setSelection(2);
                break;
            case "select_field":
                fieldTypeSpinner.setSelection(3);
                break;
        }
    }

    /**
     * Copies the model into the views. A select field keeps the current input type, because its
     * default-value box is hidden by switchSelect.
     */
    public void refreshField() {
        fieldNameEditText.setText(customField.getName());
        fieldDefaultValueEditText.setText(customField.getDefaultValue());
        fieldRequiredCheckBox.setChecked(customField.getRequired());
        switch (customField.getType()) { // For default value, set the input type based on user selected field type
            case "select_field":
                break;
            case "date_field":
                fieldDefaultValueEditText.setInputType(InputType.TYPE_CLASS_DATETIME);
                break;
            case "text_field":
                fieldDefaultValueEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case "number_field":
                fieldDefaultValueEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_custom_field_single, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the menu the same way as the category screen: delete asks for confirmation and
        // goes back only after the delete callback; home goes back.
        int id = item.getItemId();

        switch (id) {
            case R.id.deleteCustomField:
                ZephyrProjects.confirm(context, getString(R.string.delete_custom_field), getString(R.string.delete_custom_field_prompt), getString(R.string.delete), getString(R.string.cancel), new VolleyCallback() {
                    @Override
                    public void run() {
                        super.run();
                        ZephyrProjects.deleteCustomField(customField.getId(), new VolleyCallback() {
                            @Override
                            public void run() {
                                super.run();
                                onBackPressed();
                            }
                        });
                    }
                });

                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * Exactly one of the two sections is visible at a time: the option picker for select fields,
     * or the free-text default for every other type.
     */
    public void switchSelect(Boolean isSelect) { // Show UI elements for "select_field" type
        if (isSelect) {
            defaultFieldSection.setVisibility(View.GONE);
            selectFieldSection.setVisibility(View.VISIBLE);
        } else {
            defaultFieldSection.setVisibility(View.VISIBLE);
            selectFieldSection.setVisibility(View.GONE);
        }
    }
}

/*
 * Edits one project's name, description, start and due dates and categories. onCreateView reads
 * the serialized Project from the arguments, fills the fields, attaches date pickers and asks
 * ZephyrProjects for all categories. When they arrive, it adds one checkbox per category,
 * prechecked when the project's JSON array of category ids contains that category. The checkboxes
 * write their state into the Category objects, and saveChanges reads the fields and the checked
 * ids and sends them with updateProject.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ProjectOverview extends Fragment {
    public Context context;

    /**
     * Holds the checked state of each category; the checkboxes write it and saveChanges reads it.
     */
    private ArrayList<Category> categoryArrayList;
    private ArrayList<Category> selectedCategories;

    private Project project;
    private EditText projectNameEdit, projectDescriptionEdit, projectStartEdit, projectDueEdit;
    private Button saveButton;
    private LinearLayout categoryContainer;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.project_overview, container, false);

        Bundle arg = getArguments();
        context = getContext();

        // Reads the project under the same R.string.project_single key that ProjectAdapter stored
        // it with.
        project = (Project) arg.getSerializable(getString(R.string.project_single));

        projectNameEdit = (EditText) view.findViewById(R.id.project_name);
        projectDescriptionEdit = (EditText) view.findViewById(R.id.project_description);
        projectStartEdit = (EditText) view.findViewById(R.id.project_start);
        projectDueEdit = (EditText) view.findViewById(R.id.project_due);
        saveButton = (Button) view.findViewById(R.id.save_project_changes);
        categoryContainer = view.findViewById(R.id.project_categories);

        // Fill the edit texts with project details
        projectNameEdit.setText(project.getName());
        // The description is shown rendered from HTML, and saveChanges sends back the field's text
        // as displayed.
        projectDescriptionEdit.setText(Html.fromHtml(project.getDescription()));
        projectStartEdit.setText(Zephyr.date_string(project.getDateStart()));
        projectDueEdit.setText(Zephyr.date_string(project.getDateDue()));

        // Add date pickers to edit texts
        new ZephyrDatePicker(projectStartEdit, context);
        new ZephyrDatePicker(projectDueEdit, context);

        ZephyrProjects.getCategories(new VolleyCallback() {
            @Override
            public void run() {
                super.run();

                // categoryArrayList stays null until this callback runs; saving before then keeps
                // the project's own categories.
                categoryArrayList = (ArrayList<Category>) getArgument();

                for (final Category category: categoryArrayList) {
                    // Set the layout params to match parent
                    CheckBox checkBox = new CheckBox(context);
                    checkBox.setLayoutParams(
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                    );

                    // The category name is shown as the checkbox's hint.
                    checkBox.setHint(category.getName());

                    // If this category is selected, change the Category model and check the checkbox
                    if (categoryIsChecked(category.getId())) {
                        checkBox.setChecked(true);
                        category.setChecked(true);
                    }

                    // Keeps the Category in step with its box; saveChanges reads getChecked on the
                    // Category, not on the views.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            // Changes the checked state
                            category.setChecked(isChecked);
                        }
                    });

                    // Add the checkbox to the container
                    categoryContainer.addView(checkBox);
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveChanges();
            }
        });
        return view;
    }

    /**
     * Reads all four fields as plain strings and sends them, together with a JSON array of
     * category ids, in one updateProject call.
     */
    public void saveChanges() {
        String name = projectNameEdit.getText().toString();
        String description = projectDescriptionEdit.getText().toString();
        String start = projectStartEdit.getText().toString();
        String end = projectDueEdit.getText().toString();

        JSONArray array = new JSONArray();

        if (categoryArrayList == null) {
            // The categories have not loaded (or failed to): the project's own are sent back.
            try {
                // A null category string becomes "[]". Any other value that is not a JSON array
                // throws, is caught and leaves the array empty, so for "" no categories are sent.
                // For "[\"3\",\"7\"]" the same two ids go back.
                array = new JSONArray(project.getCategories() == null ? "[]" : project.getCategories());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Only checked categories are sent: with categories 1, 2 and 3 and only 2 checked, the
            // array is ["2"].
            for (Category category: categoryArrayList) {
                if (category.getChecked()) {
                    array.put(category.getId());
                }
            }
        }

        ZephyrProjects.updateProject(project.getId(), name, description, start, end, array, new VolleyCallback() {
            @Override
            public void run() {
                // The callback does no UI work, so the fields keep what was typed.
                super.run();
            }
        });
    }

    /**
     * Parses the project's category string on each call and compares every entry, as a string,
     * with the given id. For "[\"4\",\"9\"]" and id "9" it returns true, and malformed JSON is
     * caught and gives false.
     */
    public boolean categoryIsChecked(String category_id) {
        // If the project does not have any categories, return false
        if (project.getCategories() == null || project.getCategories().equals("")) {
            return false;
        }

        else {
            // The project's categories are stored as a JSON array string
            JSONArray array = null;
            try {
                array = new JSONArray(project.getCategories());
                for (int i = 0; i < array.length(); i++) {

                    if (array.getString(i).equals( category_id)) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }
}

/*
 * Shows one category for editing and saves changes as they are typed. The category arrives as a
 * serializable intent extra, and its name and description fill the two text fields. Only after
 * that are text watchers attached, so loading the starting values does not send an update. From
 * then on, every edit sends the full current name and description through
 * ZephyrProjects.updateCategory. The options menu offers delete, which asks for confirmation
 * first, and up navigation.
 */
package com.belvotix.dylank.zephyrprojectmanager.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belvotix.dylank.zephyrprojectmanager.Category;
import com.belvotix.dylank.zephyrprojectmanager.R;
import com.belvotix.dylank.zephyrprojectmanager.VolleyCallback;
import com.belvotix.dylank.zephyrprojectmanager.ZephyrProjects;

import java.io.Serializable;

public class CategorySingleActivity extends AppCompatActivity implements Serializable {
    private Toolbar toolbar;
    private EditText categoryName;
    private EditText categoryDescription;
    private Category category;
    /**
     * Holds the activity itself so the anonymous callbacks below can pass a Context to
     * ZephyrProjects.confirm; inside those callbacks `this` is the callback, not the activity.
     */
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_single_activity);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        // The extra is looked up under a string-resource key and must be present, since the lines
        // below read the category's name and description straight away.
        category = (Category) intent.getSerializableExtra(getString(R.string.category_single));
        categoryName = findViewById(R.id.categoryName);
        categoryDescription = findViewById(R.id.categoryDescription);
        getSupportActionBar().setTitle(category.getName());
        categoryName.setText(category.getName());
        categoryDescription.setText(category.getDescription());
        // Attached after setText, so filling in the stored name does not fire this watcher.
        categoryName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The toolbar title follows the typed name at once, without waiting for the
                // request.
                toolbar.setTitle(categoryName.getText().toString());
                // Both fields are sent on every change, not just the edited one, so each request
                // carries the category's complete current state.
                ZephyrProjects.updateCategory(category.getId(), categoryName.getText().toString(), categoryDescription.getText().toString(), new VolleyCallback() {
                    @Override
                    public void run() {
                        super.run();
                        Category returnedCategory = (Category) getArgument();
                    }
                });
            }
        });
        // Works like the name watcher but leaves the toolbar title alone.
        categoryDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                ZephyrProjects.updateCategory(category.getId(), categoryName.getText().toString(), categoryDescription.getText().toString(), new VolleyCallback() {
                    @Override
                    public void run() {
                        super.run();
                        Category returnedCategory = (Category) getArgument();
                    }
                });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_category_single, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the items handled here; any other item falls through to the default
        // handling of the superclass.
        int id = item.getItemId();

        switch (id) {
            case R.id.deleteCategory:
                ZephyrProjects.confirm(context, getString(R.string.delete_category), getString(R.string.delete_category_prompt), getString(R.string.delete), getString(R.string.cancel), new VolleyCallback() {
                    @Override
                    public void run() {
                        super.run();
                        // Runs only if the user accepts the confirmation dialog; cancelling sends
                        // nothing.
                        ZephyrProjects.deleteCategory(category.getId(), new VolleyCallback() {
                            @Override
                            public void run() {
                                super.run();
                                // Leaves the screen only once the delete callback runs, not when
                                // the request is started.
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
}

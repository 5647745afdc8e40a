/*
 * Shows the custom field list for pro users and lets them add fields through a popup opened from
 * the toolbar menu. onCreate checks settings.isPro() once. Pro users get a list request and a
 * popup built in advance, while other users see only a notice. getCustomFields fills
 * customFieldsArrayList and customFieldAdapter from a VolleyCallback, and the create callback
 * appends to that same list, so the two paths share these fields. onResume runs refreshActivity,
 * which clears the list and loads it again each time the screen comes back.
 */
package com.belvotix.dylank.zephyrprojectmanager.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.belvotix.dylank.zephyrprojectmanager.R;
import com.belvotix.dylank.zephyrprojectmanager.VolleyCallback;
import com.belvotix.dylank.zephyrprojectmanager.Zephyr;
import com.belvotix.dylank.zephyrprojectmanager.ZephyrDatePicker;
import com.belvotix.dylank.zephyrprojectmanager.ZephyrProjects;
import com.belvotix.dylank.zephyrprojectmanager.adapters.CustomFieldAdapter;
import com.belvotix.dylank.zephyrprojectmanager.models.CustomField;
import com.belvotix.dylank.zephyrprojectmanager.models.ZephyrSettings;

import java.util.ArrayList;

public class CustomFieldsActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private Toolbar toolbar;
    private NavigationView navigationView;
    private DrawerLayout drawer;
    private Context context;
    private ZephyrSettings settings;
    private ListView customFieldListView;
    /**
     * Null until the first getCustomFields callback assigns it. The create and refresh paths
     * change it in place and then call notifyDataSetChanged on customFieldAdapter.
     */
    private ArrayList<CustomField> customFieldsArrayList;
    private CustomFieldAdapter customFieldAdapter;
    private RelativeLayout loaderContainer;
    private LinearLayout linearLayout;
    /**
     * Built once in onCreate for pro users and reused on each tap of the new-field menu item. It
     * stays null for other users, which onOptionsItemSelected guards with the same isPro check.
     */
    private PopupWindow newCustomFieldPopup;
    private LinearLayout customFieldsSection;
    private LinearLayout proNoticeSection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_fields);
        toolbar = findViewById(R.id.toolbar);
        context = this;
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.custom_fields));
        getSupportActionBar().setIcon(R.drawable.ic_menu);
        linearLayout = new LinearLayout(this);
        settings = ZephyrProjects.getSettings();
        customFieldListView = findViewById(R.id.customFieldListView);
        loaderContainer = findViewById(R.id.tableLoaderContainer);
        customFieldsSection = findViewById(R.id.custom_fields_section);
        proNoticeSection = findViewById(R.id.pro_required_message);
        // Only pro users trigger the list request and the popup. For other users the loader is
        // hidden here at once, because no callback will ever hide it.
        if (settings.isPro()) {
            getCustomFields();
            showNewCustomFieldModal();
            customFieldsSection.setVisibility(View.VISIBLE);
            proNoticeSection.setVisibility(View.GONE);
        } else {
            loaderContainer.setVisibility(View.GONE);
            proNoticeSection.setVisibility(View.VISIBLE);
            customFieldsSection.setVisibility(View.GONE);
        }
        setupNavigationView();
    }

    /**
     * Requests the fields and, when they arrive, replaces customFieldsArrayList, builds a new
     * adapter around it and hides the loader. The row click listener is attached inside the
     * callback, so it always reads the list that this answer installed.
     */
    public void getCustomFields() {
        ZephyrProjects.getCustomFields(new VolleyCallback() {
            @Override
            public void run() {
                // The unchecked cast relies on ZephyrProjects.getCustomFields passing an ArrayList
                // of CustomField as the callback argument.
                customFieldsArrayList = (ArrayList<CustomField>) getArgument();
                customFieldAdapter = new CustomFieldAdapter(Zephyr.getAppContext(), customFieldsArrayList);
                customFieldListView.setAdapter(customFieldAdapter);
                customFieldAdapter.notifyDataSetChanged();
                loaderContainer.setVisibility(View.GONE);
                customFieldListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Position i indexes the same list the adapter was built from, so the
                        // tapped row and the object passed on match.
                        CustomField customField = customFieldsArrayList.get(i);
                        Bundle bundle = new Bundle();
                        // The extra is keyed by a string resource, so CustomFieldSingleActivity
                        // must read it under that same resource string. putSerializable only
                        // accepts the field because CustomField is Serializable.
                        bundle.putSerializable(getString(R.string.custom_field_single), customField);

                        Intent intent = new Intent(CustomFieldsActivity.this, CustomFieldSingleActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            }
        });
    }

    /*
     * New Custom Field modal
     */
    public void showNewCustomFieldModal() {
        // Builds the popup and wires its controls once. Later showings reuse the same views, and
        // nothing clears them on dismiss, so text typed into a cancelled popup is still there the
        // next time it opens.
        final LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.modal_new_custom_field, null);
        // The final true makes the popup focusable, so its EditTexts can take keyboard input.
        newCustomFieldPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        newCustomFieldPopup.setAnimationStyle(R.style.Animation);
        TextView cancelButton = popupView.findViewById(R.id.cancel_btn);
        TextView createButton = popupView.findViewById(R.id.create_field_btn);
        final EditText fieldName = popupView.findViewById(R.id.field_name);
        final EditText fieldDefault = popupView.findViewById(R.id.field_default_value);
        final CheckBox fieldRequired = popupView.findViewById(R.id.field_required);
        final Spinner fieldTypeSpinner = popupView.findViewById(R.id.field_type);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newCustomFieldPopup.dismiss();
            }
        });
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = fieldName.getText().toString();
                String defaultVal = fieldDefault.getText().toString();
                Boolean required = fieldRequired.isChecked();
                // The spinner position chooses the type key passed to createCustomField. For
                // example, position 2 gives number_field, and any position without a case keeps
                // text_field.
                int type = fieldTypeSpinner.getSelectedItemPosition();
                String fieldType = "text_field";
                switch (type) {
                    case 0:
                        break;
                    case 1:
                        fieldType = "date_field";
                        break;
                    case 2:
                        fieldType = "number_field";
                        break;
                    case 3:
                        fieldType = "select_field";
                        break;
                }
                // The name, default value and required flag are sent exactly as entered, with no
                // check here for an empty name.
                ZephyrProjects.createCustomField(name, fieldType, defaultVal, "", required, new VolleyCallback() {
                    @Override
                    public void run() {
                        super.run();
                        CustomField customField = (CustomField) getArgument();
                        // The new field is appended to the list the adapter already holds. That
                        // list exists only after getCustomFields has answered; until then the list
                        // is loaded now, the new field included.
                        if (customFieldsArrayList == null) {
                            getCustomFields();
                            return;
                        }
                        // Appends at the end, so the new field shows last until the next reload
                        // orders the list as getCustomFields returns it.
                        customFieldsArrayList.add(customField);
                        customFieldAdapter.notifyDataSetChanged();
                    }
                });
                // Closes the popup as soon as the request is made. The list update happens later,
                // in the callback.
                newCustomFieldPopup.dismiss();
            }
        });

        // The labels are added in the order both switches expect: text at position 0, date at 1
        // and number at 2.
        ArrayList<String> spinnerArray = new ArrayList<>();
        spinnerArray.add(0, getString(R.string.text_field));
        spinnerArray.add(1, getString(R.string.date_field));
        spinnerArray.add(2, getString(R.string.number_field));

        fieldTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                String fieldType = spinnerArray.get(position);
                int type = fieldTypeSpinner.getSelectedItemPosition();
                // Sets the keyboard of the default-value box to match the chosen type. For the
                // date type, a ZephyrDatePicker is also built on that EditText with this
                // activity's context.
                switch (type) {
                    case 0:
                        fieldDefault.setInputType(InputType.TYPE_CLASS_TEXT);
                        break;
                    case 1:
                        fieldDefault.setInputType(InputType.TYPE_CLASS_DATETIME);
                        ZephyrDatePicker zephyrDatePicker = new ZephyrDatePicker(fieldDefault, CustomFieldsActivity.this.context);
                        break;
                    case 2:
                        fieldDefault.setInputType(InputType.TYPE_CLASS_NUMBER);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Uses the context field, which onCreate assigns before it calls this method.
        ArrayAdapter<String> fieldTypeAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
        fieldTypeSpinner.setAdapter(fieldTypeAdapter);
    }

    /*
     * Menu Options
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int menuID = item.getItemId();
        // Other users get a notice instead, because newCustomFieldPopup was never built for them.
        if (menuID == R.id.action_new_custom_field) {
            if (settings.isPro()) {
                // The popup is anchored to the toolbar. Only its window token matters here, and
                // Gravity.CENTER centres the popup on screen.
                newCustomFieldPopup.setOutsideTouchable(true);
                newCustomFieldPopup.showAtLocation(toolbar, Gravity.CENTER, 0, 0);
            } else {
                Zephyr.notification(getString(R.string.pro_feature));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_custom_field, menu);
        return true;
    }

    /*
     * Navigation
     */
    public void setupNavigationView() {
        navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        ZephyrProjects.setupHeaderLayout(navigationView);
        drawer = findViewById(R.id.drawer_layout);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Zephyr.mainNavigation(item.getItemId());
        drawer.closeDrawer(GravityCompat.START);
        // Returning false keeps the tapped entry from being shown as selected in the drawer.
        return false;
    }

    /*
     * On resume
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshActivity();
    }

    /*
     * Refresh Activity
     */
    public void refreshActivity() {
        if (settings.isPro()) {
            loaderContainer.setVisibility(View.VISIBLE);
            if (customFieldsArrayList != null && customFieldAdapter != null) {
                customFieldsArrayList.clear();
                customFieldAdapter.notifyDataSetChanged();
            }
            getCustomFields();
        }
    }
}

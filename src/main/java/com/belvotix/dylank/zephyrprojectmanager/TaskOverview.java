/*
 * Shows one task passed in through the fragment arguments and lets the user view or edit it: name,
 * description with @mentions, start and due dates, status, assignees and custom fields.
 * onCreateView fills both the read-only viewer and the editor from the Task, then starts three
 * asynchronous loads (users, custom field definitions, statuses) whose callbacks fill the assignee
 * dialog arrays, the mention suggestions, the field picker list and the status spinner. Custom
 * field widgets are built per field type and write user edits back into the shared customFields
 * list. The update button checks required fields and sends that list, together with the other
 * inputs, through ZephyrProjects.updateTask. An image field uploads through a FilePicker dialog,
 * and this fragment forwards activity results to that dialog.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.percolate.mentions.Mentions;
import com.percolate.mentions.QueryListener;
import com.percolate.mentions.SuggestionsListener;
import com.squareup.picasso.Picasso;
import com.belvotix.dylank.zephyrprojectmanager.adapters.RecyclerItemClickListener;
import com.belvotix.dylank.zephyrprojectmanager.adapters.UsersAdapter;
import com.belvotix.dylank.zephyrprojectmanager.dialogs.other.FilePicker;
import com.belvotix.dylank.zephyrprojectmanager.fragments.CustomFieldSelectFragment;
import com.belvotix.dylank.zephyrprojectmanager.models.CustomField;
import com.belvotix.dylank.zephyrprojectmanager.models.Status;
import com.belvotix.dylank.zephyrprojectmanager.models.ZephyrSettings;
import com.belvotix.dylank.zephyrprojectmanager.utils.Helpers;
import com.belvotix.dylank.zephyrprojectmanager.utils.MentionsLoaderUtils;
import com.belvotix.dylank.zephyrprojectmanager.utils.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskOverview extends Fragment implements CustomFieldSelectFragment.OnCustomFieldSelected {

    /**
     * Properties
     */
    public final String TASK_ID = "com.example.appdev.zephyrprojectmanager.TASK_ID";
    public final String TASK_NAME = "com.example.appdev.zephyrprojectmanager.TASK_NAME";
    public final String TASK_DESCRIPTION = "com.example.appdev.zephyrprojectmanager.TASK_DESCRIPTION";
    public final String TASK_CUSTOM_FIELDS = "com.example.appdev.zephyrprojectmanager.TASK_CUSTOM_FIELDS";
    /**
     * Taken from getContext() in onCreateView; every widget and dialog built later in this class
     * uses it.
     */
    public Context context;
    public LinearLayout taskEditor;
    public LinearLayout taskViewer;
    /**
     * The task being shown, read from the arguments in onCreateView; its id, project, status and
     * custom field JSON are read again when saving and when building the field widgets.
     */
    public Task this_task;
    public LinearLayout customFieldContainer;
    public String task_name;
    public String task_description;
    public String task_custom_fields;
    /**
     * Comma-separated ids of the task's assignees. It starts as the task's own value, is replaced
     * only when the assignee dialog's OK button is pressed, and is sent as-is by the update
     * button.
     */
    public String assignee;
    /**
     * Display names for the assignee dialog, one slot per loaded user after the "-1" placeholder,
     * so user i of userArrayList sits in slot i - 1.
     */
    private String[] assigneeListString;
    private String[] assigneeListIds;
    /**
     * Check state for the assignee dialog, parallel to assigneeListString and assigneeListIds; the
     * dialog edits this same array in place, so ticks persist between openings.
     */
    private boolean[] checkedAssignees;
    private UsersAdapter usersAdapter;
    private MentionsLoaderUtils mentionsLoaderUtils;
    private ArrayList<User> userArrayList = new ArrayList<>();
    /**
     * Every custom field definition available to add, loaded asynchronously and offered by the
     * field picker dialog.
     */
    private ArrayList<CustomField> allCustomFields = new ArrayList<>();
    /**
     * The fields attached to this task; widget listeners write user input into these entries, and
     * the update button validates and sends this list.
     */
    private ArrayList<CustomField> customFields = new ArrayList<>();
    /**
     * Dialog slot positions of the users who were already assigned when the user list loaded.
     */
    private ArrayList<Integer> mSelectedUsers = new ArrayList<>();
    /**
     * The task's original assignee ids split on commas, so "3,7" becomes ["3", "7"]; used only to
     * pre-tick the dialog.
     */
    private String[] currentUserIds;
    /**
     * The text typed after '@' at the latest mention query; a picked suggestion replaces "@" plus
     * this text.
     */
    private String lastMentionQuery;
    /**
     * Names of the current assignees joined with ", ", built once in the users callback for the
     * read-only viewer.
     */
    private String assigneeString = "";
    private EditText editName,
            editDescription,
            editStart,
            editDue;
    private TextView taskViewName,
            taskViewDescription,
            taskViewStart,
            taskViewDue,
            taskViewAssignee;
    private Spinner statusSpinner;
    private Spinner assigneeSpinner;
    private Button updateTaskBtn;
    private Button addCustomFieldBtn;
    private View parentView;
    private Button selectAssigneeBtn;
    private RecyclerView mentionsList;
    private LinearLayout newTaskMentions;
    private ZephyrSettings settings;
    private LinearLayout assigneeWrap;
    /**
     * Status objects in the order the server returned them; the status spinner shows their names
     * shifted down one place behind a "none" entry.
     */
    private ArrayList<Status> allStatuses = new ArrayList<>();

    public Button getUpdateTaskBtn() {
        return updateTaskBtn;
    }

    /**
     * Constructor
     */
    public TaskOverview() {
        // Required empty public constructor
    }

    /**
     * Needs arguments holding a serialized Task under the R.string.task_obj key. Widgets are
     * filled synchronously from the task; users, custom field definitions and statuses arrive
     * later through callbacks whose order is not fixed, so each callback only fills the widgets it
     * owns. Permission settings decide at the end whether the editor or the read-only viewer is
     * visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the task detail view layout
        View view = inflater.inflate(R.layout.task_overview, container, false);

        // Grab arguments sent to Fragment
        final Bundle argList = getArguments();

        // Keep a reference to the root view.
        parentView = view;

        // Assign context.
        context = getContext();

        // Set this task
        Task task = (Task) (argList.getSerializable(getString(R.string.task_obj)));
        this_task = task;
        // Kept as a field because the assignee dialog's OK button overwrites it and the update
        // button sends it.
        assignee = task.getAssignee();

        settings = ZephyrProjects.getSettings();

        // Find custom field container layout.
        customFieldContainer = view.findViewById(R.id.custom_fields);

        // Find edittext fields in single task

        editName = view.findViewById(R.id.task_name);
        editDescription = view.findViewById(R.id.task_description);
        editStart = view.findViewById(R.id.task_start);
        editDue = view.findViewById(R.id.task_due);
        updateTaskBtn = view.findViewById(R.id.updateTaskBtn);
        addCustomFieldBtn = view.findViewById(R.id.addCustomFieldBtn);
        assigneeSpinner = view.findViewById(R.id.assignee_spinner);
        taskViewName = view.findViewById(R.id.taskViewName);
        taskViewDescription = view.findViewById(R.id.taskViewDescription);
        taskViewStart = view.findViewById(R.id.taskViewStart);
        taskViewDue = view.findViewById(R.id.taskViewDue);
        taskViewAssignee = view.findViewById(R.id.taskViewAssignee);
        taskEditor = view.findViewById(R.id.taskEditor);
        taskViewer = view.findViewById(R.id.taskViewer);
        assigneeWrap = view.findViewById(R.id.assigneeWrap);

        statusSpinner = view.findViewById(R.id.status);

        // Hide the assignee spinner until it is fully loaded.
        assigneeSpinner.setVisibility(View.GONE);

        // Set values of fields
        editName.setText(this_task.getName());
        taskViewName.setText(this_task.getName());

        editDescription.setText(Html.fromHtml(this_task.getDescription()));
        taskViewDescription.setText(Html.fromHtml(this_task.getDescription()));

        editStart.setText(Zephyr.dateTimeString(this_task.getDateStart()));
        ZephyrDatePicker startPick = new ZephyrDatePicker(editStart, context);
        ZephyrDatePicker duePick = new ZephyrDatePicker(editDue, context);
        editDue.setText(Zephyr.dateTimeString(this_task.getDateDue()));
        String dateStart = Zephyr.dateTimeString(this_task.getDateStart());
        String dateDue = Zephyr.dateTimeString(this_task.getDateDue());
        // A blank date string is shown as "Not set" in the viewer only; the editor fields keep the
        // empty text.
        dateStart = dateStart.trim().isEmpty() ? "Not set" : dateStart;
        dateDue = dateDue.trim().isEmpty() ? "Not set" : dateDue;
        taskViewStart.setText(dateStart);
        taskViewDue.setText(dateDue);
        // A task with no assignee gives [""] here, which matches no user id, so nothing is
        // pre-ticked.
        currentUserIds = assignee.split(",");
        selectAssigneeBtn = view.findViewById(R.id.selectAssigneeBtn);
        newTaskMentions = view.findViewById(R.id.newTaskMentions);
        // Turns URLs, emails and phone numbers in the read-only description into tappable links.
        Linkify.addLinks(taskViewDescription, Linkify.ALL);

        mentionsList = view.findViewById(R.id.mentions_list);
        mentionsLoaderUtils = new MentionsLoaderUtils(context);

        // Read once here and captured by the users callback below, where it limits which users get
        // an assignee slot.
        final Boolean can_view_members = Settings.getBoolean("can_view_members");

        ZephyrProjects.getUsers(new VolleyCallback() {
            @Override
            public void run() {
                // A placeholder user with id "-1" is put at position 0 so the spinner's first
                // entry is the "select assignee" prompt. Because of it the dialog arrays are one
                // shorter than userArrayList and every real user's slot is its list index minus
                // one.
                userArrayList = (ArrayList<User>) this.getArgument();
                User nobody = new User();
                nobody.setId("-1");
                nobody.setName(Zephyr.getAppContext().getString(R.string.select_assignee));
                userArrayList.add(0, nobody);

                String[] userNames = new String[userArrayList.size()];
                String[] userIds = new String[userArrayList.size()];
                // Sized to the real users only; for 4 loaded users plus the placeholder, each of
                // these arrays has 4 slots.
                assigneeListString = new String[userArrayList.size() - 1];
                assigneeListIds = new String[userArrayList.size() - 1];
                checkedAssignees = new boolean[userArrayList.size() - 1];

                // Loop through the users and add the names to the string array.
                for (int i = 0; i < userArrayList.size(); i++) {
                    // Each user goes into the spinner arrays; only real users, and without
                    // can_view_members only the signed-in user, also get a dialog slot.
                    User this_user = userArrayList.get(i);
                    userNames[i] = this_user.getName();
                    userIds[i] = this_user.getId();

                    if (can_view_members || this_user.getId().equals(settings.getUserId())) {
                        if (!this_user.getId().equals("-1")) {
                            assigneeListString[i - 1] = this_user.getName();
                            assigneeListIds[i - 1] = this_user.getId();
                            // A user whose id is among the task's assignees is pre-ticked,
                            // recorded in mSelectedUsers and added to the viewer's name list.
                            if (Arrays.asList(currentUserIds).contains(this_user.getId())) {
                                checkedAssignees[i - 1] = true;
                                mSelectedUsers.add(i - 1);
                                Helpers.log("zpm/selectassigneegoing", this_user.getId());
                                String userName = this_user.getName();
                                if (userName != null) {
                                    // The separator goes before every assigned name but the
                                    // first.
                                    if (!assigneeString.isEmpty()) {
                                        assigneeString += ", ";
                                    }
                                    assigneeString += this_user.getName();
                                }
                            }
                        }
                    }
                }

                taskViewAssignee.setText(assigneeString);

                // Set userNames into assignee spinner.
                final ArrayAdapter<String> assigneeSpinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, userNames);
                assigneeSpinner.setAdapter(assigneeSpinnerAdapter);

                // Looks the task's whole assignee string up among the loaded users; the spinner is
                // then set to that user's list position.
                User assignedUser = ZephyrProjects.getUserById(userArrayList, this_task.getAssignee());

                // The assignee button is wired only here, after the dialog arrays exist, so
                // openAssigneeSelection never sees them unset.
                selectAssigneeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAssigneeSelection();
                    }
                });

                assigneeSpinner.setSelection(userArrayList.indexOf(assignedUser));
                // Mentions are set up only after the users arrive, because suggestion searches and
                // getIdByName read userArrayList.
                setupMentions();
            }
        });

        // Without the can_view_members permission the whole assignee area is hidden, not just the
        // dialog entries.
        if (!can_view_members) {
            assigneeWrap.setVisibility(View.GONE);
        }

        // Load the custom fields
        ZephyrProjects.getCustomFields(new VolleyCallback() {
            @Override
            public void run() {
                // Only stored here; the list is read when the add-field button opens the picker,
                // so a picker opened before this callback runs offers an empty list.
                allCustomFields = (ArrayList<CustomField>) this.getArgument();
            }
        });

        ZephyrProjects.getStatuses(new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                allStatuses = (ArrayList<Status>) this.getArgument();
                ArrayList<String> statusNames = new ArrayList<>();
                int defaultSelected = 0;
                statusNames.add(Zephyr.getAppContext().getResources().getString(R.string.none));
                for (int i = 0; i < allStatuses.size(); i++) {
                    Status status = allStatuses.get(i);
                    statusNames.add(status.getName());
                    if (status.getSlug().equals(this_task.getStatus())) {
                        defaultSelected = i + 1;
                    }
                }

                ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, statusNames);
                statusSpinner.setAdapter(statusAdapter);
                // For a task with an empty status the spinner stays on position 0, the "none"
                // entry.
                if (!this_task.getStatus().isEmpty()) {
                    statusSpinner.setSelection(defaultSelected);
                    statusAdapter.notifyDataSetChanged();
                }
            }
        });

        assigneeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> av,
                                       View v,
                                       int index,
                                       long arg3) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Validates required custom fields first, then sends every editor value in one updateTask
        // call.
        updateTaskBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The indefinite snackbar stays until the success callback shows the short "task
                // updated" message.
                Zephyr.notification(parentView, "Updating...", Snackbar.LENGTH_INDEFINITE);
                // Only fields whose input view was registered with setInputField are checked here:
                // text, number and date fields. The first empty required one gets an error and
                // stops the save before anything is sent.
                for (CustomField customField : customFields) {
                    if (customField.getRequired()) {
                        EditText fieldInput = customField.getInputField();
                        if (fieldInput != null) {
                            if (fieldInput.getText().toString().equals("")) {
                                fieldInput.setError(getString(R.string.field_required_error));
                                return;
                            }
                        }
                    }
                }

                // The spinner holds display names, so the chosen name is converted with
                // Helpers.toSlug before sending.
                String status = Helpers.toSlug(statusSpinner.getSelectedItem().toString());

                JSONObject statusObj = new JSONObject();
                try {
                    statusObj.put("status", status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The description is sent with picked mentions rewritten as [name](user:id) links,
                // not as the plain editor text.
                String description = getDescriptionMentions();

                // The current assignee string, the task's project and the live customFields list
                // are sent along with the edited name, description and dates.
                ZephyrProjects.updateTask(this_task.getId(), editName.getText().toString(), description, editStart.getText().toString(), editDue.getText().toString(), assignee, this_task.getProject(), customFields, statusObj, new VolleyCallback() {
                    @Override
                    public void run() {
                        Zephyr.notification(parentView, Zephyr.getAppContext().getString(R.string.task_updated), Snackbar.LENGTH_SHORT);
                        // Renames the host only when the hosting activity is TaskSingle; the cast
                        // assumes getActivity() returns that type or null.
                        TaskSingle taskSingle = (TaskSingle) getActivity();
                        if (taskSingle != null) {
                            taskSingle.setName(editName.getText().toString());
                        }
                    }
                });
            }
        });

        addCustomFieldBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Custom fields can be added only on a pro account; otherwise the button just
                // shows a notice.
                if(settings.isPro()) {
                    showCustomFieldSelection();
                } else {
                    Zephyr.notification(parentView, getString(R.string.pro_feature), Snackbar.LENGTH_SHORT);
                }
            }
        });

        // Builds the task's saved custom field widgets now, independent of the custom field
        // definitions that are still loading.
        loadCustomFields();

        // Editing is allowed if either task-edit permission is set; with neither, only the
        // read-only viewer shows and the save button is hidden.
        if (!Settings.getBoolean("can_edit_tasks") && !Settings.getBoolean("can_edit_assigned_tasks")) {
            taskViewer.setVisibility(LinearLayout.VISIBLE);
            taskEditor.setVisibility(LinearLayout.GONE);
            updateTaskBtn.setVisibility(View.GONE);
        } else {
            taskEditor.setVisibility(LinearLayout.VISIBLE);
            taskViewer.setVisibility(LinearLayout.GONE);
        }

        // Without this permission the add-field button is hidden, even on a pro account.
        if (!Settings.getBoolean("can_add_custom_fields")) {
            addCustomFieldBtn.setVisibility(View.GONE);
        }


        // Return view
        return view;
    }

    /**
     * Wires the description editor to the Mentions library: typing after '@' triggers
     * onQueryReceived, which searches userArrayList and fills the suggestion list, and tapping a
     * suggestion rewrites the typed query into the chosen user's name.
     */
    public void setupMentions() {
        mentionsList.setLayoutManager(new LinearLayoutManager(context));
        usersAdapter = new UsersAdapter(context);
        mentionsList.setAdapter(usersAdapter);
        mentionsList.addOnItemTouchListener(
                new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The adapter is emptied and the list reset as soon as a suggestion is
                        // tapped.
                        User item = usersAdapter.getItem(position);
                        usersAdapter.clear();
                        usersAdapter.setCurrentQuery("");
                        usersAdapter.notifyDataSetChanged();

                        if (item != null) {
                            String old = editDescription.getText().toString();
                            // String.replace changes every occurrence, so with query "jo" and user
                            // "John Smith", each "@jo" in the text becomes "@John Smith". The
                            // cursor is then moved to the end of the text.
                            old = old.replace('@' + lastMentionQuery, '@' + item.getName());
                            editDescription.setText(old);
                            editDescription.setSelection(old.length());
                        }
                    }
                })
        );
        // Mentions in the description are highlighted with the accent color.
        Mentions mentions = new Mentions.Builder(context, editDescription)
                .highlightColor(R.color.colorAccent)
                .maxCharacters(15)
                .queryListener(new QueryListener() {
                    @Override
                    public void onQueryReceived(final String query) {
                        // Saved so the click handler above knows which "@" text to replace.
                        lastMentionQuery = query;
                        List<User> users = mentionsLoaderUtils.searchUsers(query, userArrayList);
                        // The list is shown first and hidden again when the search finds nobody.
                        showMentionsList(true);
                        if (users != null && !users.isEmpty()) {
                            usersAdapter.clear();
                            usersAdapter.setCurrentQuery(query);
                            usersAdapter.addAll(users);
                            showMentionsList(true);
                        } else {
                            showMentionsList(false);
                        }
                    }
                }).suggestionsListener(new SuggestionsListener() {
                    @Override
                    public void displaySuggestions(boolean display) {

                    }
                })
                .build();
    }

    /**
     * Shows a multi-choice dialog over the assignee arrays built in the users callback. Only OK
     * changes the assignee value that gets saved; Cancel and Clear all leave it as it was.
     */
    public void openAssigneeSelection() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        mBuilder.setTitle(getString(R.string.select_assignee));
        // The dialog reads and writes checkedAssignees directly, so a tick survives closing the
        // dialog with Cancel.
        mBuilder.setMultiChoiceItems(assigneeListString, checkedAssignees, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int position, boolean isChecked) {
                checkedAssignees[position] = isChecked;
            }
        });

        // Prevent user from clicking outside of modal.
        mBuilder.setCancelable(false);

        // Joins the ids of the checked slots into the comma list sent on save. With no slot
        // checked, assignee becomes an empty string.
        mBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                String selectedUsers = "";
                String selectedUserIds = "";
                for (int i = 0; i < checkedAssignees.length; i++) {
                    boolean userSelected = checkedAssignees[i];
                    if (userSelected) {
                        // Separators go before every checked slot but the first. With slots 0
                        // and 2 checked out of 4, the ids come out as "id0,id2".
                        if (!selectedUserIds.isEmpty()) {
                            selectedUsers = selectedUsers + ", ";
                            selectedUserIds = selectedUserIds + ",";
                        }
                        selectedUsers = selectedUsers + assigneeListString[i];
                        selectedUserIds = selectedUserIds + assigneeListIds[i];
                    }
                }
                Helpers.log("zpm/selectedassignees", selectedUserIds);
                // Only the ids are kept; the viewer's name text is not refreshed here.
                assignee = selectedUserIds;
            }
        });

        mBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        // Unticks every slot and empties mSelectedUsers; the dialog closes, and assignee keeps its
        // old value until OK is pressed with the cleared ticks.
        mBuilder.setNeutralButton(getString(R.string.clear_all), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                for (int j = 0; j < checkedAssignees.length; j++) {
                    checkedAssignees[j] = false;
                    mSelectedUsers.clear();
                }
            }
        });

        AlertDialog mDialog = mBuilder.create();
        mDialog.show();
    }

    /**
     * Parses the task's stored custom field JSON into customFields and builds a widget for each
     * entry. If the JSON fails to parse, customFields keeps its previous contents, which start out
     * empty.
     */
    public void loadCustomFields() {
        try {
            customFields = CustomField.fromJson(new JSONArray(this_task.getCustomFields()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each entry passed on here is the very object held in customFields, so widgets that
        // change the object directly also change the list that gets saved.
        for (CustomField customField: customFields) {
            addCustomFieldToLayout(customField);
        }
    }

    /**
     * Opens the picker over allCustomFields; this class implements its OnCustomFieldSelected
     * callback.
     */
    public void showCustomFieldSelection() {
        FragmentManager fm = getFragmentManager();
        CustomFieldSelectFragment customFieldSelectFragment = CustomFieldSelectFragment.newInstance(getString(R.string.select_custom_field), allCustomFields);
        customFieldSelectFragment.show(fm, "fragment_custom_field_select");
    }

    /**
     * Chooses the widget builder from the field's type. "time" and "date_field" share the date
     * builder, and any type not listed falls back to a text input.
     */
    public void addCustomFieldToLayout(CustomField customField) {
        String fieldType = customField.getType();
        switch(fieldType) {
            case "text_field":
                addTextCustomField(customField);
                break;
            case "select_field":
                addSelectCustomField(customField);
                break;
            case "time":
            case "date_field":
                addDateCustomField(customField);
                break;
            case "image":
                addImageCustomField(customField);
                break;
            case "number_field":
                addNumberCustomField(customField);
                break;
            default:
                // Text field is default.
                Log.d("cf", "Adding other type of field");
                addTextCustomField(customField);
                break;
        }
    }

    /**
     * Builds a spinner of the field's options inside a TextInputLayout. Unlike
     * addSelectCustomField, it appends the field to customFields itself and writes the chosen
     * option back by that list position.
     */
    public void addSelectField(CustomField customField) {
        LinearLayout selectLayout = new LinearLayout(context);
        JSONArray selectVals = new JSONArray();
        ArrayList<String> spinnerArray = new ArrayList<>();
        try {
            selectVals = new JSONArray(customField.getFieldValues());
            for (int k = 0; k < selectVals.length(); k++) {
                spinnerArray.add(selectVals.getString(k));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Spinner spinner = new Spinner(context);

        // Create a new array adapter based on the spinner's groups and the dropdown
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, spinnerArray);

        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        customField.getDefaultValue().equals("");

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spinner.setLayoutParams(p);
        TextInputLayout textInputLayout = new TextInputLayout(context);
        textInputLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textInputLayout.addView(spinner);
        customFieldContainer.addView(textInputLayout);
        // The position is taken before the add, so it is the index the new entry gets.
        final int index = customFields.size();
        customFields.add(customField);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // When an option from the spinner is selected, update the value in the customFields object
                customFields.get(index).setValue(spinner.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Builds a plain EditText for the field, registers it for the required check, and mirrors
     * every edit into the matching entry of customFields.
     */
    public void addTextCustomField(CustomField customField) {
        // InputType zero defaults to plain text
        final EditText fieldInput = new EditText(context);
        fieldInput.setHint(customField.getName());
        customField.setInputField(fieldInput);
        // Converts dp to pixels and rounds: on a screen of density 2.0, 20dp gives (int) 40.5 = 40
        // px and 15dp gives 30 px.
        final float scale = getResources().getDisplayMetrics().density;
        fieldInput.setPadding((int) (20 * scale + 0.5f), (int) (15 * scale + 0.5f), (int) (20 * scale + 0.5f), (int) (15 * scale + 0.5f));
        if (!customField.getDefaultValue().equals("")) {
            fieldInput.setText(customField.getDefaultValue());
        }
        // The stored value is applied after the default, so it wins: default "N/A" with value ""
        // shows "N/A", and value "42" shows "42".
        if (!customField.getValue().equals("")) {
            fieldInput.setText(customField.getValue());
        }
        fieldInput.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextInputLayout textInputLayout = new TextInputLayout(context);
        textInputLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textInputLayout.addView(fieldInput);
        customFieldContainer.addView(textInputLayout);
        // Both callers put the field into customFields before calling, so the index is found. A -1
        // result makes the guard below skip every update instead of throwing.
        final int index = customFields.indexOf(customField);
        fieldInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (index >= 0 && customFields.size() > index) {
                    customFields.get(index).setValue(fieldInput.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Same build as the text field, but asks the keyboard for digits and a decimal point; the
     * value is still stored as text.
     */
    public void addNumberCustomField(CustomField customField) {
        final EditText fieldInput = new EditText(context);
        fieldInput.setHint(customField.getName());
        // setRawInputType changes only the requested keyboard, not the filtering of the text.
        fieldInput.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        customField.setInputField(fieldInput);
        final float scale = getResources().getDisplayMetrics().density;
        fieldInput.setPadding((int) (20 * scale + 0.5f), (int) (15 * scale + 0.5f), (int) (20 * scale + 0.5f), (int) (15 * scale + 0.5f));
        if (!customField.getDefaultValue().equals("")) {
            fieldInput.setText(customField.getDefaultValue());
        }
        if (!customField.getValue().equals("")) {
            fieldInput.setText(customField.getValue());
        }
        fieldInput.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextInputLayout textInputLayout = new TextInputLayout(context);
        textInputLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textInputLayout.addView(fieldInput);
        customFieldContainer.addView(textInputLayout);
        // The text watcher is added after the initial text is set, so filling the input from the
        // default or the saved value does not write back into customFields.
        final int index = customFields.indexOf(customField);
        fieldInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //set value in customField object
                if (index >= 0 && customFields.size() > index) {
                    customFields.get(index).setValue(fieldInput.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * The date picker is attached to the input, which is registered for the required check.
     * "time" fields also pick a time.
     */
    public void addDateCustomField(CustomField customField) {
        final EditText fieldInput = new EditText(context);
        // A "time" field gets a picker that also picks a time; "date_field" picks a date only.
        boolean useTime = customField.getType().equals("time");
        ZephyrDatePicker datePicker = new ZephyrDatePicker(fieldInput, context, useTime);
        fieldInput.setHint(customField.getName());
        customField.setInputField(fieldInput);
        final float scale = getResources().getDisplayMetrics().density;
        fieldInput.setPadding((int) (20 * scale + 0.5f), (int) (15 * scale + 0.5f), (int) (20 * scale + 0.5f), (int) (15 * scale + 0.5f));
        if (!customField.getDefaultValue().equals("")) {
            fieldInput.setText(customField.getDefaultValue());
        }
        if (!customField.getValue().equals("")) {
            fieldInput.setText(customField.getValue());
        }
        fieldInput.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextInputLayout textInputLayout = new TextInputLayout(context);
        textInputLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textInputLayout.addView(fieldInput);
        customFieldContainer.addView(textInputLayout);
        fieldInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Update every stored field that has this field's id.
                for (int k=0; k < customFields.size(); k++) {
                    CustomField this_field = customFields.get(k);
                    // Matches by field id rather than list position, so every entry with this id
                    // gets the text, both as its value and as its field values.
                    if (this_field.getId().equals(customField.getId())) {
                        customFields.get(k).setValue(fieldInput.getText().toString());
                        customFields.get(k).setFieldValues(fieldInput.getText().toString());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Builds a title and a spinner of the field's options, taken from its field-values JSON array.
     * The chosen option is written onto the field object itself, which is the same object held in
     * customFields.
     */
    public void addSelectCustomField(final CustomField customField) {
        Spinner spinner = new Spinner(context);
        TextView fieldTitle = new TextView(context);
        fieldTitle.setText(customField.getName());
        final float scale = getResources().getDisplayMetrics().density;
        int padding = (int) (15 * scale + 0.5f);
        fieldTitle.setPadding(padding, 0, padding, 0);
        JSONArray selectVals = new JSONArray();
        ArrayList<String> spinnerArray = new ArrayList<>();
        try {
            // If the field values are not a JSON array, the spinner is left with no options.
            selectVals = new JSONArray(customField.getFieldValues());
            for (int k = 0; k < selectVals.length(); k++) {
                spinnerArray.add(selectVals.getString(k));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Looks the option up in spinnerArray by position, which matches the adapter
                // because both use the same list.
                String selectedVal = spinnerArray.get(i);
                customField.setValue(selectedVal);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spinner.setPadding(padding, 0, padding, 0);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
        // With options ["Low", "High"] and saved value "High", the spinner selects position 1. A
        // value not among the options gives indexOf -1, which is raised to 0, so the first
        // selection sets the value to "Low".
        spinner.setAdapter(adapter);
        // The spinner's first selection reports the saved option, so it does not overwrite it.
        spinner.setSelection(Math.max(0, spinnerArray.indexOf(customField.getValue())));
        customFieldContainer.addView(fieldTitle);
        customFieldContainer.addView(spinner);
    }

    /**
     * Shows the field's current image and an upload button. A successful upload stores the
     * returned file URL as the field's value, which is sent on the next save.
     */
    public void addImageCustomField(CustomField customField) {
        Button selectImageBtn = new Button(context);
        selectImageBtn.setText("Upload Image");
        final ImageView image = new ImageView(context);
        // The stored value is the image URL; it is empty when the field has no image yet.
        String imageVal = customField.getValue();
        String imageURL = imageVal.replace("http://localhost/", "http://10.0.2.2/"); // Point localhost at the emulator's host machine.
        Log.d("imageURL", imageURL);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        TextView fieldTitle = new TextView(context);
        fieldTitle.setText(customField.getName());
        image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Picasso refuses an empty path, which a field without an image yet has.
        Picasso.get().load(imageURL.isEmpty() ? null : imageURL)
                .into(image);
        final float scale = getResources().getDisplayMetrics().density;
        int padding = (int) (15 * scale + 0.5f);
        fieldTitle.setPadding(padding, 0, padding, 0);
        customFieldContainer.addView(fieldTitle);
        customFieldContainer.addView(selectImageBtn);
        customFieldContainer.addView(image);
        Log.d("cf", "Add custom image field");

        // Each tap creates a new FilePicker for this task and stores it in filePicker, so
        // onActivityResult forwards results to the dialog opened most recently.
        selectImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final VolleyCallback fileCallback = new VolleyCallback() {
                    @Override
                    public void run() {
                        super.run();
                        Log.d("newFile", "fileSelected");
                        try {
                            // The callback argument is the upload reply as a JSON string; if it
                            // does not parse or lacks "message", the image and the value stay
                            // unchanged.
                            String result = (String) this.getArgument();
                            // The reply is the new discussion message; its "message" is the file's URL.
                            JSONObject fileObj = new JSONObject(result);
                            String url = fileObj.getString("message");
                            image.setVisibility(View.VISIBLE);
                            Picasso.get().load(url).into(image);
                            // Updates the field object directly; it is the same object held in
                            // customFields, so the saved list carries the URL.
                            customField.setValue(url);
                            Log.d("newFile", url);
                            try {
                                fileObj.put("subject_object", fileObj);
                                Message.fromJson(fileObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };

                // The upload is attached to this task's id with the "task" type.
                filePicker = new FilePicker("File Picker", "Select File", "task", this_task.getId(), fileCallback);
                filePicker.show(TaskOverview.this.getFragmentManager(), "File Picker");
                filePicker.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog_NoActionBar_MinWidth);


            }
        });
    }

    /**
     * Fields picked from the picker are appended to customFields before their widget is built, so
     * the text and number builders find them by indexOf. A type not listed here is added to the
     * list with no widget.
     */
    @Override
    public void onCustomFieldSelected(CustomField customField) {
        customFields.add(customField);
        String fieldType = customField.getType();
        switch(fieldType) {
            case "text_field":
                addTextCustomField(customField);
                break;
            case "select_field":
                addSelectCustomField(customField);
                break;
            case "time":
            case "date_field":
                addDateCustomField(customField);
                break;
            case "image":
                addImageCustomField(customField);
                break;
            case "number_field":
                addNumberCustomField(customField);
        }
    }

    public String getDescriptionMentions() {
        String description = editDescription.getText().toString();
        // The pattern matches '@' followed by letters, digits or underscores only, so the match
        // ends at a space or punctuation.
        Pattern p = Pattern.compile("@\\w+");
        Matcher m = p.matcher(description);
        StringBuffer mentioned = new StringBuffer();
        while(m.find()) {
            m.group();
            // Found match. Remove the '@' part.
            String matchedUsername = m.group().replace("@", "");

            // The search uses the loaded userArrayList, which also holds the "-1" placeholder, so
            // a word found in the placeholder's name returns "-1".
            String userId = getIdByName(matchedUsername);
            String markdown = "[" + matchedUsername + "](user:" + userId + ")";
            // The empty result (no match) and the placeholder id "-1" both leave the text
            // untouched. Only this match is replaced, not other occurrences of the name.
            if (!userId.isEmpty() && !userId.equals("-1")) {
                m.appendReplacement(mentioned, Matcher.quoteReplacement("@" + markdown));
            }
        }
        // Copies the text after the last replaced match, including any matches that were skipped,
        // so unresolved mentions stay as typed.
        m.appendTail(mentioned);

        return mentioned.toString();
    }

    /**
     * Case-insensitive substring search over userArrayList in list order, so "jo" returns the
     * first of "John" and "Joanna" that appears. Returns "" when no name contains the text or the
     * users have not loaded yet.
     */
    public String getIdByName(String name) {
        name = name.toLowerCase();
        for (User user : userArrayList) {
            if (user.getName().toLowerCase().contains(name)) {
                return user.getId();
            }
        }

        return "";
    }

    /**
     * The mention container and its list are always shown or hidden together.
     */
    private void showMentionsList(boolean show) {
        if (show) {
            newTaskMentions.setVisibility(View.VISIBLE);
            mentionsList.setVisibility(View.VISIBLE);
        } else {
            newTaskMentions.setVisibility(View.GONE);
            mentionsList.setVisibility(View.GONE);
        }
    }

    /**
     * File picking runs through an activity result delivered to this fragment; before any image
     * upload is started, filePicker is null and the result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("activityresult", "file result yo");
        if (filePicker != null) {
            // Forwards results to the open FilePicker with the request code as it came.
            filePicker.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * Set each time an image field's upload button is tapped, and read by onActivityResult.
     */
    public FilePicker filePicker = null;
}

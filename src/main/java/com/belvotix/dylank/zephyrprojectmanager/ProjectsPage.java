/*
 * Shows the user's projects in a one-column RecyclerView and hosts two full-screen popups, one for
 * a new task and one for a new project, opened from floating buttons that the can-create settings
 * decide to show. Projects are fetched twice: once in onCreate and again in refreshActivity on
 * every onResume. When the intent asks for the completed filter, only the refresh reply fills the
 * page. Users are fetched once and feed the assignee dialog, the assignee spinner and the
 * @-mention lookups in the task description. Custom fields come from a template or from the field
 * picker and are collected in selectedCustomFields until a create sends them. newTaskModal must
 * run before the users reply is handled, because it assigns the button and spinners that reply
 * uses.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.percolate.mentions.Mentions;
import com.percolate.mentions.QueryListener;
import com.percolate.mentions.SuggestionsListener;
import com.belvotix.dylank.zephyrprojectmanager.adapters.RecyclerItemClickListener;
import com.belvotix.dylank.zephyrprojectmanager.adapters.UsersAdapter;
import com.belvotix.dylank.zephyrprojectmanager.fragments.CustomFieldSelectFragment;
import com.belvotix.dylank.zephyrprojectmanager.models.CustomField;
import com.belvotix.dylank.zephyrprojectmanager.models.Template;
import com.belvotix.dylank.zephyrprojectmanager.models.ZephyrSettings;
import com.belvotix.dylank.zephyrprojectmanager.utils.Helpers;
import com.belvotix.dylank.zephyrprojectmanager.utils.MentionsLoaderUtils;
import com.belvotix.dylank.zephyrprojectmanager.utils.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the projects and provides popups for creating new tasks and projects.
 */

public class ProjectsPage extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, CustomFieldSelectFragment.OnCustomFieldSelected {

    private Toolbar toolbar;

    private DrawerLayout drawer;

    private Button selectAssigneeBtn;

    /**
     * Intent extra key under which a clicked project's id is passed to ProjectSingle.
     */
    final String PROJECT_ID = "com.example.dylank.zephyrprojectmanager.PROJECT_ID";

    public ProjectAdapter projects_adapter;  // The adapter for the projects list

    private RecyclerView recyclerView;

    public RequestQueue queue;

    private ProgressBar spinner;

    private RelativeLayout progress_holder;

    private TextView noProjectsMsg;

    /**
     * Fetched users with a placeholder entry of id "-1" inserted at index 0. It is null until the
     * users reply arrives, and it is also searched by the mention lookups and by getIdByName.
     */
    public ArrayList<User> userArray;

    /**
     * Ids of the fetched users without the placeholder, parallel to assigneeListString, so
     * position k in both arrays is row k of the assignee dialog.
     */
    private String[] assigneeListIds;

    /**
     * Names shown as the assignee dialog's rows, in the same order as assigneeListIds.
     */
    private String[] assigneeListString;

    /**
     * Row indexes ticked in the open assignee dialog, without duplicates, in the order they were
     * ticked; that order decides the order of the ids sent.
     */
    private ArrayList<Integer> mSelectedUsers = new ArrayList<>();

    /**
     * Backing array handed to the multi-choice dialog. Empty until the user list arrives; then its
     * length equals assigneeListString.length, and it is rebuilt whenever the user list arrives.
     */
    private boolean[] checkedAssignees = new boolean[0];

    /**
     * Assignee spinner in the new task popup, filled with every user name, the placeholder
     * included.
     */
    public Spinner user_spinner;

    public Spinner userSpinner;

    /**
     * Task templates. They are fetched only for pro settings and stay empty otherwise, which keeps
     * the template chooser from opening.
     */
    private ArrayList<Template> templates = new ArrayList<>();

    private UsersAdapter usersAdapter;

    private NavigationView navigationView;

    private RecyclerView mentionsList;

    private LinearLayout newTaskMentions;

    private Context mContext;

    /**
     * The text typed after "@" in the latest mention query; picking a suggestion replaces "@" plus
     * this text.
     */
    private String lastMentionQuery;

    /**
     * Type sent with a new project, "list" or "board", set by the two type icons; it keeps its
     * value between openings of the popup.
     */
    private String newProjectType = "list";

    /**
     * Custom fields added to the open new task popup, in the order they were added. Each add
     * method records the position its field takes here and writes the field's value back to that
     * position, so entries are only removed all at once together with their views, as the dismiss
     * listener does.
     */
    private ArrayList<CustomField> selectedCustomFields = new ArrayList<CustomField>();

    /**
     * Every custom field offered by the manual picker; it stays an empty list until the custom
     * fields reply arrives.
     */
    private ArrayList<CustomField> customFields = new ArrayList<CustomField>();

    private LinearLayout customFieldsContainer;

    private FloatingActionMenu fabMenu;

    private ZephyrSettings settings;

    /**
     * Empty unless the launching intent carries "filter_by"; only the value "completed" changes
     * which projects are shown.
     */
    private String filterBy = "";

    private MentionsLoaderUtils mentionsLoaderUtils;

    /**
     * Sets up the toolbar, loads projects and users and prepares the new task and new project popups
     * @param savedInstanceState Most recent data supplied in onSavedInstanceState(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.projects_page);
        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.projects));
        getSupportActionBar().setIcon(R.drawable.ic_menu);

        // The app's one request queue
        queue = VolleyService.getInstance(this).getRequestQueue();

        recyclerView = findViewById(R.id.recycler_view);
        spinner = findViewById(R.id.progressBar1);
        progress_holder = findViewById(R.id.progress_holder);
        fabMenu = findViewById(R.id.fab);
        noProjectsMsg = findViewById(R.id.noProjectsMsg);

        settings = ZephyrProjects.getSettings();

        // The progress bar stays up and the floating menu stays hidden until a projects reply and
        // the permission checks below change them.
        spinner.setVisibility(View.VISIBLE);
        noProjectsMsg.setVisibility(View.GONE);
        fabMenu.setVisibility(View.GONE);

        mContext = this;

        if (getIntent().getStringExtra("filter_by") != null) {
            filterBy = getIntent().getStringExtra("filter_by");
        }

        ZephyrProjects.getProjects(new VolleyCallback() {
            @Override
            public void run() {
                // With a filter, only refreshActivity's filtered reply fills the page, whichever
                // of the two replies comes last.
                if (filterBy.equals("completed")) {
                    return;
                }
                // The adapter works directly on the fetched list, so later inserts into projects,
                // as after a project is created, show up in the adapter.
                projects = (ArrayList<Project>) getArgument();
                projects_adapter = new ProjectAdapter(ProjectsPage.this, projects, false);

                // A one-column grid with zero spacing, which lays out like a plain vertical list.
                GridLayoutManager layoutManager = new GridLayoutManager(ProjectsPage.this, 1);

                recyclerView.setLayoutManager(layoutManager);
                recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, dpToPx(0), true));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.setAdapter(projects_adapter);

                spinner.setVisibility(View.GONE);
                progress_holder.setVisibility(View.GONE);

                // A copy of the fetched list, so a project added to projects later does not shift
                // the spinner positions.
                projectSelectArray = new ArrayList<Project>((ArrayList<Project>) getArgument());

                Project project = new Project();

                project.setId("-1");
                project.setName(getString(R.string.select_project));
                
                String[] selectArray = new String[projectSelectArray.size()];

                for (int i = 0; i < projectSelectArray.size(); i++) {
                    selectArray[i] = projectSelectArray.get(i).getName();
                }

                ArrayAdapter<String> projectArrayAdapter = new ArrayAdapter<String>(mContext,android.R.layout.simple_spinner_dropdown_item, selectArray);
                // project_spinner is only assigned by newTaskModal further down in onCreate, so
                // this reply has to be handled after that call has run.
                project_spinner.setAdapter(projectArrayAdapter);

                // Only this unfiltered first load shows the empty message.
                if (projects.isEmpty()) {
                    noProjectsMsg.setVisibility(View.VISIBLE);
                }
            }
        });

        getCustomFields();
        newTaskModal();
        newProjectModal();
        setupNavigationView();

        ZephyrProjects.getUsers(new VolleyCallback() {
            @Override
            public void run() {
                // Add the placeholder at index 0 so it is the spinner's first row; the assignee
                // arrays below leave it out.
                userArray = (ArrayList<User>) getArgument();

                User selectUser = new User();
                selectUser.setId("-1");
                selectUser.setName(getString(R.string.select_assignee));

                userArray.add(0, selectUser);

                String[] userIds = new String[userArray.size()];
                String[] userNames = new String[userArray.size()];
                Helpers.log("zpm", "users fetched " + String.valueOf(userIds.length));

                // Both arrays are one shorter than userArray. For example, 3 fetched users give a
                // userArray of 4 and lists of 3, and the user at userArray index 1 lands at index
                // 0.
                assigneeListString = new String[userArray.size() - 1];
                assigneeListIds = new String[userArray.size() - 1];

                for (int i = 0; i < userArray.size(); i++) {
                    User user = userArray.get(i);
                    userNames[i] = user.getName();
                    userIds[i] = user.getId();
                    // The index i - 1 lines up only because the placeholder at index 0 is the
                    // single entry with id "-1".
                    if (!user.getId().equals("-1")) {
                        assigneeListString[i - 1] = user.getName();
                        assigneeListIds[i - 1] = user.getId();
                    }
                }

                for (int i = 0; i < userArray.size(); i++) {
                    userNames[i] = userArray.get(i).getName();
                }

                ArrayAdapter<String> usersAdapter = new ArrayAdapter<String>(mContext,android.R.layout.simple_spinner_dropdown_item, userNames);

                // The tick array is rebuilt at the new list's length, so the dialog's rows and
                // ticks always have the same count.
                checkedAssignees = new boolean[assigneeListString.length];

                // The assignee button gets its listener only here, so it does nothing until the
                // users have loaded and the assignee arrays exist.
                selectAssigneeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Helpers.log("zpm/clicked", "true");
                        openNewTaskSelection();
                    }
                });

                user_spinner.setAdapter(usersAdapter);

            }
        });

        project_list = (ListView) findViewById(R.id.project_list);

        project_list.setClickable(true);
        // A row click opens ProjectSingle for projects.get(position), which takes for granted that
        // the rows of project_list follow the order of projects.
        project_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                        long arg3) {

                Object o = project_list.getItemAtPosition(position);

                Project projectByPosition = projects.get(position);

                String project_id = projectByPosition.getId();

                Intent intent = new Intent(ProjectsPage.this, ProjectSingle.class);
                intent.putExtra(PROJECT_ID, project_id);

                Bundle b = new Bundle();
                // The whole Project goes along as a Serializable extra under the project_single
                // string as its key, next to the plain id extra.
                b.putSerializable(getString(R.string.project_single), projectByPosition);
                intent.putExtras(b);

                startActivity(intent);
            }
        });


        // Both values are Boolean objects, unboxed in the conditions below.
        Boolean canCreateTasks = Settings.getBoolean("can_create_tasks");
        Boolean canCreateProjects = Settings.getBoolean("can_create_projects");

        com.github.clans.fab.FloatingActionButton newTask = (com.github.clans.fab.FloatingActionButton) findViewById(R.id.new_task);
        com.github.clans.fab.FloatingActionButton newProject = (com.github.clans.fab.FloatingActionButton) findViewById(R.id.new_project);

        // The menu shows if either permission is present, and then each button is hidden on its
        // own when its permission is missing.
        if (canCreateTasks || canCreateProjects) {
            fabMenu.setVisibility(View.VISIBLE);
        }

        if (!canCreateTasks) {
            newTask.setVisibility(View.GONE);
        }

        if (!canCreateProjects) {
            newProject.setVisibility(View.GONE);
        }

    }

    /**
     * Opens the assignee picker with every row unticked, whatever was confirmed before. OK turns
     * the ticked rows into the comma-separated id list in new_task_assignee; Cancel leaves the
     * last confirmed list in place.
     */
    public void openNewTaskSelection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProjectsPage.this);
        builder.setTitle(getString(R.string.select_assignee));

        // Ticks and indexes are cleared on every opening, so the dialog never starts from the
        // previous selection.
        mSelectedUsers.clear();

        for (int i = 0; i < checkedAssignees.length; i++) {
            checkedAssignees[i] = false;
            mSelectedUsers.clear();
        }

        // The dialog writes each tap into checkedAssignees, and this listener mirrors the taps
        // into mSelectedUsers as row indexes.
        builder.setMultiChoiceItems(assigneeListString, checkedAssignees, new DialogInterface.OnMultiChoiceClickListener() { // TODO:clean up this mess
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    if (!mSelectedUsers.contains(which)) {
                        mSelectedUsers.add(which);
                    }
                } else {
                    mSelectedUsers.remove(Integer.valueOf(which));
                }

            }
        });
        // A tap outside cannot close the dialog, so it only closes through one of its three
        // buttons.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                new_task_assignee = "";
                String item = "";
                String ids = "";
                // Ids are joined in tick order with no trailing comma. For example, ticking row 2
                // and then row 0 gives "id2,id0".
                for (int j = 0; j < mSelectedUsers.size(); j++) {
                    Integer i = mSelectedUsers.get(j);
                    item = item + assigneeListString[i];
                    ids = ids + assigneeListIds[i];
                    if (j != mSelectedUsers.size() - 1) {
                        item = item + ", ";
                        ids = ids + ",";
                    }
                }

                // Only the ids are kept; the joined names built alongside them are not stored
                // anywhere.
                new_task_assignee = ids;

                mSelectedUsers.clear();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        // The local state and the confirmed assignees are reset. The dialog closes on any button,
        // and the next opening resets again anyway.
        builder.setNeutralButton(getString(R.string.clear_all), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                new_task_assignee = "";
                for (int j = 0; j < checkedAssignees.length; j++) {
                    checkedAssignees[j] = false;
                    mSelectedUsers.clear();
                }
            }
        });

        AlertDialog dialog = builder.create();

        //Now show the alert dialog
        dialog.show();
    }

    /**
     * Builds the new task popup once and wires all of its controls. The same PopupWindow and input
     * views are reused for every opening, so every path that closes it after a create has to reset
     * the inputs itself.
     */
    public void newTaskModal() {
        mentionsLoaderUtils = new MentionsLoaderUtils(this);

        // Templates are requested only for pro settings; the reply replaces the empty list that
        // blocks the chooser.
        if (settings.isPro()) {
            ZephyrProjects.getTemplates(new VolleyCallback() {
                @Override
                public void run() {
                    super.run();
                    templates = (ArrayList<Template>) getArgument();
                }
            });
        }

        LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.new_task,null);

        customFieldsContainer = customView.findViewById(R.id.custom_fields_container);

        final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        final com.github.clans.fab.FloatingActionButton fab = (com.github.clans.fab.FloatingActionButton) findViewById(R.id.new_task);

        popupWindow.setAnimationStyle(R.style.Animation);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.close(true);

                popupWindow.setOutsideTouchable(true);
                popupWindow.showAtLocation(v, Gravity.CENTER,0,0);
                // The dismiss listener is set again on each opening. It removes the added custom
                // field views and empties selectedCustomFields, so every opening starts with no
                // custom fields.
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        customFieldsContainer.removeAllViews();
                        selectedCustomFields.clear();
                    }
                });
                // Called after showAtLocation, so the template chooser opens on top of the visible
                // popup.
                onNewTaskPopupOpen();
            }
        });

        new_task_name = (EditText) customView.findViewById(R.id.task_name);
        new_task_description = (EditText) customView.findViewById(R.id.task_description);
        new_task_start = (EditText) customView.findViewById(R.id.start_date);
        new_task_end = (EditText) customView.findViewById(R.id.due_date);
        selectAssigneeBtn = (Button) customView.findViewById(R.id.selectAssigneeBtn);
        newTaskMentions = (LinearLayout) customView.findViewById(R.id.newTaskMentions);

        mentionsList = (RecyclerView) customView.findViewById(R.id.mentions_list);
        mentionsList.setLayoutManager(new LinearLayoutManager(this));
        usersAdapter = new UsersAdapter(this);

        mentionsList.setAdapter(usersAdapter);

        mentionsList.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The adapter is emptied before the user object is used, so the user has to be
                // taken out of it first.
                User user = usersAdapter.getItem(position);

                usersAdapter.clear();
                usersAdapter.setCurrentQuery("");
                usersAdapter.notifyDataSetChanged();

                if (user != null) {
                    String currentDescription = new_task_description.getText().toString();
                    // String.replace changes every occurrence, so two identical partial mentions
                    // both turn into the picked name.
                    currentDescription = currentDescription.replace("@"+lastMentionQuery, "@"+user.getName());

                    new_task_description.setText(currentDescription);
                    // The cursor moves to the end of the new text, after the name that was just
                    // inserted.
                    new_task_description.setSelection(currentDescription.length());
                }
            }
        }));

        // Mention queries are limited to 15 characters after the "@".
        Mentions mentions = new Mentions.Builder(this, new_task_description).highlightColor(R.color.colorAccent).maxCharacters(15).queryListener(new QueryListener() {
            @Override
            public void onQueryReceived(String query) {
                lastMentionQuery = query;

                List<User> users;

                // userArray still holds the placeholder at index 0, and it is null until the users
                // reply has arrived.
                users = mentionsLoaderUtils.searchUsers(query, userArray);

                showMentionsList(true);

                // The list is shown first and then hidden again when there are no matches, so the
                // final visibility follows only the result.
                if (users == null || users.isEmpty()) {
                    showMentionsList(false);
                } else {
                    usersAdapter.clear();
                    usersAdapter.setCurrentQuery(query);
                    usersAdapter.addAll(users);

                    showMentionsList(true);
                }
            }
        }).suggestionsListener(new SuggestionsListener() {
            @Override
            public void displaySuggestions(boolean display) {

            }
        }).build();

        TextView createTask = (TextView) customView.findViewById(R.id.create_task);

        TextView customField = (TextView) customView.findViewById(R.id.custom_field);

        TextView cancelBtn = (TextView) customView.findViewById(R.id.cancel_btn);

        createTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank name stops the create with an error on the name field, and nothing is
                // sent.
                if (new_task_name.getText().toString().equals("")) {
                    new_task_name.setError(getString(R.string.task_name_prompt));
                    return;
                }

                String name = new_task_name.getText().toString();
                String description = new_task_description.getText().toString();

                String start_date = new_task_start.getText().toString();
                String end_date = new_task_end.getText().toString();

                // Only text, number and date fields set an input field in the add methods here.
                // Select fields skip this check.
                for (CustomField customField : selectedCustomFields) {
                    if (customField.getRequired()) {
                        EditText customFieldView = customField.getInputField();
                        if (customFieldView != null) {
                            if (customFieldView.getText().toString().equals("")) {
                                customFieldView.setError(getString(R.string.field_required_error));
                                return;
                            }
                        }
                    }
                }

                // Mentions that name a known user are rewritten into link markup before sending;
                // see getDescriptionMentions.
                description = getDescriptionMentions();

                // new_task_assignee is null until the assignee dialog's OK, Clear all or an
                // earlier create has set it. new_task_project is whatever project_spinner last
                // selected.
                ZephyrProjects.createTask(name, description, start_date, end_date, new_task_assignee, new_task_project, selectedCustomFields, new VolleyCallback() {
                    @Override
                    public void run() {
                        Task task = (Task) getArgument();
                        // A reply that comes after the popup was opened again leaves its new fields alone.
                        if (!popupWindow.isShowing()) {
                            selectedCustomFields.clear();
                        }
                    }
                });

                // The form is reset right after the request is queued, without waiting for the
                // reply.
                customFieldsContainer.removeAllViews();
                new_task_name.setText("");
                new_task_description.setText("");
                new_task_start.setText("");
                new_task_end.setText("");
                // The date fields get no input type again after being cleared.
                new_task_start.setInputType(InputType.TYPE_NULL);
                new_task_end.setInputType(InputType.TYPE_NULL);
                customFieldsContainer.removeAllViews();

                new_task_assignee = "";

                for (int j = 0; j < checkedAssignees.length; j++) {
                    checkedAssignees[j] = false;
                    mSelectedUsers.clear();
                }

                // This dismiss runs the listener set when the popup was opened, which empties
                // selectedCustomFields; createTask was handed that same list object.
                popupWindow.dismiss();

            }
        });

        customField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomFieldSelect();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        project_spinner = customView.findViewById(R.id.project_spinner);
        user_spinner = customView.findViewById(R.id.assignee_spinner);

        EditText start_date_field = (EditText) customView.findViewById(R.id.start_date);
        EditText due_date_field = (EditText) customView.findViewById(R.id.due_date);

        ZephyrDatePicker start_picker = new ZephyrDatePicker(start_date_field, this);
        ZephyrDatePicker due_picker = new ZephyrDatePicker(due_date_field, this);


        // Position i indexes projectSelectArray directly, because project_spinner's rows were
        // built from that list in the same order.
        project_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {

                Project selectedProject = projectSelectArray.get(i);
                if (selectedProject != null) {
                    new_task_project = projectSelectArray.get(i).getId();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        user_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    public String getDescriptionMentions() {
        String description = new_task_description.getText().toString();

        // \w+ takes letters, digits and underscore, so a mention ends at the first space or
        // punctuation mark, and the captured name needs no quoting inside the replaceFirst
        // pattern.
        Pattern mentionPattern = Pattern.compile("@\\w+");

        Matcher mentionMatcher = mentionPattern.matcher(description);

        while (mentionMatcher.find()) {
            mentionMatcher.group();

            String text = mentionMatcher.group();

            String user_name = text.replace("@", "");

            String user_id = getIdByName(user_name);

            String replaceText = "["+user_name+"](user:"+user_id+")";

            // An empty id (no match) or the placeholder id "-1" leaves the text unchanged. Only
            // the first "@name" still standing as a whole word is replaced, which is this match.
            if (!user_id.isEmpty() && !user_id.equals("-1")) {
                // After a replacement the "@" is followed by "[", so the same mention cannot match
                // again, and the next equal mention is taken by the next find.
                description = description.replaceFirst("@" + user_name + "(?!\\w)", "@" + replaceText);
            }
        }

        return description;

    }

    /**
     * Returns the id of the first user whose name contains the fragment, ignoring case, or "" when
     * none does. The placeholder at index 0 is checked first, so a fragment found inside its label
     * returns "-1", which getDescriptionMentions skips. It needs userArray, which the users reply
     * fills.
     */
    public String getIdByName(String name) {
        name = name.toLowerCase();

        for (User user : userArray) {
            String userName = user.getName().toLowerCase();

            if (userName.contains(name)) {
                return user.getId();
            }
        }

        return "";
    }

    private ArrayList<Project> projects;

    public Spinner projectSpinner;

    private ArrayList<Project> projectSelectArray;

    /**
     * Shows or hides the suggestion list and its holder together.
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

    private EditText new_task_name;

    private EditText new_task_description;

    private EditText new_task_start;

    private EditText new_task_end;

    private String new_task_assignee;

    private String new_task_project;

    public Spinner project_spinner;

    public ListView project_list;

    /**
     * Opens the template chooser only when pro settings are on and at least one template has
     * loaded; otherwise the popup opens with no custom fields.
     */
    public void onNewTaskPopupOpen() {
        if (settings.isPro() && !templates.isEmpty()) {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
            builderSingle.setTitle("Select Template");

            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
            for (Template template : templates) {
                String name = template.getName();
                arrayAdapter.add(name);
            }

            builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });

            builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String strName = arrayAdapter.getItem(which);
                    // Every template whose name equals the picked row is applied, so templates
                    // that share a name each add their fields.
                    for (Template template : templates) {
                        String name = template.getName();

                        if (strName.equals(name)) {
                            newTaskTemplateSelected(template);
                        }
                    }
                }
            });
            builderSingle.show();
        }
    }

    /**
     * Adds one input per template field, in the template's order, by type. Types other than the
     * four handled here are skipped without notice.
     */
    public void newTaskTemplateSelected(Template template) {
        for (final CustomField customField : template.getCustomFields()) {
            switch (customField.getType()) {
                case "text_field":
                    addTextCustomField(customField);
                    break;
                case "number_field":
                    addNumberCustomField(customField);
                    break;
                case "date_field":
                    addDateCustomField(customField);
                    break;
                case "select_field":
                    addSelectField(customField);
                    break;
            }
        }
    }

    /**
     * Adds a labelled spinner whose choices come from the field's JSON array of values. The
     * field's value changes only when the spinner reports a selection, and no input field is set,
     * so the required check in the create handler does not cover it.
     */
    public void addSelectField(final CustomField customField) {
        final Spinner newSpinner = new Spinner(mContext);

        TextView label = new TextView(mContext);

        label.setText(customField.getName());

        // 15dp converted to pixels by hand and rounded by the cast after adding 0.5. For example,
        // density 2.0 gives 30.5, which becomes 30.
        final int space = (int) (getResources().getDisplayMetrics().density * 15 + 0.5f);

        label.setPadding(space, 0, space, 0);

        final ArrayList<String> spinnerArray = new ArrayList<String>();

        try {
            // When parsing fails, the error is printed and the spinner keeps whatever options were
            // added before the failure.
            JSONArray jsonArray = new JSONArray(customField.getFieldValues());
            for (int i = 0; i < jsonArray.length(); i++){
                spinnerArray.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The field's position in selectedCustomFields is captured before it is added, so the
        // listener always writes back to this entry.
        final int index = selectedCustomFields.size();

        selectedCustomFields.add(customField);

        newSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                String selectedItem = spinnerArray.get(i);

                selectedCustomFields.get(index).setValue(selectedItem);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        newSpinner.setPadding(space, 0, space, 0);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, spinnerArray);

        newSpinner.setAdapter(spinnerArrayAdapter);

        customFieldsContainer.addView(label);
        customFieldsContainer.addView(newSpinner);
    }

    /**
     * Passes customFields, which is still empty when the custom fields reply has not arrived. The
     * activity implements the fragment's OnCustomFieldSelected callback, handled by
     * onCustomFieldSelected below.
     */
    private void showCustomFieldSelect() {
        FragmentManager fm = getSupportFragmentManager();
        CustomFieldSelectFragment customFieldSelect = CustomFieldSelectFragment.newInstance(getString(R.string.select_custom_field), customFields);
        customFieldSelect.show(fm, "fragment_custom_field_select");
    }

    public void setupNavigationView() {

        navigationView = (NavigationView) findViewById(R.id.navigation_view);

        navigationView.setNavigationItemSelectedListener(this);

        ZephyrProjects.setupHeaderLayout(navigationView);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // A tap anywhere on the toolbar opens or closes the drawer on the start side.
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
    
    private EditText newProjectName;

    private EditText newProjectDescription;

    /**
     * Builds the new project popup once and reuses it for every opening. A tap on the background
     * closes it, the two icons choose the project type, and create sends the name, description and
     * type.
     */
    public void newProjectModal() {

        LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.new_project,null);

        final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        final com.github.clans.fab.FloatingActionButton fab = (com.github.clans.fab.FloatingActionButton) findViewById(R.id.new_project);

        popupWindow.setAnimationStyle(R.style.Animation);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.close(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.showAtLocation(v, Gravity.CENTER,0,0);
            }
        });

        newProjectName = customView.findViewById(R.id.project_name);

        newProjectDescription = customView.findViewById(R.id.project_description);

        final ImageView newProjectTypeList = customView.findViewById(R.id.project_type_list);

        final ImageView newProjectTypeBoard = customView.findViewById(R.id.project_type_board);

        RelativeLayout rl = customView.findViewById(R.id.new_project_background);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        newProjectTypeList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected icon swaps in its highlighted drawable while the other reverts, so
                // exactly one type looks selected.
                newProjectTypeList.setImageDrawable(getResources().getDrawable(R.drawable.project_list_selected));
                newProjectTypeBoard.setImageDrawable(getResources().getDrawable(R.drawable.project_board));
                newProjectType = "list";
            }
        });

        newProjectTypeBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newProjectTypeBoard.setImageDrawable(getResources().getDrawable(R.drawable.project_board_selected));
                newProjectTypeList.setImageDrawable(getResources().getDrawable(R.drawable.project_list));
                newProjectType = "board";
            }
        });

        TextView createProject = (TextView) customView.findViewById(R.id.create_project);

        TextView cancelProject = (TextView) customView.findViewById(R.id.cancel_project);

        createProject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank name stops the create with an error and sends nothing; the error text is
                // the shared name prompt string.
                if (newProjectName.getText().toString().equals("")) {
                    newProjectName.setError(getString(R.string.task_name_prompt));
                    return;
                }
                ZephyrProjects.createProject(newProjectName.getText().toString(), newProjectDescription.getText().toString(), newProjectType, new VolleyCallback() {
                    @Override
                    public void run() {
                        Project project = (Project) getArgument();
                        // The new project goes to the top of the list. That matches the order it
                        // is shown in until the next refresh. Before the list has loaded, it is
                        // loaded now, the new project included.
                        if (projects == null) {
                            refreshActivity();
                            return;
                        }
                        // Adding to projects also changes the adapter's list, because the adapter
                        // holds that same list.
                        projects.add(0, project);
                        projects_adapter.notifyDataSetChanged();
                    }
                });

                // The popup closes right away without waiting for the reply.
                popupWindow.dismiss();
            }
        });

        cancelProject.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
                // dismiss the popup window
                popupWindow.dismiss();
            }

        });
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Navigation is handed to Zephyr.mainNavigation with the item's id, and the drawer is
        // closed.
        Zephyr.mainNavigation(item.getItemId());

        drawer.closeDrawer(GravityCompat.START);

        // Returning false tells NavigationView not to show the item as selected.
        return false;
    }

    /**
     * Shows the project menu at the given view, with a listener bound to that project's id and
     * list position.
     */
    private void showPopupMenu(View view, String project_id, Integer project_position) {
        // inflate menu
        PopupMenu popup = new PopupMenu(mContext, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.project_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new ProjectsPage.MyMenuItemClickListener(project_id, project_position));
        popup.show();
    }

    /**
     * Click listener for popup menu items
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        private String project_id;

        private Integer project_position;

        public MyMenuItemClickListener(String project_id, Integer project_position) {
            this.project_id = project_id;
            this.project_position = project_position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // The copy and delete items report the click as handled; any other id returns false so
            // the menu passes it on.
            switch (menuItem.getItemId()) {
                case R.id.action_copy_project:
                    return true;
                case R.id.action_delete_project:
                    return true;
                default:
            }
            return false;
        }
    }

    /**
     * RecyclerView item decoration - give equal margin around grid item
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;

        private int spacing;

        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // With edges included, only the first row gets a top gap, and every item gets a
                // bottom gap.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                // Without edges, every row except the first gets a top gap, which puts the spacing
                // between rows only.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }
    /**
     * Converting dp to pixel
     */
    private int dpToPx(int dp) {
        // applyDimension gives a float pixel count, which is rounded. For example, 8dp at density
        // 2.0 gives 16.
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate, so the first start sends two projects requests.
        super.onResume();
        refreshActivity();
    }

    public void refreshActivity() {
        // The progress bar comes back, and the shown list is emptied so no old rows stay visible
        // while the new ones load.
        spinner.setVisibility(View.VISIBLE);
        progress_holder.setVisibility(View.VISIBLE);

        if (projects != null && projects_adapter != null) {
            projects.clear();
            projects_adapter.notifyDataSetChanged();
        }
        ZephyrProjects.getProjects(new VolleyCallback() {
            @Override
            public void run() {
                ArrayList<Project> update_projects = (ArrayList<Project>) getArgument();

                // The fetched list, filtered as asked, replaces projects, and a new adapter is set on it.
                projects = new ArrayList<Project>();
                for (Project project : update_projects) {
                    // The completed filter keeps only projects whose completed flag is the string
                    // "1".
                    if (filterBy.equals("completed")) {
                        if (project.getCompleted().equals("1")) {
                            projects.add(project);
                        }
                    } else {
                        projects.add(project);
                    }
                }

                projects_adapter = new ProjectAdapter(ProjectsPage.this, projects, false);

                GridLayoutManager layoutManager = new GridLayoutManager(ProjectsPage.this, 1);

                recyclerView.setLayoutManager(layoutManager);
                recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, dpToPx(0), true));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.setAdapter(projects_adapter);

                spinner.setVisibility(View.GONE);
                progress_holder.setVisibility(View.GONE);

                // The project spinner gets the full unfiltered reply, so a filtered page still
                // offers every project for a new task.
                projectSelectArray = (ArrayList<Project>) getArgument();

                Project project = new Project();

                project.setId("-1");
                project.setName(getString(R.string.select_project));

                String[] selectArray = new String[projectSelectArray.size()];

                for (int i = 0; i < projectSelectArray.size(); i++) {
                    selectArray[i] = projectSelectArray.get(i).getName();
                }

                ArrayAdapter<String> projectArrayAdapter = new ArrayAdapter<String>(mContext,android.R.layout.simple_spinner_dropdown_item, selectArray);
                project_spinner.setAdapter(projectArrayAdapter);
            }
        });

    }

    /**
     * Replaces customFields with the reply's list when it arrives; the picker offers nothing until
     * then.
     */
    public void getCustomFields() {
        ZephyrProjects.getCustomFields(new VolleyCallback() {
            @Override
            public void run() {
                customFields = (ArrayList<CustomField>) getArgument();
            }
        });
    }

    @Override
    public void onCustomFieldSelected(CustomField customField) {
        switch (customField.getType()) {
            case "text_field":
                addTextCustomField(customField);
                break;
            case "number_field":
                addNumberCustomField(customField);
                break;
            case "date_field":
                addDateCustomField(customField);
                break;
        }
    }

    /**
     * Adds a free-text input for the field and registers it as the field's input field, so the
     * create handler can run the required check on it. A watcher keeps the field's value equal to
     * the text.
     */
    public void addTextCustomField(final CustomField customField) {
        final EditText newCustomFieldEditText = new EditText(mContext);

        newCustomFieldEditText.setHint(customField.getName());

        customField.setInputField(newCustomFieldEditText);

        // The default is set before the watcher is attached, so it is copied into the value below.
        if (!customField.getDefaultValue().equals("")) {
            newCustomFieldEditText.setText(customField.getDefaultValue());
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );

        newCustomFieldEditText.setLayoutParams(lp);

        TextInputLayout textInputLayout = new TextInputLayout(mContext);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );

        textInputLayout.setLayoutParams(lp2);

        textInputLayout.addView(newCustomFieldEditText);
        // The EditText sits inside a TextInputLayout, so the hint can float above the entered
        // text.
        customFieldsContainer.addView(textInputLayout);

        final int index = selectedCustomFields.size();

        // The value starts as the current text, either the default or "", so a field the user
        // never edits still sends that text.
        customField.setValue(newCustomFieldEditText.getText().toString());
        selectedCustomFields.add(customField);

        newCustomFieldEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each change rewrites the entry at the captured index, which is the same object
                // as customField as long as the list has not been cleared.
                selectedCustomFields.get(index).setValue(newCustomFieldEditText.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Same as addTextCustomField, but the keyboard is limited to numbers.
     */
    public void addNumberCustomField(final CustomField customField) {
        final EditText newCustomFieldEditText = new EditText(mContext);

        newCustomFieldEditText.setHint(customField.getName());

        // TYPE_CLASS_NUMBER without flags accepts digits only, with no sign and no decimal point.
        newCustomFieldEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

        customField.setInputField(newCustomFieldEditText);

        if (!customField.getDefaultValue().equals("")) {
            newCustomFieldEditText.setText(customField.getDefaultValue());
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );

        newCustomFieldEditText.setLayoutParams(lp);

        TextInputLayout textInputLayout = new TextInputLayout(mContext);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        textInputLayout.setLayoutParams(lp2);

        textInputLayout.addView(newCustomFieldEditText);
        customFieldsContainer.addView(textInputLayout);

        final int index = selectedCustomFields.size();

        // The value starts as the current text, default or "", and the watcher below keeps it in
        // step with every edit.
        customField.setValue(newCustomFieldEditText.getText().toString());
        selectedCustomFields.add(customField);

        newCustomFieldEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                selectedCustomFields.get(index).setValue(newCustomFieldEditText.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Date input filled through ZephyrDatePicker; its input field is registered for the required
     * check.
     */
    public void addDateCustomField(final CustomField customField) {
        final EditText newCustomFieldEditText = new EditText(mContext);

        newCustomFieldEditText.setHint(customField.getName());

        customField.setInputField(newCustomFieldEditText);

        // The picker is attached to the field before any default is filled in.
        ZephyrDatePicker newCustomFieldDate = new ZephyrDatePicker(newCustomFieldEditText, mContext);

        if (!customField.getDefaultValue().equals("")) {
            // A default date is set before the watcher, so it reaches the value through the copy
            // below.
            newCustomFieldEditText.setText(customField.getDefaultValue());
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );

        newCustomFieldEditText.setLayoutParams(lp);

        TextInputLayout textInputLayout = new TextInputLayout(mContext);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );

        textInputLayout.setLayoutParams(lp2);

        textInputLayout.addView(newCustomFieldEditText);
        customFieldsContainer.addView(textInputLayout);

        final int index = selectedCustomFields.size();

        // The value starts as the current text, and every later change, typed or filled in through
        // the picker, is copied by the watcher.
        customField.setValue(newCustomFieldEditText.getText().toString());
        selectedCustomFields.add(customField);

        newCustomFieldEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                selectedCustomFields.get(index).setValue(newCustomFieldEditText.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }
}

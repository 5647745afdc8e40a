/*
 * Shows the user's task list in a ListView with a navigation drawer. onCreate binds the views,
 * reads the optional filter and wires row taps and the drawer. onResume shows the loader and calls
 * ZephyrProjects.getTasks; its callback replaces the tasks field, filters it, builds a fresh
 * TaskAdapter on it and hides the loader. The adapter and the click listener share that one list
 * object, so a tapped position names the task shown in that row.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

/**
 * The user's tasks; started with the "filter_by" extra "completed" it shows only the completed
 * ones. Tapping a row opens the task; ticking it completes the task (TaskAdapter).
 */
public class TasksPage extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private Toolbar toolbar;
    private NavigationView navigationView;
    private DrawerLayout drawer;
    private Context context;
    private ListView tasksListView;
    /**
     * Starts empty so the click listener has a list before the first load; each load replaces it.
     */
    private ArrayList<Task> tasks = new ArrayList<>();
    private TaskAdapter taskAdapter;
    private RelativeLayout loaderContainer;

    /**
     * Set from the "filter_by" intent extra. It stays empty when the extra is absent.
     */
    private String filterBy = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks_page);
        toolbar = findViewById(R.id.toolbar);
        context = this;
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.tasks));
        getSupportActionBar().setIcon(R.drawable.ic_menu);
        tasksListView = findViewById(R.id.tasksListView);
        loaderContainer = findViewById(R.id.tableLoaderContainer);

        // When the extra is absent filterBy keeps its default and stays non-null, so the equals
        // call in the load callback cannot fail.
        if (getIntent().getStringExtra("filter_by") != null) {
            filterBy = getIntent().getStringExtra("filter_by");
        }

        tasksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ZephyrProjects.viewTask(tasks.get(position));
            }
        });

        setupNavigationView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tasks are loaded here only, so they are fresh when the user comes back from a task.
        loaderContainer.setVisibility(View.VISIBLE);
        ZephyrProjects.getTasks(new VolleyCallback() {
            @Override
            public void run() {
                tasks = (ArrayList<Task>) getArgument();
                // Any other value, including the empty default, shows every task; "completed"
                // keeps only what filterByCompleted passes with true.
                if (filterBy.equals("completed")) {
                    tasks = Task.filterByCompleted(tasks, true);
                }
                // A new adapter is made on each reply rather than refreshing the old one, so tasks
                // must be reassigned before this line for taps to match rows.
                taskAdapter = new TaskAdapter(context, tasks);
                tasksListView.setAdapter(taskAdapter);
                loaderContainer.setVisibility(View.GONE);
            }
        });
    }

    /*
     * Navigation
     */
    public void setupNavigationView(){
        navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        ZephyrProjects.setupHeaderLayout(navigationView);
        drawer = findViewById(R.id.drawer_layout);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A toolbar tap toggles the drawer on the start edge: an open drawer is closed and
                // a closed one is opened.
                if(drawer.isDrawerOpen(GravityCompat.START)){
                    drawer.closeDrawer(GravityCompat.START);
                }else{
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Zephyr.mainNavigation(item.getItemId());
        drawer.closeDrawer(GravityCompat.START);
        // Returning false tells NavigationView not to mark the item as selected; the navigation
        // itself is left to Zephyr.mainNavigation.
        return false;
    }
}

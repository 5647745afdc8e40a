/*
 * Shows the dashboard: project and task totals, a list of overdue tasks and a single-column list
 * of dashboard projects, plus a navigation drawer toggled from the toolbar. onCreate finds the
 * views, wires the four shortcut buttons and the overdue list, then issues two requests through
 * ZephyrProjects, one for statistics and one for projects, whose callbacks fill the views. The
 * progress overlay is shown at start and hidden only by the projects callback. The shortcut
 * buttons replace the dashboard with the projects or tasks page, with or without a "completed"
 * filter extra.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.android.material.navigation.NavigationView;
import com.belvotix.dylank.zephyrprojectmanager.models.Statistics;
import com.belvotix.dylank.zephyrprojectmanager.models.ZephyrSettings;

import java.util.ArrayList;

public class DashboardPage extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{

    public RequestQueue queue;
    private Context mContext;
    public ArrayList<Project> projects;
    EditText new_task_name;
    EditText new_task_description;
    private Toolbar toolbar;
    private ZephyrSettings settings;
    private DrawerLayout drawer;
    private NavigationView navigationView;
    private ProgressBar spinner;
    private RecyclerView recyclerView;
    public ProjectAdapter projects_adapter;
    private RelativeLayout progress_holder;
    private TextView projectCountTextView, projectCompletedTextView, taskCountTextView, taskCompletedTextView;
    private Statistics statistics;
    /**
     * Assigned only in the statistics callback; the overdue list gets its adapter there too, so
     * item clicks cannot read this list before it is set.
     */
    private ArrayList<Task> overdueTasks;
    private TaskAdapter overdueTasksAdapter;
    private ListView overdueTasksList;
    public ListView project_list;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_page);

        // init top toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must be assigned before setupNavigationView runs, because that method
        // attaches the drawer toggle to it.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.dashboard));
        getSupportActionBar().setIcon( R.drawable.ic_menu );

        mContext = this;

        queue = VolleyService.getInstance(this).getRequestQueue();
        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        spinner = (ProgressBar) findViewById(R.id.progressBar1);
        progress_holder = (RelativeLayout) findViewById(R.id.progress_holder);
        // The spinner is hidden only by the projects callback, not by the statistics one.
        spinner.setVisibility(View.VISIBLE);

        settings = ZephyrProjects.getSettings();

        setupNavigationView();

        projectCountTextView = (TextView) findViewById(R.id.total_projects_text_view);
        projectCompletedTextView = (TextView) findViewById(R.id.completed_projects_text_view);
        taskCountTextView = (TextView) findViewById(R.id.total_tasks_text_view);
        taskCompletedTextView = (TextView) findViewById(R.id.completed_tasks_text_view);
        overdueTasksList = (ListView) findViewById(R.id.overdue_tasks_list_view);
        Button projectsButton = (Button) findViewById(R.id.goto_projects);
        Button tasksButton = (Button) findViewById(R.id.goto_tasks);
        Button completedProjectButton = (Button) findViewById(R.id.goto_completed_projects);
        Button completedTasksButton = (Button) findViewById(R.id.goto_completed_tasks);

        projectsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent projectsIntent = new Intent(DashboardPage.this, ProjectsPage.class);
                DashboardPage.this.startActivity(projectsIntent);
                // finish closes the dashboard, so it is not left underneath the projects page.
                finish();
            }
        });

        completedProjectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent projectsIntent = new Intent(DashboardPage.this, ProjectsPage.class);
                // Same as the projects button, but with "filter_by" set to "completed" for the
                // receiving page to read; the completed-tasks button does the same for tasks.
                projectsIntent.putExtra("filter_by", "completed");
                DashboardPage.this.startActivity(projectsIntent);
                finish();
            }
        });

        tasksButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent tasksIntent = new Intent(DashboardPage.this, TasksPage.class);
                DashboardPage.this.startActivity(tasksIntent);
                finish();
            }
        });

        completedTasksButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent tasksIntent = new Intent(DashboardPage.this, TasksPage.class);
                tasksIntent.putExtra("filter_by", "completed");
                DashboardPage.this.startActivity(tasksIntent);
                finish();
            }
        });

        // The views are filled in the callback from its argument, a Statistics object, not here in
        // onCreate.
        ZephyrProjects.getStatistics(new VolleyCallback()
        {
            @Override
            public void run()
            {
                statistics = (Statistics) getArgument();

                projectCountTextView.setText(statistics.getTotalProjects());
                projectCompletedTextView.setText(statistics.getCompletedProjects());
                taskCountTextView.setText(statistics.getTotalTasks());
                taskCompletedTextView.setText(statistics.getCompletedTasks());

                overdueTasks = statistics.getOverdueTasks();

                // A missing overdue list is treated as empty so the size check and the adapter get
                // a real list.
                if (overdueTasks == null)
                {
                    overdueTasks = new ArrayList<>();
                }

                // With no overdue tasks the placeholder text is shown; nothing here hides it
                // again.
                if (overdueTasks.size() <= 0)
                {
                    TextView noOverdueTasksText = (TextView) findViewById(R.id.no_overdue_textview);
                    noOverdueTasksText.setVisibility(View.VISIBLE);
                }

                overdueTasksAdapter = new TaskAdapter(DashboardPage.this, overdueTasks);

                // The adapter is attached only if it reports at least one view type.
                if (overdueTasksAdapter.getViewTypeCount() > 0)
                {
                    overdueTasksList.setAdapter(overdueTasksAdapter);
                }
            }
        });

        overdueTasksList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes overdueTasks directly, which lines up because the adapter was
                // built from that same list.
                Task task = overdueTasks.get(position);

                Intent intent = new Intent(DashboardPage.this, TaskSingle.class);
                // The task goes under a key read from string resources and its custom fields
                // separately under Constants.TASK_CUSTOM_FIELDS; unlike the buttons, the dashboard
                // is not finished and stays beneath the task page.
                intent.putExtra(DashboardPage.this.getString(R.string.task_obj), task);
                intent.putExtra(Constants.TASK_CUSTOM_FIELDS, task.getCustomFields());
                DashboardPage.this.startActivity(intent);
            }
        });

        getProjects();
    }

    /**
     * Get projects
     */
    public void getProjects()
    {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        project_list = (ListView) findViewById(R.id.dashboard_project_list);

        ZephyrProjects.getDashboardProjects(new VolleyCallback()
        {
            @Override
            public void run()
            {
                // The callback argument is cast unchecked to a project list.
                projects = (ArrayList<Project>) getArgument();

                projects_adapter = new ProjectAdapter(DashboardPage.this, projects, true);
                // A grid with span count 1 lays the projects out as a single column.
                GridLayoutManager layout_manager = new GridLayoutManager(DashboardPage.this, 1);

                recyclerView.setLayoutManager(layout_manager);
                // With spacing dpToPx(0), which is 0, every offset this decoration sets is zero.
                recyclerView.addItemDecoration(new DashboardPage.GridSpacingItemDecoration(1, dpToPx(0), true));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.setAdapter(projects_adapter);

                // Both the spinner and its holder are hidden once projects have loaded.
                spinner.setVisibility(View.GONE);
                progress_holder.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Setup the navigation view
     */
    public void setupNavigationView()
    {
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);

        ZephyrProjects.setupHeaderLayout(navigationView);
        drawer = (DrawerLayout)findViewById(R.id.drawer_layout);

        // A toolbar tap toggles the drawer at the start edge: it opens when closed and closes when
        // open.
        toolbar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                if (drawer.isDrawerOpen(GravityCompat.START))
                {
                    drawer.closeDrawer(GravityCompat.START);
                }
                else
                {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });
    }

    /**
     * Item click on the menu.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem)
    {
        // Handling is passed to Zephyr.mainNavigation by item id; returning false leaves the item
        // unmarked as selected, per the listener's contract.
        Zephyr.mainNavigation( menuItem.getItemId() );
        drawer.closeDrawer(GravityCompat.START);
        return false;
    }

    /**
     * Show the popup menu
     */
    private void showPopupMenu(View v, String project_id, Integer project_position)
    {
        // A new popup is built on each call, anchored to the given view, with a listener that
        // carries the project id and list position.
        PopupMenu popup = new PopupMenu(mContext, v);
        final MenuInflater inflater = popup.getMenuInflater();
        final Menu menu = popup.getMenu();

        inflater.inflate(R.menu.project_menu, menu);
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(project_id, project_position));
        popup.show();
    }

    /**
     * Item clicks in the menu.
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener
    {

        private String project_id;
        private Integer project_position;

        public MyMenuItemClickListener(String project_id, Integer project_position)
        {
            this.project_id = project_id;
            this.project_position = project_position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem)
        {
            // Copy and delete return true, marking the click as handled; any other id returns
            // false so it is not consumed.
            switch (menuItem.getItemId())
            {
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
     * Converts density-independent pixels to pixels for the current screen and rounds; for example
     * 8 dp at density 2.0 gives 16 px, and 0 dp gives 0.
     */
    private int dpToPx(int dp)
    {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Sets per-item offsets so that columns in a grid of spanCount get equal gaps; with
     * includeEdge the outer edges also get a full spacing.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration
    {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge)
        {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            int position = parent.getChildAdapterPosition(view); // item position
            // The column is the position modulo spanCount: with 3 columns, item 4 falls in column
            // 1.
            int column = position % spanCount; // item column

            if (includeEdge)
            {
                // With spanCount 2 and spacing 10, integer division gives column 0 left 10, right
                // 5 and column 1 left 5, right 10, so the middle gap is 10 like the edges.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets top spacing while every item gets bottom spacing, so
                // rows are separated by exactly one spacing.
                if (position < spanCount)
                { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            }
            else
            {
                // Without edges, with spanCount 2 and spacing 10, column 0 gets left 0, right 5
                // and column 1 gets left 5, right 0, leaving the outer edges flush.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)

                // Top spacing starts from the second row, so the first row touches the top edge.
                if (position >= spanCount)
                {
                    outRect.top = spacing; // item top
                }
            }
        }
    }
}

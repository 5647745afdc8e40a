/*
 * Shows one project as a four-tab screen. onCreate reads the project object and its id, name and
 * task description from the launching intent, titles the toolbar with the name, and links a
 * ViewPager to a TabLayout so swiping and tapping tabs stay in step. The inner pager adapter
 * builds each tab's fragment from those same fields, so they must be set before the adapter is
 * attached. The options menu sends add-to-dashboard, copy and delete requests through
 * ZephyrProjects with the project's id; delete waits for a confirmation dialog and closes the
 * screen once the server call returns.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.tabs.TabLayout;

public class ProjectSingle extends AppCompatActivity {
    /**
     * Deserialized from the extra keyed by R.string.project_single; its getId feeds every menu
     * request, and the object itself goes to the overview and progress tabs.
     */
    private Project project;
    /**
     * Read from its own extra rather than taken from project; only the tasks and discussion tabs
     * receive it.
     */
    public String project_id;
    public String project_name;
    public String task_description;
    private Context context;
    FloatingActionMenu fab_menu;

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    /**
     * Intent extra keys that must equal the strings the launching code uses; ProjectTasks repeats
     * the PROJECT_ID value to read its fragment arguments.
     */
    public final String PROJECT_ID = "com.example.dylank.zephyrprojectmanager.PROJECT_ID";
    public final String PROJECT_NAME = "com.example.dylank.zephyrprojectmanager.PROJECT_NAME";
    public final String TASK_DESCRIPTION = "com.example.dylank.zephyrprojectmanager.TASK_DESCRIPTION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_single);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Shows the up arrow, whose taps arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;


        // All extras are read before the adapter exists because getItem copies these fields into
        // each fragment's arguments; a missing extra leaves its field null.
        this.project = (Project)getIntent().getSerializableExtra(getString(R.string.project_single));
        this.project_id = getIntent().getStringExtra(PROJECT_ID);
        this.project_name = getIntent().getStringExtra(PROJECT_NAME);
        this.task_description = getIntent().getStringExtra(TASK_DESCRIPTION);
        getSupportActionBar().setTitle(project_name);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The two listeners link pager and tabs both ways: a swipe selects the matching tab, and a
        // tab tap moves the pager.
        mViewPager.addOnPageChangeListener(
                new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(
                new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_project_single, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other id falls through to the superclass.
        switch(item.getItemId()){
            case (android.R.id.home):
                // Up acts like back, returning to whichever screen launched this one.
                onBackPressed();
                return true;
            case (R.id.action_add_to_dashboard):
                // The notice is shown at once, before the request is made, not on its reply.
                ZephyrProjects.notification(getString(R.string.added_to_dashboard));
                ZephyrProjects.addProjectToDashboard(project.getId(), new VolleyCallback(){
                    @Override
                    public void run() {
                        super.run();
                    }
                });
                return true;
            case (R.id.action_copy_project):
                ZephyrProjects.notification(getString(R.string.project_copied));
                ZephyrProjects.copyProject(project.getId(), new VolleyCallback(){
                    @Override
                    public void run() {
                        super.run();
                        Project copied_project = (Project)getArgument();
                    }
                });
                return true;
            case (R.id.action_delete_project):
                // Delete takes two callbacks: the dialog's confirm callback sends the delete
                // request, and only that request's callback closes this screen and shows the
                // deleted notice.
                ZephyrProjects.confirm(context, getString(R.string.delete_project), getString(R.string.delete_project_prompt), getString(R.string.delete), getString(R.string.cancel), new VolleyCallback(){
                    @Override
                    public void run() {
                        super.run();

                        ZephyrProjects.deleteProject(project.getId(), new VolleyCallback() {
                            @Override
                            public void run() {
                                super.run();

                                onBackPressed();
                                ZephyrProjects.notification(getString(R.string.project_deleted));

                            }
                        });

                    }
                });
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps positions 0 to 3 to the overview, tasks, discussion and progress fragments; as an inner
     * class it reads the activity's fields and getString directly.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch(position){
                // Overview and progress get the whole serialized project; tasks and discussion get
                // only the id string under PROJECT_ID.
                case (0):
                    ProjectOverview project_overview = new ProjectOverview();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(getString(R.string.project_single), project);

                    project_overview.setArguments(bundle);
                    return project_overview;
                case (1):
                    ProjectTasks project_tasks = new ProjectTasks();
                    Bundle bundle2 = new Bundle();
                    bundle2.putString(PROJECT_ID, project_id);
                    project_tasks.setArguments(bundle2);
                    return project_tasks;
                case (2):
                    ProjectDiscussion project_discussion = new ProjectDiscussion();
                    Bundle bundle3 = new Bundle();
                    bundle3.putString(PROJECT_ID, project_id);
                    project_discussion.setArguments(bundle3);
                    return project_discussion;
                case (3):
                    ProjectProgress project_progress = new ProjectProgress();
                    Bundle bundle6 = new Bundle();
                    bundle6.putSerializable(getString(R.string.project_single), project);
                    project_progress.setArguments(bundle6);
                    return project_progress;
            }
            // Reached only for a position outside 0 to 3.
            return null;
        }

        @Override
        public int getCount() {
            // Must equal the number of cases in getItem and getPageTitle.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.overview);
                case 1:
                    return getString(R.string.tasks);
                case 2:
                    return getString(R.string.discussion);
                case 3:
                    return getString(R.string.progress);
            }
            return null;
        }
    }

}

/*
 * Displays one task, passed as a serialized Task in the launching Intent, in a three-tab pager
 * holding overview, subtasks and discussion fragments. The toolbar title and the convert, copy and
 * delete menu actions act on that task through ZephyrProjects calls. The pager adapter creates the
 * fragments and keeps references to the overview and discussion instances, so the activity can
 * forward custom-field selections to the overview and activity results to both. setName
 * retitles this screen's toolbar.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.tabs.TabLayout;
import com.belvotix.dylank.zephyrprojectmanager.fragments.CustomFieldSelectFragment;
import com.belvotix.dylank.zephyrprojectmanager.fragments.TaskTimeTracking;
import com.belvotix.dylank.zephyrprojectmanager.models.CustomField;
import com.belvotix.dylank.zephyrprojectmanager.utils.Settings;

import java.io.Serializable;

public class TaskSingle extends AppCompatActivity implements Serializable, CustomFieldSelectFragment.OnCustomFieldSelected {
    public String task_name;
    public String task_description;
    public String task_id;
    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;
    /**
     * This screen's toolbar, which setName retitles; null before onCreate.
     */
    public Toolbar toolbar;
    public RequestQueue queue;
    public Context context;
    FloatingActionMenu fab_menu;
    /**
     * Must equal TaskDiscussion.TASK_ID, since the discussion fragment reads the task id under
     * this key.
     */
    public final String TASK_ID = "com.example.appdev.zephyrprojectmanager.TASK_ID";
    public final String TASK_CUSTOM_FIELDS = "com.example.appdev.zephyrprojectmanager.TASK_CUSTOM_FIELDS";
    public Task this_task;
    public String task_custom_fields;
    /**
     * Set only when the pager builds or restores those tabs; null until then, which is why both
     * are checked before use.
     */
    private TaskDiscussion discussion_tab = null;
    private TaskOverview taskOverviewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A permit-all thread policy disables StrictMode's main-thread checks, so disk or network
        // access on the UI thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setContentView(R.layout.task_single);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        context = this;
        queue = VolleyService.getInstance(this).getRequestQueue();
        Intent intent = getIntent();
        // The task comes from the Intent under the task_obj string key; if it is missing, the
        // getName call below throws.
        this_task = (Task) intent.getSerializableExtra(getString(R.string.task_obj));
        task_custom_fields = intent.getStringExtra(TASK_CUSTOM_FIELDS);

        getSupportActionBar().setTitle(this_task.getName());

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Two listeners keep tabs and pages in step in both directions: swiping selects the tab,
        // and tapping a tab moves the pager.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_task_single, menu);

        // The delete item is hidden unless the can_delete_tasks setting is true.
        if (!Settings.getBoolean("can_delete_tasks")) {
            MenuItem actionViewItem = menu.findItem(R.id.action_delete);
            actionViewItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_convert_to_project:
                convert_task();
                return true;

            case R.id.action_copy:
                copy_task();
                return true;

            case R.id.action_delete:
                // Deletion runs only from the confirm dialog's callback.
                ZephyrProjects.confirm(context, getString(R.string.delete_task), getString(R.string.delete_task_prompt), getString(R.string.delete), getString(R.string.cancel), new VolleyCallback() {
                    @Override
                    public void run() {
                        super.run();
                        delete_task();
                    }
                });
                return true;

            case android.R.id.home:
                this.onBackPressed();
                return true;

            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCustomFieldSelected(CustomField custom_field) {
        // Selections are dropped unless the overview fragment exists and is visible.
        if (taskOverviewFragment == null || !taskOverviewFragment.isVisible()) return;
        taskOverviewFragment.onCustomFieldSelected(custom_field);
    }

    /**
     * On success, shows a notification and opens TasksPage, passing the task and its custom fields
     * as extras, and closes this screen of the deleted task.
     */
    public void delete_task() {
        ZephyrProjects.deleteTask(this_task.getId(), new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                Zephyr.notification(getString(R.string.task_deleted));

                Intent intent = new Intent(TaskSingle.this, TasksPage.class);
                intent.putExtra(getString(R.string.task_obj), this_task);
                intent.putExtra(TASK_CUSTOM_FIELDS, this_task.getCustomFields());
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Copy and convert only show a notification on success; this screen's task is not reloaded.
     */
    public void copy_task() {
        ZephyrProjects.copyTask(this_task.getId(), new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                Zephyr.notification(getString(R.string.task_copied));
            }
        });
    }

    public void convert_task() {
        ZephyrProjects.convertTask(this_task.getId(), new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                Zephyr.notification(getString(R.string.task_converted));
            }
        });
    }

    /**
     * Works only after onCreate has assigned the toolbar.
     */
    public void setName(String name) {
        toolbar.setTitle(name);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds a fresh fragment for positions 0 to 3, matching getCount; any other position gets
         * null. The overview and discussion instances are kept in fields for later forwarding.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: {
                    taskOverviewFragment = new TaskOverview();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(getString(R.string.task_obj), this_task);
                    bundle.putString(TASK_CUSTOM_FIELDS, task_custom_fields);
                    taskOverviewFragment.setArguments(bundle);

                    return taskOverviewFragment;
                }

                // The subtasks tab gets both the task object and its id.
                case 1: {
                    TaskSubtasks task_subtasks = new TaskSubtasks();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(getString(R.string.task_obj), this_task);
                    bundle.putString(TASK_ID, this_task.getId());
                    task_subtasks.setArguments(bundle);

                    return task_subtasks;
                }

                // The discussion tab reads its task id from the TASK_ID entry.
                case 2: {
                    discussion_tab = new TaskDiscussion();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(getString(R.string.task_obj), this_task);
                    bundle.putString(TASK_ID, this_task.getId());
                    discussion_tab.setArguments(bundle);

                    return discussion_tab;
                }

                case 3: {
                    TaskTimeTracking time_tracking = new TaskTimeTracking();
                    Bundle bundle = new Bundle();
                    bundle.putString(TASK_ID, this_task.getId());
                    time_tracking.setArguments(bundle);

                    return time_tracking;
                }
            }

            return null;
        }

        /**
         * After a re-creation the fragment manager restores the tabs without calling getItem, so
         * the overview and discussion references are also taken here.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            if (position == 0) {
                taskOverviewFragment = (TaskOverview) fragment;
            } else if (position == 2) {
                discussion_tab = (TaskDiscussion) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: return getString(R.string.overview);
                case 1: return getString(R.string.subtasks);
                case 2: return getString(R.string.discussion);
                case 3: return getString(R.string.time_tracking);
            }
            return null;
        }
    }

    /**
     * Forwards results to the overview tab (the FilePicker of its image field) and to the
     * discussion tab (its file and camera pickers) when they exist, with the request code as it
     * came.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (taskOverviewFragment != null) {
            taskOverviewFragment.onActivityResult(requestCode, resultCode, intent);
        }
        if (discussion_tab != null) {
            discussion_tab.onActivityResult(requestCode, resultCode, intent);
        }
    }
}

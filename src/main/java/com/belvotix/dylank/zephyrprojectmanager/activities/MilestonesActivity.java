/*
 * Fetches the milestones once in onCreate, shows them through MilestoneAdapter and hides the
 * loader when the answer arrives. A tapped row's Milestone is handed to a new MilestoneDialog,
 * which is shown through the support fragment manager. The drawer works as on the other list
 * screens: a toolbar tap toggles it, and a drawer choice goes to Zephyr.mainNavigation.
 */
package com.belvotix.dylank.zephyrprojectmanager.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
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
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.belvotix.dylank.zephyrprojectmanager.R;
import com.belvotix.dylank.zephyrprojectmanager.VolleyCallback;
import com.belvotix.dylank.zephyrprojectmanager.Zephyr;
import com.belvotix.dylank.zephyrprojectmanager.ZephyrProjects;
import com.belvotix.dylank.zephyrprojectmanager.adapters.MilestoneAdapter;
import com.belvotix.dylank.zephyrprojectmanager.dialogs.MilestoneDialog;
import com.belvotix.dylank.zephyrprojectmanager.models.Milestone;
import com.belvotix.dylank.zephyrprojectmanager.models.ZephyrSettings;

import java.util.ArrayList;

/**
 * Lists milestones and opens a dialog for the one the user taps.
 */
public class MilestonesActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private Toolbar toolbar;
    private NavigationView navigationView;
    private DrawerLayout drawer;
    private Context context;
    private ZephyrSettings settings;
    private ListView milestonesListView;
    private ArrayList<Milestone> milestoneArrayList;
    private MilestoneAdapter milestoneAdapter;
    private RelativeLayout loaderContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_milestones);
        toolbar = findViewById(R.id.toolbar);
        context = this;
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.milestones));
        getSupportActionBar().setIcon(R.drawable.ic_menu);
        settings = ZephyrProjects.getSettings();
        // The list is looked up by the id membersListView, so the activity_milestones layout must
        // contain a view with that id.
        milestonesListView = findViewById(R.id.membersListView);
        loaderContainer = findViewById(R.id.tableLoaderContainer);
        milestonesListView.setClickable(false);

        ZephyrProjects.getMilestones(new VolleyCallback() {
            @Override
            public void run() {
                // The cast relies on getMilestones passing an ArrayList of Milestone. The loader
                // stays visible until this callback runs.
                milestoneArrayList = (ArrayList<Milestone>) getArgument();
                milestoneAdapter = new MilestoneAdapter(Zephyr.getAppContext(),milestoneArrayList);
                milestonesListView.setAdapter(milestoneAdapter);
                milestoneAdapter.notifyDataSetChanged();
                loaderContainer.setVisibility(View.GONE);
            }
        });

        // This listener is set before the data arrives. A tap before the callback would index a
        // null milestoneArrayList, although in practice the list stays empty until the adapter is
        // set.
        milestonesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position must match the order in milestoneArrayList, which the adapter also
                // shows.
                Milestone milestone = milestoneArrayList.get(i);
                // A new dialog is built on each tap, holding the milestone object taken from the
                // list.
                MilestoneDialog milestoneDialog = new MilestoneDialog(milestone);
                // The string is the fragment tag under which the dialog is added to the fragment
                // manager.
                milestoneDialog.show(getSupportFragmentManager(), "View Milestone Modal");
                // show() only commits a fragment transaction, which runs later, so the dialog
                // window has not been built yet when setStyle is called here.
                milestoneDialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
            }
        });

        setupNavigationView();
    }

    /*
     *  Menu Options
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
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
                // A toolbar tap closes the START drawer if it is open and opens it otherwise.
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
        // Returning false keeps the tapped entry from showing as checked in the drawer.
        return false;
    }
}

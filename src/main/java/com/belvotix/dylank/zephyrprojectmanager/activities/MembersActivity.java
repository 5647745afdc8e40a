/*
 * Shows the team's users in a list that onCreate fetches once, and hides the loader when the
 * answer arrives. It also wires the navigation drawer, toggled by a tap on the toolbar. Rows open
 * nothing, and the options menu gets no items.
 */
package com.belvotix.dylank.zephyrprojectmanager.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.belvotix.dylank.zephyrprojectmanager.R;
import com.belvotix.dylank.zephyrprojectmanager.User;
import com.belvotix.dylank.zephyrprojectmanager.VolleyCallback;
import com.belvotix.dylank.zephyrprojectmanager.Zephyr;
import com.belvotix.dylank.zephyrprojectmanager.ZephyrProjects;
import com.belvotix.dylank.zephyrprojectmanager.adapters.MemberAdapter;
import com.belvotix.dylank.zephyrprojectmanager.models.ZephyrSettings;

import java.util.ArrayList;

public class MembersActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private Toolbar toolbar;
    private NavigationView navigationView;
    private DrawerLayout drawer;
    private Context context;
    private ZephyrSettings settings;
    private ListView membersListView;
    private ArrayList<User> memberArrayList;
    private MemberAdapter memberAdapter;
    private RelativeLayout loaderContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_members);
        toolbar = findViewById(R.id.toolbar);
        context = this;
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.teams_members));
        getSupportActionBar().setIcon(R.drawable.ic_menu);
        settings = ZephyrProjects.getSettings();
        membersListView = findViewById(R.id.membersListView);
        loaderContainer = findViewById(R.id.tableLoaderContainer);
        // No item click listener is set either, so the rows only display users.
        membersListView.setClickable(false);

        // The request is made only here, not on resume, so the list is not reloaded when the user
        // comes back to this screen.
        ZephyrProjects.getUsers(new VolleyCallback() {
            @Override
            public void run() {
                // The cast relies on getUsers passing an ArrayList of User. The loader stays
                // visible until this runs.
                memberArrayList = (ArrayList<User>) getArgument();
                memberAdapter = new MemberAdapter(Zephyr.getAppContext(),memberArrayList);
                membersListView.setAdapter(memberAdapter);
                memberAdapter.notifyDataSetChanged();
                loaderContainer.setVisibility(View.GONE);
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
        // Returns true without inflating any menu resource, so the action bar gets no items.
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
                // Any tap on the toolbar toggles the START drawer: it closes if open and opens
                // otherwise.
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
        // False keeps the tapped entry from being shown as selected. Zephyr.mainNavigation
        // receives only the item id.
        return false;
    }
}

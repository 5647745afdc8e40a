/*
 * Hosts SettingsFragment in the R.id.fragment container and wires the navigation drawer, which a
 * tap on the toolbar toggles. onCreate builds a new fragment each time it runs, then sets up
 * navigation.
 */
package com.belvotix.dylank.zephyrprojectmanager.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.belvotix.dylank.zephyrprojectmanager.R;
import com.belvotix.dylank.zephyrprojectmanager.Zephyr;
import com.belvotix.dylank.zephyrprojectmanager.ZephyrProjects;
import com.belvotix.dylank.zephyrprojectmanager.fragments.SettingsFragment;
import com.belvotix.dylank.zephyrprojectmanager.models.ZephyrSettings;

public class SettingsActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private NavigationView navigationView;
    private Toolbar toolbar;
    private DrawerLayout drawer;
    private ZephyrSettings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.settings));
        getSupportActionBar().setIcon(R.drawable.ic_menu);
        // replace, rather than add, leaves a single SettingsFragment in the container. If the
        // fragment manager restored one after a recreation, this swaps in a new instance.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        SettingsFragment settingsFragment = new SettingsFragment();
        transaction.replace(R.id.fragment, settingsFragment).commit();
        settings = ZephyrProjects.getSettings();
        setupNavigationView();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Zephyr.mainNavigation(item.getItemId());
        drawer.closeDrawer(GravityCompat.START);
        // Unlike the list screens, returning true marks the tapped entry as selected in the
        // drawer.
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
}

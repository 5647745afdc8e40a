/*
 * Acts only as a navigation-drawer listener: each selected item's id goes to
 * Zephyr.mainNavigation, and returning false leaves the item unhighlighted.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;

public class SettingsPage extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Zephyr.mainNavigation(item.getItemId());
        return false;
    }
}

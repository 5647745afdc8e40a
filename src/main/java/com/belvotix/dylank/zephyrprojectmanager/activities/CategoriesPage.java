/*
 * Lists categories and lets the user add one. onCreate sets up the toolbar, spinner and list and
 * starts a fetch through get_categories. A row tap opens CategorySingleActivity with the tapped
 * Category as a serializable extra. onCreate also builds a full-screen popup whose create button
 * sends the entered name and description to ZephyrProjects.createCategory. The response is
 * appended to the list and the popup closes. The popup is opened from the action_new_category menu
 * item. onResume calls refreshActivity, which shows the spinner, empties the list and fetches
 * again, so on first launch both onCreate and onResume start a fetch.
 */
package com.belvotix.dylank.zephyrprojectmanager.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.belvotix.dylank.zephyrprojectmanager.Category;
import com.belvotix.dylank.zephyrprojectmanager.CategoryAdapter;
import com.belvotix.dylank.zephyrprojectmanager.R;
import com.belvotix.dylank.zephyrprojectmanager.VolleyCallback;
import com.belvotix.dylank.zephyrprojectmanager.Zephyr;
import com.belvotix.dylank.zephyrprojectmanager.ZephyrProjects;
import com.belvotix.dylank.zephyrprojectmanager.models.ZephyrSettings;

import java.util.ArrayList;

public class CategoriesPage extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Replaced by each fetch response, and each time a new CategoryAdapter is built on it; row
     * positions index this list.
     */
    public ArrayList<Category> category_array;
    public CategoryAdapter category_adapter;
    public ProgressBar spinner;
    public Context mContext;

    private DrawerLayout drawer;
    private Toolbar toolbar;
    private PopupWindow newCategoryPopup;
    private NavigationView navigationView;
    private LinearLayout linearLayout;
    private ZephyrSettings settings;

    public ListView category_list;
    public RequestQueue queue;
    public SharedPreferences sharedPreferences;

    /**
     * Hidden together with the spinner when a fetch completes and shown again by refreshActivity.
     */
    public RelativeLayout progress_holder;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        setContentView(R.layout.category_page);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(mContext.getString(R.string.categories));
        getSupportActionBar().setIcon(R.drawable.ic_menu);

        sharedPreferences = getSharedPreferences(getString(R.string.prefs), Context.MODE_PRIVATE);

        String site_url = sharedPreferences.getString(this.getString(R.string.pref_website), "");

        settings = ZephyrProjects.getSettings();

        linearLayout = new LinearLayout(this);

        spinner = (ProgressBar)findViewById(R.id.progressBar1);
        progress_holder = (RelativeLayout)findViewById(R.id.progress_holder);
        spinner.setVisibility(View.VISIBLE);

        queue = Volley.newRequestQueue(this);

        get_categories();

        category_list = (ListView)findViewById(R.id.category_list);

        category_list.setClickable(true);
        category_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position matches this list because the adapter was built on the same
                // ArrayList.
                final Category selectedCategory = category_array.get(position);

                Bundle bundle = new Bundle();
                // Passed under the category_single string key, which the receiving activity must
                // read with the same key.
                bundle.putSerializable(getString(R.string.category_single), selectedCategory);

                Intent intent = new Intent(CategoriesPage.this, CategorySingleActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        LayoutInflater popupFromLayoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the popup supplies its full-screen size when it is created
        // below.
        final View layout = popupFromLayoutInflater.inflate(R.layout.new_category, null);
        TextView postCategoryButton = layout.findViewById(R.id.create_category);
        TextView cancelCategoryButton = layout.findViewById(R.id.cancel_category);

        postCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are looked up on each tap from the popup's own layout, not from the
                // activity's.
                EditText text = layout.findViewById(R.id.category_name);
                EditText desc = layout.findViewById(R.id.category_description);
                String category_name = text.getText().toString();
                String category_desc = desc.getText().toString();

                // Cleared before the request is sent, so the fields are empty on the next open
                // whatever the request returns.
                text.setText("");
                desc.setText("");

                // The popup stays open until the response arrives. Appending needs category_array
                // and category_adapter, which exist only once a fetch has completed.
                ZephyrProjects.createCategory(category_name, category_desc, new VolleyCallback() {
                    @Override
                    public void run() {
                        Category category = (Category) getArgument();
                        category_array.add(category);
                        category_adapter.notifyDataSetChanged();
                        newCategoryPopup.dismiss();
                    }
                });
            }
        });

        cancelCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newCategoryPopup.dismiss();
            }
        });

        // The fourth argument makes the popup focusable, which lets its EditTexts take keyboard
        // input.
        newCategoryPopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        FloatingActionButton newCategoryButton = (FloatingActionButton)findViewById(R.id.new_task);
        newCategoryPopup.setAnimationStyle(R.style.Animation);

        setupNavigationView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_new_category:
                // Lets a touch outside the popup's bounds dismiss it before it is shown centered.
                newCategoryPopup.setOutsideTouchable(true);
                // Anchored on a view of this window: a popup needs its window token.
                newCategoryPopup.showAtLocation(toolbar, Gravity.CENTER, 0, 0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // menu_category supplies the action_new_category item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_category, menu);
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        Zephyr.mainNavigation(item.getItemId());

        // drawer is assigned in setupNavigationView, which onCreate calls before any drawer item
        // can be tapped.
        drawer.closeDrawer(Gravity.START);
        return false;
    }

    /**
     * Each response replaces both the list and its adapter, then hides the spinner and its holder.
     */
    public void get_categories() {

        ZephyrProjects.getCategories(new VolleyCallback(){
            @Override
            public void run() {
                super.run();
                category_array = (ArrayList<Category>) getArgument();

                category_adapter = new CategoryAdapter(CategoriesPage.this, category_array);
                category_list.setAdapter(category_adapter);
                spinner.setVisibility(View.GONE);
                progress_holder.setVisibility(View.GONE);
            }
        });
    }

    public void setupNavigationView() {

        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        ZephyrProjects.setupHeaderLayout(navigationView);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toolbar tap toggles the drawer at the start edge: it closes it if open, otherwise
        // opens it.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer.isDrawerOpen(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);
                } else {
                    drawer.openDrawer(Gravity.START);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate as well, so every return to the foreground reloads the list.
        refreshActivity();
    }

    public void refreshActivity() {
        spinner.setVisibility(View.VISIBLE);
        progress_holder.setVisibility(View.VISIBLE);

        // Skipped until the first fetch has produced both the list and the adapter. Otherwise the
        // old rows are emptied so they are not shown while the new fetch is pending.
        if (category_array != null && category_adapter != null) {
            category_array.clear();
            category_adapter.notifyDataSetChanged();
        }

        get_categories();
    }
}

/*
 * Binds a list of Project objects to item_project rows in a RecyclerView, showing each project's
 * name, description and task counts. Tapping a row opens ProjectSingle with the project's id, its
 * name and the serialized Project, and tapping the overflow icon opens a popup whose actions call
 * ZephyrProjects. The popup offers either the add-to-dashboard or the remove-from-dashboard
 * action, depending on isDashboard. The list is the caller's own List, held by reference. Remove
 * and delete take the project out of it at once, copy inserts the returned project at index 0 when
 * its request answers, and each change is followed by the matching notify calls.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;

import java.util.List;

public class ProjectAdapter extends RecyclerView.Adapter<ProjectAdapter.MyViewHolder> {
    private Context mContext;
    private List<Project> projectList;
    public RequestQueue queue;
    /**
     * Chooses which of the two dashboard actions the popup offers, and is fixed for the adapter's
     * lifetime.
     */
    private boolean isDashboard;

    /**
     * This is the same key string as PROJECT_ID in ProjectDiscussion, which reads the project id
     * under it from its arguments, so the two must stay identical.
     */
    public final String PROJECT_ID = "com.example.dylank.zephyrprojectmanager.PROJECT_ID";
    public final String PROJECT_NAME = "com.example.dylank.zephyrprojectmanager.PROJECT_NAME";

    /**
     * Looks up each row view once, when the holder is created, so binding only has to set text and
     * listeners.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout item;
        public TextView title, description, total_tasks, completed_tasks, pending_tasks;
        public ImageView thumbnail, overflow;

        public LinearLayout progress;

        public MyViewHolder(View view) {
            super(view);

            item = view.findViewById(R.id.project_item);
            title = view.findViewById(R.id.name);
            overflow = view.findViewById(R.id.overflow);
            description = view.findViewById(R.id.description);

            progress = view.findViewById(R.id.progress);
            total_tasks = view.findViewById(R.id.total_value);
            completed_tasks = view.findViewById(R.id.completed_value);
            pending_tasks = view.findViewById(R.id.pending_value);

            view.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View v, MotionEvent event) {
                    return false;
                }
            });
        }
    }


    public ProjectAdapter(Context mContext, List<Project> projectList, boolean isDashboard) {
        this.mContext = mContext;
        this.projectList = projectList;

        // The app's one Volley queue.
        queue = VolleyService.getInstance(mContext).getRequestQueue();

        this.isDashboard = isDashboard;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself, and passing parent
        // still lets the layout's own width and height params apply.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_project, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // The click listeners below capture this project and this position as they are at bind
        // time, so a row that moves must be rebound to get its new position.
        final Project project = projectList.get(position);

        // Name and description are rendered as HTML, so stored markup or entities display as text;
        // for example "R&amp;D" shows as "R&D".
        holder.title.setText(Html.fromHtml(project.getName()));
        holder.description.setText(Html.fromHtml(project.getDescription()));

        holder.total_tasks.setText(project.getTotalTasks());
        holder.completed_tasks.setText(project.getCompletedTasks());
        holder.pending_tasks.setText(project.getPendingTasks());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ProjectSingle.class);

                intent.putExtra(PROJECT_ID, project.getId());
                intent.putExtra(PROJECT_NAME, project.getName());

                Bundle b = new Bundle();
                // The whole Project travels as a Serializable under the R.string.project_single
                // key, and ProjectOverview and ProjectProgress read it back with getSerializable
                // under the same key.
                b.putSerializable(mContext.getString(R.string.project_single), project);

                intent.putExtras(b);

                mContext.startActivity(intent);
            }
        });

        project.getId();

        holder.overflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(holder.overflow, project, position);
            }
        });

        // Sets the same intent as the row click above on the inner project_item layout, so a tap
        // on that layout also opens the project.
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ProjectSingle.class);

                intent.putExtra(PROJECT_ID, project.getId());
                intent.putExtra(PROJECT_NAME, project.getName());

                Bundle b = new Bundle();
                b.putSerializable(mContext.getString(R.string.project_single), project);

                intent.putExtras(b);

                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Showing popup menu when tapping on 3 dots
     */
    private void showPopupMenu(View view, Project project, int i) {
        // inflate menu
        ContextThemeWrapper ctw = new ContextThemeWrapper(mContext, R.style.CustomPopup);
        // The ContextThemeWrapper gives the popup the CustomPopup style without changing the
        // activity's theme.
        PopupMenu popup = new PopupMenu(ctw, view);
        popup.setGravity(Gravity.END);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.project_menu, popup.getMenu());

        Menu menu = popup.getMenu();

        // The menu inflates both dashboard actions, and exactly one of them is made visible below.
        MenuItem remove_item = menu.findItem(R.id.action_remove_from_dashboard);
        MenuItem add_item = menu.findItem(R.id.action_add_to_dashboard);

        // If in the dashboard, show the remove item, else show the add item
        if (isDashboard) {
            remove_item.setVisible(true);
            add_item.setVisible(false);
        }

        else {
            remove_item.setVisible(false);
            add_item.setVisible(true);
        }


        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(project, i));
        popup.show();
    }

    /**
     * Click listener for popup menu items
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        private String project_id;
        private Project this_project;
        /**
         * Holds the position captured when the menu was opened; remove and delete pass it to
         * notifyItemRemoved.
         */
        private int project_position;

        public MyMenuItemClickListener(Project project, int i) {
            this.project_id = project.getId();
            this.this_project = project;
            this.project_position = i;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_add_to_dashboard:
                    // The notification appears as soon as the item is tapped, before the request
                    // has answered.
                    ZephyrProjects.notification(mContext.getString(R.string.added_to_dashboard));

                    // Adding to the dashboard changes nothing in this list, so the callback does
                    // no UI work.
                    ZephyrProjects.addProjectToDashboard(this_project.getId(), new VolleyCallback() {
                        @Override
                        public void run() {
                            super.run();
                        }
                    });


                    return true;

                case R.id.action_remove_from_dashboard:
                    ZephyrProjects.notification(mContext.getString(R.string.removed));

                    ZephyrProjects.removeProjectFromDashboard(this_project.getId(), new VolleyCallback() {
                        @Override
                        public void run() {
                            super.run();
                        }
                    });


                    // The row goes away at once, without waiting for the server, and
                    // remove(Object) matches by Project.equals. Rebinding from the removed
                    // position onward refreshes the positions that later rows captured: removing
                    // position 1 of 4 moves the rows at 2 and 3 to 1 and 2.
                    projectList.remove(this_project);
                    // Update the recycler view
                    notifyItemRemoved(project_position);
                    notifyItemRangeChanged(project_position, projectList.size());

                    return true;

                case R.id.action_copy_project:
                    ZephyrProjects.notification(mContext.getString(R.string.project_copied));

                    ZephyrProjects.copyProject(this_project.getId(), new VolleyCallback() {
                        @Override
                        public void run() {
                            super.run();

                            // The copy is added only when the callback runs, using the Project
                            // that copyProject hands back as its argument, and it is placed at the
                            // top.
                            Project project = (Project) getArgument();
                            projectList.add(0, project);

                            notifyItemInserted(0);
                            // Every item moved down by one, so all of them rebind their positions.
                            notifyItemRangeChanged(0, projectList.size());
                        }
                    });

                    return true;

                case R.id.action_delete_project:

                    // Delete follows the same order as remove: the request first, then the
                    // notification, then the local removal and the notify calls.
                    ZephyrProjects.deleteProject(this_project.getId(), new VolleyCallback() {
                        @Override
                        public void run() {
                            super.run();
                        }
                    });

                    ZephyrProjects.notification(mContext.getString(R.string.project_deleted));

                    projectList.remove(this_project);

                    // Update the list
                    notifyItemRemoved(project_position);
                    notifyItemRangeChanged(project_position, projectList.size());

                    return true;


                // Any other item id returns false, so the menu's default handling applies.
                default:
            }
            return false;
        }
    }

    @Override
    public int getItemCount() {
        // Reads the shared list's live size, so it stays in step with each add and remove above.
        return projectList.size();
    }
}

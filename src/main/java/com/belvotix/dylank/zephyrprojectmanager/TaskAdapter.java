package com.belvotix.dylank.zephyrprojectmanager;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists top-level tasks. Ticking a box marks the task complete on the server and restyles the row
 * at once.
 */
public class TaskAdapter extends ArrayAdapter<Task> {

    public TaskAdapter(Context context, ArrayList<Task> tasks) {
        super(context, 0, tasks);
    }

    // One view type, and rows are kept out of recycling, so rows are never recycled into each other
    @Override
    public int getViewTypeCount() {
        // The list reads this once, when the adapter is set, so it must not follow the item count.
        return 1;
    }
    @Override
    public int getItemViewType(int position) {
        // An ignored type is never recycled, so no convertView built for another task is passed in.
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final Task task = getItem(position);

        View view = convertView;
        // Check if an existing view is being reused, otherwise inflate the view
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_task, parent, false);
        }

        // Get the views
        final TextView id = (TextView) view.findViewById(R.id.id);
        final TextView name = (TextView) view.findViewById(R.id.name);
        final TextView description = (TextView) view.findViewById(R.id.description);
        final TextView due_date = (TextView) view.findViewById(R.id.due_date);
        final LinearLayout item = (LinearLayout) view.findViewById(R.id.task_item);
        final CheckBox taskCompleted = (CheckBox) view.findViewById(R.id.taskCompleted);

        // A task with an empty name is shown as "Untitled".
        String task_name = (!task.getName().equals("")) ? task.getName() : "Untitled";


        // Both branches set the background and every text colour, so this matches the styling the
        // click listener applies.
        if(task.getCompleted().equals("1")) {
            taskCompleted.setChecked(true);
            item.setBackgroundResource(R.drawable.gradient_horizontal);
            id.setTextColor(Color.parseColor("#FFFFFF"));
            name.setTextColor(Color.parseColor("#FFFFFF"));
            description.setTextColor(Color.parseColor("#FFFFFF"));
            due_date.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            taskCompleted.setChecked(false);
            // A resource id of 0 removes the background.
            item.setBackgroundResource(0);
            id.setTextColor(Color.parseColor("#333333"));
            name.setTextColor(Color.parseColor("#333333"));
            description.setTextColor(Color.parseColor("#CCCCCC"));

            due_date.setTextColor(Color.parseColor("#CCCCCC"));
        }

        if(!TextUtils.isEmpty(task.getDescription())) {
            // Joining with a String keeps only the text. Tags are stripped and entities decoded,
            // but no styling survives.
            description.setText(" - " + Html.fromHtml(task.getDescription()));
        }

        // The due date is shown in the due_date view, cut to yyyy-MM-dd. An empty value isn't
        // the "none" marker, so it fails to parse and is only logged.
        if(!task.getDateDue().equals("0000-00-00 00:00:00")) {
            try {
                SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date date = parseFormat.parse(task.getDateDue());
                due_date.setText(new SimpleDateFormat("yyyy-MM-dd").format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        taskCompleted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox toggles before onClick runs, so this is already the new state.
                boolean checked = taskCompleted.isChecked();
                ZephyrProjects.completeTask(task.getId(), checked);
                Log.d("tasks/complete", "completing");
                // The branch below overwrites this, so the stored value always ends up matching
                // the box.
                task.setComplete("1");
                // Keep these styles in step with the ones set when the row is bound.
                if(checked) {
                    item.setBackgroundResource(R.drawable.gradient_horizontal);
                    id.setTextColor(Color.parseColor("#FFFFFF"));
                    name.setTextColor(Color.parseColor("#FFFFFF"));
                    description.setTextColor(Color.parseColor("#FFFFFF"));

                    due_date.setTextColor(Color.parseColor("#FFFFFF"));
                    task.setComplete("1");
                } else {
                    item.setBackgroundResource(0);
                    id.setTextColor(Color.parseColor("#333333"));
                    name.setTextColor(Color.parseColor("#333333"));
                    description.setTextColor(Color.parseColor("#CCCCCC"));

                    due_date.setTextColor(Color.parseColor("#CCCCCC"));
                    task.setComplete("0");
                }
            }
        });
        taskCompleted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        id.setText(task.getId());
        name.setText(task_name);
        return view;
    }

}

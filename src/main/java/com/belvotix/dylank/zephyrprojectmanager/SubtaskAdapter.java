/*
 * Binds each Task of a list into a subtask_item row: the checkbox shows whether completed is "1",
 * and the text views show the id, name, a dash-prefixed description and a short due date. Tapping
 * the checkbox sends the new state through ZephyrProjects.completeTask. Tapping the row hands the
 * task to the callback given by setClickCallback, which must be set before any row is tapped.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SubtaskAdapter extends ArrayAdapter<Task> {

    public RequestQueue queue;
    /**
     * Receives the tapped task through setArgument and is then run; it stays null until
     * setClickCallback is called.
     */
    public VolleyCallback callback;

    public SubtaskAdapter(Context context, ArrayList<Task> tasks) {
        super(context, 0, tasks);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final Task task = getItem(position);
        queue = VolleyService.getInstance(this.getContext()).getRequestQueue();

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.subtask_item, parent, false);
        }

        final CheckBox checked = (CheckBox) convertView.findViewById(R.id.completed);
        TextView id = (TextView) convertView.findViewById(R.id.id);
        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView description = (TextView) convertView.findViewById(R.id.description);
        TextView due_date = (TextView) convertView.findViewById(R.id.due_date);
        LinearLayout item = (LinearLayout) convertView.findViewById(R.id.task_item);
        LinearLayout task_item = (LinearLayout) convertView.findViewById(R.id.task_item);
        String completed = task.getCompleted();

        // Listeners are set again on every bind, so a reused row acts on the task it now shows,
        // not the one it was first built for.
        checked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox has already toggled when onClick fires, so isChecked gives the state
                // the user just chose.
                if(checked.isChecked()) {
                    ZephyrProjects.completeTask(task.getId().toString(), true);
                } else {
                    ZephyrProjects.completeTask(task.getId().toString(), false);
                }
            }
        });

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                callback.setArgument(task);
                callback.run();

            }
        });

        // Only the exact string "1" checks the box; "0", an empty value or anything else leaves it
        // unchecked.
        if(completed.equals("1")) {
            checked.setChecked(true);
        } else {
            checked.setChecked(false);
        }

        // A reused row is cleared first, so it never shows the previous task's description or date.
        description.setText("");
        if(!TextUtils.isEmpty(task.getDescription())) {
            description.setText(" - " + task.getDescription());
        }

        due_date.setText("");
        // The all-zero value marks a task with no due date and leaves the field blank. Otherwise
        // the pattern reads only the leading year-month-day part and ignores any time after it,
        // then shows it as the day and short month name. A value that doesn't parse, such as an
        // empty one, is logged and the field stays blank.
        if(!task.getDateDue().equals("0000-00-00 00:00:00")) {
            try {
                SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date date = parseFormat.parse(task.getDateDue());
                due_date.setText(new SimpleDateFormat("d MMM").format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        id.setText(task.getId());
        name.setText(task.getName());
        // Return the completed view to render on screen
        return convertView;
    }

    public void setClickCallback(VolleyCallback callback) {
        this.callback = callback;
    }

}

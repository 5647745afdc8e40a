/*
 * Renders projects as rows with an id, a name and a completed checkbox. Completed projects get a
 * gradient background and white text, and the others get no background and grey text. Each
 * position has its own view type, so a row view is only handed back for the position it was built
 * for.
 */
package com.belvotix.dylank.zephyrprojectmanager.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvotix.dylank.zephyrprojectmanager.Project;
import com.belvotix.dylank.zephyrprojectmanager.R;

import java.util.ArrayList;

public class ProjectListAdapter extends ArrayAdapter<Project> {
  public ProjectListAdapter(Context context, ArrayList<Project> projects) {
    super(context, 0, projects);
  }

  /**
   * Every position gets its own view type, so rows are never recycled into another position; the
   * count must not change while the list shows. An empty list still has one, as ListView needs.
   */
  @Override
  public int getViewTypeCount() {
    return Math.max(1, getCount());
  }

  @Override
  public int getItemViewType(int position) {
    // The type equals the position, e.g. position 3 gets type 3, which stays below
    // getViewTypeCount while the list keeps its size.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Project project = getItem(position);

    if (convertView == null) {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_project_list, parent, false);
    }

    // Init views
    TextView id = (TextView) convertView.findViewById(R.id.id);
    TextView name = (TextView) convertView.findViewById(R.id.name);
    TextView description = (TextView) convertView.findViewById(R.id.description);
    TextView dueDate = (TextView) convertView.findViewById(R.id.due_date);
    LinearLayout taskItem = (LinearLayout) convertView.findViewById(R.id.task_item);

    CheckBox completed = (CheckBox) convertView.findViewById(R.id.taskCompleted);

    // An empty name shows as "Untitled"; getName must not return null, or equals is called on null
    // and throws.
    String projectName = "Untitled";
    if (!project.getName().equals("")) {
      projectName = project.getName();
    }

    // Completion is a string flag: only "1" counts as done, and any other value takes the else
    // branch. Both branches set the checkbox, the background and every color, so a reused row
    // loses the other state's styling.
    if (project.getCompleted().equals("1")) {
      completed.setChecked(true);
      taskItem.setBackgroundResource(R.drawable.gradient_horizontal);

      id.setTextColor(Color.parseColor("#FFFFFF"));
      name.setTextColor(Color.parseColor("#FFFFFF"));
      description.setTextColor(Color.parseColor("#FFFFFF"));
      dueDate.setTextColor(Color.parseColor("#FFFFFF"));
    } else {
      completed.setChecked(false);
      // Resource id 0 clears any gradient left from the completed style.
      taskItem.setBackgroundResource(0);

      id.setTextColor(Color.parseColor("#333333"));
      name.setTextColor(Color.parseColor("#333333"));
      description.setTextColor(Color.parseColor("#CCCCCC"));
      dueDate.setTextColor(Color.parseColor("#CCCCCC"));
    }

    id.setText(project.getId());
    name.setText(projectName);

    return convertView;
  }
}

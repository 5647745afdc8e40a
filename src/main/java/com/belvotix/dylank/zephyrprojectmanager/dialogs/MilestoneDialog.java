/*
 * Dialog that shows a milestone's name and description, plus its tasks and projects in two lists.
 * The milestone travels as a serializable argument. onViewCreated reads it back from the
 * arguments, not from the field, so the dialog still works after the framework re-creates it
 * through the empty constructor. Each list gets a new adapter built over the list the milestone
 * returns.
 */
package com.belvotix.dylank.zephyrprojectmanager.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belvotix.dylank.zephyrprojectmanager.Project;
import com.belvotix.dylank.zephyrprojectmanager.R;
import com.belvotix.dylank.zephyrprojectmanager.Task;
import com.belvotix.dylank.zephyrprojectmanager.TaskAdapter;
import com.belvotix.dylank.zephyrprojectmanager.adapters.ProjectListAdapter;
import com.belvotix.dylank.zephyrprojectmanager.models.Milestone;

import java.util.ArrayList;

public class MilestoneDialog extends DialogFragment {

  /**
   * Set by the constructor, then replaced in onViewCreated by the copy read from the arguments.
   */
  private Milestone milestone;
  private TextView nameField;
  private TextView descriptionField;
  private ListView taskList, projectList;
  private ImageView editBtn;
  private ImageView deleteBtn;
  private ImageView avatarView;
  private TaskAdapter taskAdapter;
  private ProjectListAdapter projectAdapter;
  /**
   * Lists taken from the milestone and handed to the adapters in onViewCreated.
   */
  private ArrayList<Task> tasks;
  private ArrayList<Project> projects;

  /**
   * For the framework's re-creation; the milestone comes back from the arguments.
   */
  public MilestoneDialog() {
  }

  /**
   * The milestone is kept in the arguments, so a re-created dialog shows it again.
   */
  public MilestoneDialog(Milestone milestone) {
    this.milestone = milestone;
    Bundle arguments = new Bundle();
    arguments.putSerializable("milestone", milestone);
    setArguments(arguments);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.dialog_milestone, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle state) {
    nameField = view.findViewById(R.id.name);
    descriptionField = view.findViewById(R.id.description);
    taskList = view.findViewById(R.id.taskList);
    projectList = view.findViewById(R.id.projectList);
    // Requires the "milestone" argument, so the no-argument constructor only works when arguments
    // were set, as the framework does on re-creation; getArguments returning null would throw
    // here.
    milestone = (Milestone) getArguments().getSerializable("milestone");

    nameField.setText(milestone.getName());
    descriptionField.setText(milestone.getDescription());

    // The name and description are set before the lists, from the same deserialized milestone.
    tasks = milestone.getTasks();
    taskAdapter = new TaskAdapter(getContext(), tasks);

    // ListView needs at least one view type; the adapter reports how many it has.
    if (taskAdapter.getViewTypeCount() > 0) {
      // Tasks and projects are bound independently, so a milestone with tasks but no projects
      // still fills the task list.
      taskList.setAdapter(taskAdapter);
    }

    projects = milestone.getProjects();
    projectAdapter = new ProjectListAdapter(getContext(), projects);

    // ProjectListAdapter reports one view type per project, and one for an empty list.
    if (projectAdapter.getViewTypeCount() > 0) {
      projectList.setAdapter(projectAdapter);
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }
}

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

/**
 * Shows a milestone's name, description, and its tasks and projects as lists.
 */
public class MilestoneDialog extends DialogFragment {

  private Milestone milestone;
  private TextView nameField;
  private TextView descriptionField;
  private ListView taskList, projectList;
  private ImageView editBtn;
  private ImageView deleteBtn;
  private ImageView avatarView;
  private TaskAdapter taskAdapter;
  private ProjectListAdapter projectAdapter;
  private ArrayList<Task> tasks;
  private ArrayList<Project> projects;

  /**
   * Only this constructor takes the milestone; a framework re-creation with no arguments leaves it
   * null.
   */
  public MilestoneDialog(Milestone milestone) {
    this.milestone = milestone;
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

    nameField.setText(milestone.getName());
    descriptionField.setText(milestone.getDescription());

    tasks = milestone.getTasks();
    taskAdapter = new TaskAdapter(getContext(), tasks);

    // ProjectListAdapter reports its item count as its view type count, so this check skips an
    // empty project list.
    if (taskAdapter.getViewTypeCount() > 0) {
      taskList.setAdapter(taskAdapter);
    }

    projects = milestone.getProjects();
    projectAdapter = new ProjectListAdapter(getContext(), projects);

    // An empty project list gives a count of zero, and ListView needs at least one view type.
    if (projectAdapter.getViewTypeCount() > 0) {
      projectList.setAdapter(projectAdapter);
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }
}

/*
 * Shows the subtasks of one parent task in a list. On creation it reads the parent task id from
 * its arguments, fetches the subtasks through a GET request and binds them to a SubtaskAdapter. A
 * button opens a name dialog, and the name entered is sent to the server as a new subtask and
 * added to the same list. Tapping a row opens the TaskSingle page for that subtask.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;

import java.util.ArrayList;

import org.json.JSONObject;

public class TaskSubtasks extends Fragment {
    /**
     * Argument key for the parent task id. onCreateView reads it from getArguments, so the
     * fragment must be given arguments holding this key before it is shown.
     */
    public final String TASK_ID = "com.example.appdev.zephyrprojectmanager.TASK_ID";
    //Initialize Variables
    public Context context;
    public ProgressBar spinner;
    public RelativeLayout progress_holder;
    public RequestQueue queue;
    public String taskId;
    private TextView noResultsTextView;
    private ListView subtask_list;
    public ArrayList<Task> tasks;
    public SubtaskAdapter task_adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.task_subtasks, viewGroup, false);
        // Kept in a field because the dialog, the adapter and the nested callbacks use it after
        // this method has returned.
        context = getActivity();
        //Get the task id from the fragment arguments
        taskId = getArguments().getString(TASK_ID);

        //Create Volley Queue
        queue = VolleyService.getInstance(getActivity()).getRequestQueue();

        noResultsTextView = view.findViewById(R.id.noResultsTextView);
        subtask_list = view.findViewById(R.id.subtask_list);

        //Create Subtask button action
        Button createSubtaskBtn = view.findViewById(R.id.createSubtaskBtn);
        createSubtaskBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Show dialog to create subtasks
                ZephyrProjects.dialog(context, getString(R.string.new_subtask), "", getString(R.string.create), getString(R.string.cancel), new VolleyCallback() {
                    // The dialog hands back the typed name as this callback's argument, so
                    // getArgument is read as a String here.
                    @Override
                    public void run() {
                        new Task();
                        String subtask_name = (String) getArgument();
                        //Create Task Request
                        ZephyrProjects.createSubtask(taskId, subtask_name, new VolleyCallback(){
                            // createSubtask passes the created subtask to this callback as a Task
                            // in its argument.
                            @Override
                            public void run() {
                                Task newTask = (Task) getArgument();
                                // tasks and task_adapter are set only once get_subtasks has
                                // answered; until then the list is loaded now, the new subtask
                                // included.
                                if (tasks == null) {
                                    get_subtasks();
                                    return;
                                }
                                // Adding the subtask to the shared list and notifying the adapter
                                // shows the new row without fetching the list again.
                                tasks.add(newTask);
                                task_adapter.notifyDataSetChanged();
                                //Remove warning text
                                noResultsTextView.setVisibility(View.GONE);
                            }
                        });

                    }
                });
            }
        });

        subtask_list.setClickable(true);

        //Get subtasks for task
        get_subtasks();

        return view;
    }

    //Get Subtasks
    public void get_subtasks() {
        // Each response builds a new list and a new adapter. Calling this again, as the create
        // path does when no list is loaded yet, replaces the rows rather than adding to them.
        ZephyrProjects.requestArray("/tasks/subtasks&id=" + taskId, new JSONObject(), new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                tasks = Task.fromJson(getJsonArray());
                //Create adapter
                task_adapter = new SubtaskAdapter(context, tasks);
                //Set Adapter
                subtask_list.setAdapter(task_adapter);

                // An empty response shows the no-results text, and any rows hide it.
                if(tasks.size() > 0) {
                    noResultsTextView.setVisibility(View.GONE);
                } else {
                    //Add warning text
                    noResultsTextView.setVisibility(View.VISIBLE);
                }

                // The adapter reports the tapped row's Task through this callback's argument.
                task_adapter.setClickCallback(new VolleyCallback(){
                    @Override
                    public void run() {
                        super.run();
                        Task task = (Task) getArgument();
                        //Pass the subtask to the single task page
                        Intent myIntent = new Intent(getContext(), TaskSingle.class);
                        // The task and its custom fields are sent as two separate extras, under
                        // their own keys, for TaskSingle to read.
                        myIntent.putExtra(getString(R.string.task_obj), task);
                        myIntent.putExtra("com.example.dylank.zephyrprojectmanager.TASK_CUSTOM_FIELDS", task.getCustomFields());
                        startActivity(myIntent);
                    }
                });
            }
        },"GET");
    }
}

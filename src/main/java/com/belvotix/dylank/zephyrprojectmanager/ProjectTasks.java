/*
 * Lists one project's tasks. onCreateView reads the project id from the fragment's arguments, gets
 * the shared Volley queue and calls get_tasks, which asks the server for that project's tasks. The
 * reply is parsed into the tasks field and shown through a TaskAdapter, with a no-results label
 * when the list is empty. Tapping a row opens TaskSingle with that task and its custom fields as
 * extras.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectTasks extends Fragment {

    public RequestQueue queue;
    public String project_id;
    public Context mContext;
    private TextView noResultsTextView;

    /**
     * Same key string ProjectSingle uses when it builds this fragment's arguments.
     */
    public final String PROJECT_ID = "com.example.dylank.zephyrprojectmanager.PROJECT_ID";

    public TaskAdapter task_adapter;
    public ArrayList<Task> tasks;
    public ListView task_list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        mContext = getContext();
        View view = inflater.inflate(R.layout.project_tasks, container, false);

        // Precondition: the fragment is created with arguments holding this key, as ProjectSingle
        // does.
        this.project_id = getArguments().getString(PROJECT_ID);

        queue = VolleyService.getInstance(getActivity()).getRequestQueue();

        noResultsTextView = (TextView) view.findViewById(R.id.noResultsTextView);

        task_list = (ListView) view.findViewById(R.id.task_list);
        task_list.setClickable(true);

        task_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // tasks is filled in the same callback that attaches the adapter, so any row that
                // can be tapped indexes the current list.
                final Task cur_task = tasks.get(position);

                Intent intent = new Intent(mContext, TaskSingle.class);
                intent.putExtra(getString(R.string.task_obj), cur_task);
                intent.putExtra("com.example.dylank.zephyrprojectmanager.TASK_CUSTOM_FIELDS", cur_task.getCustomFields());
                startActivity(intent);
            }
        });

        get_tasks();


        return view;
    }

    public void get_tasks(){
        // The query starts with & rather than ?, e.g. id 42 gives /projects/tasks&id=42; joining
        // it to the site address is left to requestArray.
        String params = "&id=" + project_id;
        String url = "/projects/tasks" + params;
        JSONObject data = new JSONObject();

        ZephyrProjects.requestArray(url, data, new VolleyCallback(){
            @Override
            public void run() {
                super.run();

                JSONArray result = getJsonArray();


                tasks = Task.fromJson(result);

                task_adapter = new TaskAdapter(mContext, tasks);
                if(task_adapter.getViewTypeCount() > 0) {
                    task_list.setAdapter(task_adapter);

                    // With zero tasks the empty adapter stays attached and the label is shown
                    // instead.
                    if(tasks.size() > 0){
                        noResultsTextView.setVisibility(View.GONE);
                    }else{
                        noResultsTextView.setVisibility(View.VISIBLE);
                    }
                }

            }
        }, "GET");
    }
}

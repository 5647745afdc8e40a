/*
 * Tab that shows the timers logged against one task. onCreateView reads the task id from the
 * arguments, wires the create button to a TimerDialog for that task and starts loading the timers.
 * getTimers fetches them through ZephyrProjects and installs a fresh adapter when the callback
 * runs. onTimerAdded puts a new timer at the front of the shared timers list, or reloads
 * everything if that list has not arrived yet.
 */
package com.belvotix.dylank.zephyrprojectmanager.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.RequestQueue;
import com.belvotix.dylank.zephyrprojectmanager.R;
import com.belvotix.dylank.zephyrprojectmanager.VolleyCallback;
import com.belvotix.dylank.zephyrprojectmanager.VolleyService;
import com.belvotix.dylank.zephyrprojectmanager.ZephyrProjects;
import com.belvotix.dylank.zephyrprojectmanager.adapters.TimerListAdapter;
import com.belvotix.dylank.zephyrprojectmanager.dialogs.TimerDialog;
import com.belvotix.dylank.zephyrprojectmanager.models.Timer;

import java.util.ArrayList;

public class TaskTimeTracking extends Fragment {
    private ListView timerList;
    public String taskId;
    public ArrayList<Timer> timers;
    public TimerListAdapter timerAdapter;
    public RequestQueue queue;
    public Context context;
    public ProgressBar spinner;
    public RelativeLayout progress_holder;
    /**
     * Argument key under which the caller must supply the task id; the value is passed to
     * Integer.parseInt, so it must be a numeric string.
     */
    public final String TASK_ID = "com.example.appdev.zephyrprojectmanager.TASK_ID";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.task_tab_time_tracking, container, false);
        // Kept so the load callback can build its adapter with it.
        context = getActivity();
        taskId = getArguments().getString(TASK_ID);
        queue = VolleyService.getInstance(getActivity()).getRequestQueue();

        timerList = (ListView) view.findViewById(R.id.timerList);

        Button addTimerBtn = (Button) view.findViewById(R.id.createTimerBtn);
        addTimerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // The dialog is given this fragment, the "task" type and the numeric task id.
                TimerDialog timerDialogFrag = new TimerDialog(TaskTimeTracking.this, "task", Integer.parseInt(taskId));
                timerDialogFrag.show(fm, "New Timer Modal");
                timerDialogFrag.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
            }
        });


        timerList.setClickable(true);


        // Loading starts only after timerList is bound, since the callback sets its adapter.
        getTimers();

        return view;
    }

    /**
     * Asks ZephyrProjects for timers of type "task" with this id. The result arrives later through
     * the callback, which replaces timers and timerAdapter and attaches the new adapter, so each
     * call rebuilds the list from scratch.
     */
    public void getTimers() {
        ZephyrProjects.getTimers("task", Integer.parseInt(taskId), new VolleyCallback() {
            @Override
            public void run() {
                // The callback's argument is taken to be an ArrayList of Timer.
                timers = (ArrayList<Timer>) getArgument();
                timerAdapter = new TimerListAdapter(context, timers);
                timerList.setAdapter(timerAdapter);
            }
        });
    }


    /**
     * Puts the new timer at the top of the list so the newest timer appears first. timers and
     * timerAdapter are set by getTimers once the list has loaded; until then the list is loaded
     * now, the new timer included.
     */
    public void onTimerAdded(Timer newTimer) {
        if (timers == null) {
            getTimers();
            return;
        }
        // Index 0 puts the new timer first; notifyDataSetChanged shows it because the adapter was
        // built on this same list.
        timers.add(0,newTimer);
        timerAdapter.notifyDataSetChanged();
    }

}

/*
 * Dialog that collects a description, hours, minutes and a date for a new timer and submits them
 * through ZephyrProjects.createTimer. The owning TaskTimeTracking fragment is set as target, and
 * the type and type id go into the arguments, so onViewCreated restores all three after
 * re-creation. When the request calls back with the created Timer, the parent is told about it and
 * the dialog closes.
 */
package com.belvotix.dylank.zephyrprojectmanager.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.belvotix.dylank.zephyrprojectmanager.R;
import com.belvotix.dylank.zephyrprojectmanager.VolleyCallback;
import com.belvotix.dylank.zephyrprojectmanager.ZephyrDatePicker;
import com.belvotix.dylank.zephyrprojectmanager.ZephyrProjects;
import com.belvotix.dylank.zephyrprojectmanager.fragments.TaskTimeTracking;
import com.belvotix.dylank.zephyrprojectmanager.models.Timer;

public class TimerDialog extends DialogFragment {
  private EditText descriptionField;
  private EditText hoursField;
  private EditText minutesField;
  private EditText dateField;
  private Button createTimerBtn;
  private TaskTimeTracking parent;
  private String type;
  private Integer typeID;

  /**
   * No-argument form lets the framework re-create the dialog; parent, type and typeID then come
   * back from the arguments and target fragment in onViewCreated.
   */
  public TimerDialog() {

  }

  public TimerDialog(TaskTimeTracking parent, String type, Integer typeID) {
    this.type = type;
    this.typeID = typeID;
    this.parent = parent;
    Bundle arguments = new Bundle();
    arguments.putString("type", type);
    // putInt unboxes typeID, so a null id throws here.
    arguments.putInt("type_id", typeID);
    setArguments(arguments);
    // The parent is registered as target with request code 0, so getTargetFragment returns it in
    // onViewCreated even when the field was lost.
    setTargetFragment(parent, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.dialog_new_timer, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle state) {
   type = getArguments().getString("type");
   typeID = getArguments().getInt("type_id");
   parent = (TaskTimeTracking) getTargetFragment();
   descriptionField = view.findViewById(R.id.description);
   hoursField = view.findViewById(R.id.hours);
   minutesField = view.findViewById(R.id.minutes);
   dateField = view.findViewById(R.id.date);
   createTimerBtn = view.findViewById(R.id.createTimerBtn);

   new ZephyrDatePicker(dateField, getContext());

   createTimerBtn.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View view) {
     // The fields are read as raw text when the button is tapped; nothing is parsed or checked
     // here, and hours and minutes go to createTimer as strings.
     String description = descriptionField.getText().toString();
     String hours = hoursField.getText().toString();
     String minutes = minutesField.getText().toString();
     String date = dateField.getText().toString();

     VolleyCallback callback = new VolleyCallback() {
      @Override
      public void run() {
        // The callback's argument must be the created Timer; any other type makes this cast throw.
        Timer timer = (Timer) getArgument();
        Log.d("Timer Created", "NEW TIMER");

        // Show timer information on timeline
        parent.onTimerAdded(timer);

        // Dismiss dialog, unless the user closed it while the request ran
        if (getDialog() != null) {
          getDialog().dismiss();
        }
      }
     };

     // The dialog closes only from the callback, so it stays open until createTimer invokes run().
     ZephyrProjects.createTimer(
      type, typeID, description, hours, minutes, date, callback
     );
    }
   });
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }
}

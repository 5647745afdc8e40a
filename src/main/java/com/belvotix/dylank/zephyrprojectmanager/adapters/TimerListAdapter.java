/*
 * Renders timers as rows with a description, the total time as hours and minutes, and the creation
 * date. The time is split by integer division of the stored seconds, first into hours and then
 * into minutes from what is left.
 */
package com.belvotix.dylank.zephyrprojectmanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvotix.dylank.zephyrprojectmanager.R;
import com.belvotix.dylank.zephyrprojectmanager.models.Timer;

import java.util.ArrayList;

public class TimerListAdapter extends ArrayAdapter<Timer> {
  public TimerListAdapter(Context context, ArrayList<Timer> timers) {
    super(context, 0, timers);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Timer timer = getItem(position);

    if (convertView == null) {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_timer, parent, false);
    }

    // Init views
    TextView description = (TextView) convertView.findViewById(R.id.description);
    TextView time = (TextView) convertView.findViewById(R.id.time);
    TextView dateCreated = (TextView) convertView.findViewById(R.id.dateCreated);

    //Time fields
    Integer buffer;
    String hourStr = "00", minuteStr = "00", secondStr = "00", timeStr = "00" + ":" + "00";
    // Total time is in seconds.
    Integer seconds = timer.getTotalTime();

    // Set hours
    buffer = seconds / 3600;
    // Values under 10 get a leading zero, e.g. 3725 seconds is 1 hour, giving "01" and leaving 125
    // seconds; 360000 seconds prints every digit as "100".
    if (buffer < 10) {
      hourStr = "0" + buffer;
    } else if (buffer != 0) {
      hourStr = String.valueOf(buffer);
    }
    seconds -= buffer * 3600;

    // Set minutes
    buffer = seconds / 60;
    // Continuing the example, 125 seconds is 2 minutes, giving "02" and leaving 5 seconds, so the
    // row reads "01:02".
    if (buffer < 10) {
      minuteStr = "0" + buffer;
    } else if (buffer != 0) {
      minuteStr = String.valueOf(buffer);
    }
    seconds -= buffer * 60;

    // Set seconds
    if (seconds < 10) {
      secondStr = "0" + seconds;
    } else {
      secondStr = String.valueOf(seconds);
    }

    // Only hours and minutes are shown
    timeStr = hourStr + ":" + minuteStr;

    // Set timer data
    description.setText(timer.getDescription());
    time.setText(timeStr);
    // The creation date is shown as String.valueOf renders it, with no formatting.
    dateCreated.setText(String.valueOf(timer.getDateCreated()));

    // Return the view
    return convertView;
  }
}

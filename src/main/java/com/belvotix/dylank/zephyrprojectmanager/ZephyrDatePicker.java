package com.belvotix.dylank.zephyrprojectmanager;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Attaches a date or time picker to an EditText: focusing the field opens the dialog, and the
 * picked value is written back into the field.
 */
public class ZephyrDatePicker implements View.OnFocusChangeListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    private Context ctx;
    private EditText editText;
    private Calendar myCalendar;
    public boolean timeOnly = false;

    public ZephyrDatePicker(EditText editText,Context ctx) {
        this.ctx = ctx;
        this.editText = editText;
        // Takes over the field's focus listener, so any focus listener set on it earlier is
        // replaced.
        this.editText.setOnFocusChangeListener(this);
        myCalendar = Calendar.getInstance();
    }

    /**
     * You can set the TimePicker with this Constructor
     * @param editText The field the picked value is written to
     * @param ctx the context where it is active
     * @param timeOnly true to show only the time spinner
     */
    public ZephyrDatePicker(EditText editText, Context ctx, boolean timeOnly) {
        this.ctx = ctx;
        this.editText = editText;
        this.editText.setOnFocusChangeListener(this);
        myCalendar = Calendar.getInstance();
        this.timeOnly = timeOnly;
    }

    /**
     * When the date is set
     * @param view the date picker view
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Only the date is picked here, so the time part comes from the calendar, which holds the
        // moment of creation.
        String myFormat = "yyyy-MM-dd HH:mm";
        if (timeOnly) myFormat = "HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        myCalendar.set(Calendar.YEAR, year);
        // Month is zero-based, the same as in DatePicker.
        myCalendar.set(Calendar.MONTH, month);
        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        editText.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * When the layout is focused
     * @param v the view
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus){
            if (!timeOnly) {
                new DatePickerDialog(ctx, this, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            } else {
                // The time dialog always starts at 00:00 in 24-hour mode and not at the current
                // time.
                new TimePickerDialog(ctx, this, 0, 0, true).show();
            }
        }
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        String myFormat = "HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        String hour = String.valueOf(hourOfDay);
        String minuteString = String.valueOf(minute);
        // The hour and minute are zero-padded by hand, so 9 and 5 give "09:05"; sdf is not used.
        if (hourOfDay < 10) hour = "0" + hour;
        if (minute < 10) minuteString = "0" + minuteString;
        editText.setText(hour + ":" + minuteString );
    }
}

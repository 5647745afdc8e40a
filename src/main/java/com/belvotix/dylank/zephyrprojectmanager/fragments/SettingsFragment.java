/*
 * Shows an editable form with the user's name, email and description and three notification
 * switches, filled from ZephyrProjects.getSettings() when the view is created. Save writes the six
 * values to preferences through Settings, whose commit calls finish before they return. It then
 * starts ZephyrProjects.saveProfileSettings, and the callback of that request shows a confirmation
 * notification.
 */
package com.belvotix.dylank.zephyrprojectmanager.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.belvotix.dylank.zephyrprojectmanager.R;
import com.belvotix.dylank.zephyrprojectmanager.VolleyCallback;
import com.belvotix.dylank.zephyrprojectmanager.Zephyr;
import com.belvotix.dylank.zephyrprojectmanager.ZephyrProjects;
import com.belvotix.dylank.zephyrprojectmanager.models.ZephyrSettings;
import com.belvotix.dylank.zephyrprojectmanager.utils.Settings;

/**
 * Profile and notification preferences. They are shown from the stored profile; Save stores them
 * under the keys ZephyrProjects.getSettings() reads and sends them to the site.
 */
public class SettingsFragment extends Fragment {
    private EditText nameEditText;
    private EditText emailEditText;
    private EditText descriptionEditText;
    private CheckBox notifyAllCheckBox;
    private CheckBox notifyTasksCheckBox;
    private CheckBox notifyWeeklyCheckBox;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Read once each time the view is created; a value changed elsewhere while the form is
        // open only shows once the view is made again.
        ZephyrSettings settings = ZephyrProjects.getSettings();

        nameEditText = view.findViewById(R.id.settings_name);
        emailEditText = view.findViewById(R.id.settings_email);
        descriptionEditText = view.findViewById(R.id.settings_description);
        notifyAllCheckBox = view.findViewById(R.id.settings_notify_all);
        notifyTasksCheckBox = view.findViewById(R.id.settings_notify_tasks);
        notifyWeeklyCheckBox = view.findViewById(R.id.settings_notify_weekly);
        Button saveButton = view.findViewById(R.id.settings_save);

        // The form starts from the stored profile, so saving untouched fields writes back the same
        // values.
        nameEditText.setText(settings.getUserName());
        emailEditText.setText(settings.getUserEmail());
        descriptionEditText.setText(settings.getUserDescription());
        notifyAllCheckBox.setChecked(settings.getNotifyAll());
        notifyTasksCheckBox.setChecked(settings.getNotifyTasks());
        notifyWeeklyCheckBox.setChecked(settings.getNotifyWeekly());

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving happens only on this click; leaving the screen without it stores none of
                // the edits.
                save();
            }
        });

        return view;
    }

    private void save() {
        // saveProfileSettings sends what getSettings() reads, so the values are stored first.
        Settings.saveString(getString(R.string.pref_username), nameEditText.getText().toString());
        Settings.saveString(getString(R.string.pref_email), emailEditText.getText().toString());
        Settings.saveString(getString(R.string.pref_user_info), descriptionEditText.getText().toString());
        // The three switches are saved independently of each other; nothing here links notify-all
        // to the other two.
        Settings.saveBoolean(getString(R.string.pref_notification_all), notifyAllCheckBox.isChecked());
        Settings.saveBoolean(getString(R.string.pref_notification_tasks), notifyTasksCheckBox.isChecked());
        Settings.saveBoolean(getString(R.string.pref_notification_weekly), notifyWeeklyCheckBox.isChecked());

        // The request is sent after the writes on every Save, whether or not any value changed.
        ZephyrProjects.saveProfileSettings(new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                // The application context, as the fragment may be gone when the reply comes.
                Context context = Zephyr.getAppContext();
                // The text also comes from the application context, since the fragment's own
                // getString needs it to still be attached.
                Zephyr.notification(context.getString(R.string.settings_saved));
            }
        });
    }
}

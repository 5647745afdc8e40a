/*
 * Edits a project's status, which is a line of free text plus one of three colors: red, yellow or
 * green. At start, getStatus parses the project's status JSON, selects its color and fills in the
 * text. Each color tap and each text change calls updateStatus, which sends the current text and
 * selectedColor to ZephyrProjects.updateProjectStatus. toggleColor keeps the three color views so
 * that all show their outline and only the selected one is filled.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectProgress extends Fragment {
    private Context context;

    private Project project;
    private EditText statusTextField;
    private TextView statusRed, statusYellow, statusGreen;
    /**
     * Set only by toggleColor. getStatus calls it before any listener can fire, so from then on it
     * holds the saved color or "".
     */
    private String selectedColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.project_progress, container, false);

        Bundle arg = getArguments();
        context = getContext();

        // Reads the serialized Project under the R.string.project_single key, as ProjectAdapter
        // puts it.
        project = (Project) arg.getSerializable(getString(R.string.project_single));

        statusTextField = (EditText) view.findViewById(R.id.projectStatusEditText);
        statusRed = (TextView) view.findViewById(R.id.statusRed);
        statusYellow = (TextView) view.findViewById(R.id.statusYellow);
        statusGreen = (TextView) view.findViewById(R.id.statusGreen);

        // Each color tap selects the color and sends the status straight away.
        statusGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleColor("green");
                updateStatus();
            }
        });

        statusYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleColor("yellow");
                updateStatus();
            }
        });

        statusRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleColor("red");
                updateStatus();
            }
        });

        statusTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit sends a request, so typing "done" sends four updates, one per
                // character.
                updateStatus();
            }
        });

        getStatus();

        return view;
    }

    public void toggleColor(String color) {
        // Set the selected color
        selectedColor = color;


        // setBackground exists only from API 16 (Jelly Bean), so older devices use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Return all items to no fill
            statusRed.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.project_status_red_outline));
            statusGreen.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.project_status_green_outline));
            statusYellow.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.project_status_yellow_outline));
        }

        else {
            statusRed.setBackground(ContextCompat.getDrawable(context, R.drawable.project_status_red_outline));
            statusGreen.setBackground(ContextCompat.getDrawable(context, R.drawable.project_status_green_outline));
            statusYellow.setBackground(ContextCompat.getDrawable(context, R.drawable.project_status_yellow_outline));
        }

        // Toggle the selected color
        switch (color) {
            // An unknown or empty color matches no case, so all three views keep their outline;
            // getStatus passes "" when no color was saved.
            case "green":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    statusGreen.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.project_status_green));
                }
                else {
                    statusGreen.setBackground(ContextCompat.getDrawable(context, R.drawable.project_status_green));
                }
                break;
            case "yellow":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    statusYellow.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.project_status_yellow));
                }

                else {
                    statusYellow.setBackground(ContextCompat.getDrawable(context, R.drawable.project_status_yellow));
                }
                break;
            case "red":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    statusRed.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.project_status_red));
                }

                else {
                    statusRed.setBackground(ContextCompat.getDrawable(context, R.drawable.project_status_red));
                }
                break;
        }
    }

    public void getStatus() {
        String saved_status = "";
        String saved_color = "";

        try {
            // For {"status":"On track","color":"green"} the text becomes "On track" and green is
            // filled. A status that is not JSON is caught, and both values stay "".
            JSONObject status_object = new JSONObject(project.getStatus());

            if (status_object.has("status")) {
                saved_status = status_object.getString("status");
            }

            if (status_object.has("color")) {
                saved_color = status_object.getString("color");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        toggleColor(saved_color);
        // This setText fires afterTextChanged, so loading the status also sends an update, with
        // the saved color already selected.
        statusTextField.setText(saved_status);
    }

    public void updateStatus() {
        String status = statusTextField.getText().toString();

        // The callback is empty, so nothing in this fragment reacts to the reply.
        ZephyrProjects.updateProjectStatus(project.getId(), status, selectedColor, new VolleyCallback() {});
    }
}

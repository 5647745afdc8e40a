/*
 * Dialog that lists the custom fields passed in as arguments and hands the tapped one back to the
 * hosting activity. newInstance stores a title and the field list in the argument bundle, and
 * onViewCreated reads them back. It does so only when the user's settings report a pro account;
 * otherwise it shows the pro notice and leaves the list empty. A tap looks up the field by its
 * list position, calls the activity through OnCustomFieldSelected and closes the dialog, so the
 * activity must implement that interface.
 */
package com.belvotix.dylank.zephyrprojectmanager.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belvotix.dylank.zephyrprojectmanager.R;
import com.belvotix.dylank.zephyrprojectmanager.Zephyr;
import com.belvotix.dylank.zephyrprojectmanager.ZephyrProjects;
import com.belvotix.dylank.zephyrprojectmanager.adapters.CustomFieldAdapter;
import com.belvotix.dylank.zephyrprojectmanager.models.CustomField;
import com.belvotix.dylank.zephyrprojectmanager.models.ZephyrSettings;

import java.util.ArrayList;

public class CustomFieldSelectFragment extends DialogFragment {

    private EditText mEditText;
    private ListView customFieldListView;
    private TextView proNoticeTextView;


    /**
     * Callback the hosting activity implements; it receives the CustomField the user tapped.
     */
    public interface OnCustomFieldSelected {
        void onCustomFieldSelected(CustomField customField);
    }

    public CustomFieldSelectFragment() {
        // Required empty public constructor
    }

    /**
     * The list is stored under a key taken from a string resource through the app context, and
     * onViewCreated reads it back with the same resource, so both sides use one key.
     */
    public static CustomFieldSelectFragment newInstance(String title, ArrayList<CustomField> customFields) {
        CustomFieldSelectFragment frag = new CustomFieldSelectFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable(Zephyr.getAppContext().getString(R.string.object_custom_field_array), customFields);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_custom_field_select, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The if below unboxes isPro(), so the settings must hold a non-null flag.
        ZephyrSettings zephyrSettings = ZephyrProjects.getSettings();
        customFieldListView = (ListView) view.findViewById(R.id.custom_fields_listview);
        proNoticeTextView = (TextView) view.findViewById(R.id.pro_feature_notice);
        if (zephyrSettings.isPro()) {

            // Fetch arguments from bundle and set title
            String title = getArguments().getString("title", getString(R.string.enter_name));
            // This is the ArrayList that newInstance serialized into the bundle, and the adapter
            // below is built on it, so adapter positions match its indices.
            final ArrayList<CustomField> customFields = (ArrayList<CustomField>) getArguments().getSerializable(Zephyr.getAppContext().getString(R.string.object_custom_field_array)); //custom fields
            getDialog().setTitle(title);

            final CustomFieldAdapter customFieldAdapter = new CustomFieldAdapter(Zephyr.getAppContext(), customFields);
            customFieldListView.setAdapter(customFieldAdapter);
            customFieldAdapter.notifyDataSetChanged();
            customFieldListView.setClickable(true);

            customFieldListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Position indexes customFields directly, which works because the adapter was
                    // built on this same list.
                    CustomField clickedCustomField = customFields.get(position);
                    // Return the selected field to the activity through the implemented listener
                    OnCustomFieldSelected listener = (OnCustomFieldSelected) getActivity();
                    listener.onCustomFieldSelected(clickedCustomField);
                    // Close the dialog and return back to the parent activity
                    dismiss();
                }
            });
        } else {
            // Non-pro users get only the notice; no adapter or click listener is set, so nothing
            // can be chosen.
            proNoticeTextView.setVisibility(View.VISIBLE);
        }
    }


}

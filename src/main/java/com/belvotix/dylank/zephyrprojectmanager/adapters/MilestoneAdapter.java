/*
 * Binds each Milestone to an item_milestone row with its name and description. A row is inflated
 * only when the ListView has none to recycle, and a recycled row has both texts overwritten, so no
 * stale values stay.
 */
package com.belvotix.dylank.zephyrprojectmanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvotix.dylank.zephyrprojectmanager.R;
import com.belvotix.dylank.zephyrprojectmanager.models.Milestone;

import java.util.ArrayList;

/**
 * Lists milestones with name and description.
 */
public class MilestoneAdapter extends ArrayAdapter<Milestone> {
  public MilestoneAdapter(Context context, ArrayList<Milestone> milestones) {
    // Passing 0 as the resource works because getView never falls back to ArrayAdapter's own
    // inflation.
    super(context, 0, milestones);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Milestone milestone = getItem(position);

    if (convertView == null) {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_milestone, parent, false);
    }

    TextView name = (TextView) convertView.findViewById(R.id.milestone_name);
    TextView description = (TextView) convertView.findViewById(R.id.milestone_description);

    name.setText(milestone.getName());
    description.setText(milestone.getDescription());

    return convertView;
  }
}

/*
 * Binds each User of the given list to an item_member row that shows only the name, reusing a
 * recycled row when the ListView offers one.
 */
package com.belvotix.dylank.zephyrprojectmanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvotix.dylank.zephyrprojectmanager.R;
import com.belvotix.dylank.zephyrprojectmanager.User;

import java.util.ArrayList;

/**
 * Lists team members by name.
 */
public class MemberAdapter extends ArrayAdapter<User> {
  public MemberAdapter(Context context, ArrayList<User> members) {
    // Resource id 0 is never used because getView inflates its own layout instead of relying on
    // the ArrayAdapter default.
    super(context, 0, members);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    User member = getItem(position);

    if (convertView == null) {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_member, parent, false);
    }

    TextView name = (TextView) convertView.findViewById(R.id.member_name);
    name.setText(member.getName());

    return convertView;
  }
}

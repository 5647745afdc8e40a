/*
 * Binds a list of custom fields to rows that show the field name, a localized label for its type
 * and a required marker. A passed-in row view is reused, otherwise one is inflated. Every bound
 * property is set on each call, so nothing carries over from the item the row showed before.
 */
package com.belvotix.dylank.zephyrprojectmanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvotix.dylank.zephyrprojectmanager.R;
import com.belvotix.dylank.zephyrprojectmanager.models.CustomField;

import java.util.ArrayList;

public class CustomFieldAdapter extends ArrayAdapter<CustomField> {
  public CustomFieldAdapter(Context context, ArrayList<CustomField> fields) {
    // Layout id 0 is passed because getView inflates its own row layout instead of relying on an
    // ArrayAdapter default.
    super(context, 0, fields);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    CustomField field = getItem(position);
    Context context = getContext();

    if (convertView == null) {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_custom_field, parent, false);
    }

    // Init views
    TextView name = (TextView) convertView.findViewById(R.id.name);
    TextView fieldType = (TextView) convertView.findViewById(R.id.field_type);
    TextView required = (TextView) convertView.findViewById(R.id.field_required);

    // A type outside these five shows no label, so a recycled row does not keep the previous row's text.
    switch (field.getType()) {
      case "image":
        fieldType.setText(context.getString(R.string.image_upload_field));
        break;

      case "select_field":
        fieldType.setText(context.getString(R.string.select_field));
        break;

      case "text_field":
        fieldType.setText(context.getString(R.string.text_field));
        break;

      case "date_field":
        fieldType.setText(context.getString(R.string.date_field));
        break;

      case "number_field":
        fieldType.setText(context.getString(R.string.number_field));
        break;

      default:
        fieldType.setText("");
        break;
    }

    // Visibility is set in both branches, since a recycled row may still carry the marker from a
    // required field.
    if (field.getRequired()) {
      required.setVisibility(View.VISIBLE);
    } else {
      required.setVisibility(View.GONE);
    }

    name.setText(field.getName());

    return convertView;
  }
}

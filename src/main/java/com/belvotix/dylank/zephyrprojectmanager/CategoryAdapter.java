/*
 * Binds a list of categories to rows of the category_item layout, recycling row views and showing
 * each category's id, name, optional description and a color swatch.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CategoryAdapter extends ArrayAdapter<Category> {

    public CategoryAdapter(Context context, ArrayList<Category> categories) {
        // Resource id 0 is passed because getView inflates its own layout instead of relying on
        // the base adapter's.
        super(context, 0, categories);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Category category = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Inflated without attaching to the parent; the list attaches the returned view
            // itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.category_item, parent, false);
        }
        // Lookup view for data population

        TextView catId = (TextView) convertView.findViewById(R.id.id);
        TextView catName = (TextView) convertView.findViewById(R.id.name);
        TextView catDescription = (TextView) convertView.findViewById(R.id.description);
        LinearLayout catColor = (LinearLayout) convertView.findViewById(R.id.color);
        LinearLayout itemLayout = (LinearLayout) convertView.findViewById(R.id.category_item);
        Integer color;
        // An unparseable color string throws IllegalArgumentException, so the swatch falls back to
        // the same light grey used for empty colors.
        try {
            color = Color.parseColor( category.getColor() );
        } catch( IllegalArgumentException e ){
            color = Color.parseColor("#EEEEEE");
        }

        catColor.setBackgroundColor( color );
        catId.setText( category.getId() );
        catName.setText( category.getName() );
        // The else branch clears the text because a recycled row may still hold the previous
        // category's description.
        if( ! category.getDescription().equals("") ) {
            catDescription.setText( " - " + category.getDescription());
        } else {
            catDescription.setText("");
        }

        return convertView;
    }
}

/*
 * Turns a list of Message objects into message_item rows for a list view. getView refills a
 * recycled row when one is given, setting the name, HTML text and a formatted date. It rebuilds
 * the attachment views only when the row is new or its tag shows that it last held another
 * message. Image URLs become image views from Helpers, and other URLs become blue linked text.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvotix.dylank.zephyrprojectmanager.utils.Helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;

public class MessageAdapter extends ArrayAdapter<Message> {

    /**
     * getView inflates its own layout, so the layout id 0 given to ArrayAdapter is never used for
     * rows.
     */
    public MessageAdapter(Context context, ArrayList<Message> messages) {
        super(context, 0, messages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Message message = getItem(position);

        boolean init = false;
        // A null convertView means a fresh row must be inflated; otherwise the recycled row is
        // refilled in place.
        if (convertView == null) {
            init = true;
        }

        if (init) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.message_item, parent, false);
            // The tag is set here already, so the attachment check below relies on init to build
            // the first set.
            convertView.setTag(message);
        }

        TextView username = convertView.findViewById(R.id.username);
        TextView mes = convertView.findViewById(R.id.message);
        TextView date = convertView.findViewById(R.id.date);
        LinearLayout attachmentsLayout = convertView.findViewById(R.id.attachments);

        mes.setMovementMethod(LinkMovementMethod.getInstance());
        // Tapping opens the whole message string through Helpers.openLink, but only if the text
        // contains http.
        mes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String messageTxt = message.getMessage();

                if (messageTxt.contains("http")) {
                    Helpers.openLink(message.getMessage());
                }
            }
        });

        // A recycled row holds the attachments of the message it showed before, so they are built
        // again when the row shows another message.
        if (init || convertView.getTag() != message) {
            convertView.setTag(message);
            attachmentsLayout.removeAllViews();
            try {
                JSONArray array = message.getAttachments();
                for (int j = 0; j < array.length(); j++) {
                    String url = array.getString(j);

                    // Helpers.isImageURL decides for each URL between an image view and a
                    // linkified text line.
                    if (Helpers.isImageURL(url)) {
                        attachmentsLayout.addView(Helpers.getImageFromURL(getContext(), url));
                    } else {
                        TextView textView = new TextView(getContext());
                        textView.setText(url);
                        textView.setTextColor(Color.parseColor("#147be2"));
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                        attachmentsLayout.addView(textView);
                        Linkify.addLinks(textView, Linkify.ALL);
                    }
                    Log.i("Attachment", url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        LinearLayout mainContainer = convertView.findViewById(R.id.task_item);

        String dateString = message.getDateCreated();
        SimpleDateFormat sdf;

        // Cleared first so a recycled row, an empty date or a failed parse leaves no old date
        // behind.
        date.setText("");
        // That all-zero value leaves the date blank instead of being parsed.
        if (!dateString.equals("0000-00-00 00:00:00")) {
            try {

                Date newDate;

                // Only the leading yyyy-MM-dd is parsed, and the trailing time is ignored; the
                // result is shown as the day without a leading zero, a short month name and the
                // year.
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                newDate = sdf.parse(dateString);
                sdf = new SimpleDateFormat("d MMM yyyy");
                date.setText(sdf.format(newDate));

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Populate the data into the template view using the data object
        username.setText(message.getUsername());
        // The text is read as HTML, so markup in a message is rendered rather than shown.
        mes.setText(Html.fromHtml(message.getMessage()));

        // Return the completed view to render on screen
        return convertView;
    }
}

/*
 * Binds users to RecyclerView rows that show the name, with the current search query colored
 * inside it, and that show the avatar view only when an avatar value is present. setCurrentQuery
 * stores a lowercased query, and onBindViewHolder applies it through
 * highlightSearchQueryInUserName. The query must be set before rows are bound for the highlight to
 * appear.
 */
package com.belvotix.dylank.zephyrprojectmanager.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.percolate.caffeine.ViewUtils;
import com.belvotix.dylank.zephyrprojectmanager.R;
import com.belvotix.dylank.zephyrprojectmanager.User;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class UsersAdapter extends RecyclerArrayAdapter<User, UsersAdapter.UserViewHolder> {
  private final Context context;
  /**
   * Lowercased with Locale.US; stays null until a non-blank query is set.
   */
  private String currentQuery;
  private final ForegroundColorSpan colorSpan;

  public UsersAdapter(Context context) {
    this.context = context;
    int color = ContextCompat.getColor(context, R.color.mentions_default_color);
    colorSpan = new ForegroundColorSpan(color);
  }

  public void setCurrentQuery(String query) {
    // A blank or null query is ignored, so the previous query stays in effect and is not cleared.
    if (StringUtils.isNotBlank(query)) {
      currentQuery = query.toLowerCase(Locale.US);
    }
  }

  @Override
  public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(context).inflate(R.layout.item_user, parent, false);
    return new UserViewHolder(view);
  }

  @Override
  public void onBindViewHolder(UserViewHolder holder, final int position) {
    User user = getItem(position);
    if (user != null && StringUtils.isNotBlank(user.getName())) {
      // The SPANNABLE buffer type makes getText return a Spannable, which the cast in
      // highlightSearchQueryInUserName relies on.
      holder.name.setText(user.getName(), TextView.BufferType.SPANNABLE);
      highlightSearchQueryInUserName(holder.name.getText());

      // Null user or blank name clears the row, so a reused holder drops its previous content.
      if (StringUtils.isNotBlank(user.getAvatar())){
        holder.imageView.setVisibility(View.VISIBLE);
      } else {
        holder.imageView.setVisibility(View.GONE);
      }
    } else {
      holder.name.setText("");
      holder.imageView.setVisibility(View.GONE);
    }
  }

  private void highlightSearchQueryInUserName(CharSequence userName) {
    if (StringUtils.isNotBlank(currentQuery)) {
      String userNameLowerCase = userName.toString().toLowerCase(Locale.US);
      // Both sides are lowercased with Locale.US, so the match ignores case, and only the first
      // match is colored, e.g. the query "an" in "Dylan Ann" colors index 3 up to 5.
      int startIndex = userNameLowerCase.indexOf(currentQuery);
      if (startIndex != -1) {
        int endIndex = startIndex + currentQuery.length();
        ((Spannable) userName).setSpan(colorSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
  }

  /**
   * Holds the name and picture views, looked up once when the holder is created.
   */
  static class UserViewHolder extends RecyclerView.ViewHolder {
    final TextView name;
    final ImageView imageView;

    UserViewHolder(View view) {
      super(view);
      name = ViewUtils.findViewById(view, R.id.user_full_name);
      imageView = ViewUtils.findViewById(view, R.id.user_picture);
    }
  }
}

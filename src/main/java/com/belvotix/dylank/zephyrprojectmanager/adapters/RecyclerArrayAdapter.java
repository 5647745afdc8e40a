package com.belvotix.dylank.zephyrprojectmanager.adapters;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Recycler adapter over a list of items. clear and addAll refresh the view themselves.
 */
public abstract class RecyclerArrayAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
  private final List<T> items = new ArrayList<>();

  /**
   * A position outside the list (such as RecyclerView.NO_POSITION) gives null.
   */
  public T getItem(int position) {
    if (position < 0 || position >= items.size()) {
      return null;
    }
    return items.get(position);
  }

  public void clear() {
    items.clear();
    notifyDataSetChanged();
  }

  public void addAll(Collection<? extends T> newItems) {
    items.addAll(newItems);
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return items.size();
  }
}

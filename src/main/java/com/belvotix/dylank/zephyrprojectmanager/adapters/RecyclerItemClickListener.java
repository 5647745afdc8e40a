/*
 * Hooks into RecyclerView touch dispatch. Every event passes through onInterceptTouchEvent, where
 * a GestureDetector recognizes a single tap up over a child row, and the listener is then given
 * that row and its adapter position.
 */
package com.belvotix.dylank.zephyrprojectmanager.adapters;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a tap on a RecyclerView row with the row's view and adapter position.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
  private final OnItemClickListener listener;
  private final GestureDetector gestureDetector;

  public interface OnItemClickListener {
    void onItemClick(View view, int position);
  }

  public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
    this.listener = listener;
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        return true;
      }
    });
  }

  @Override
  public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
    // Only a completed tap counts; scrolls and long presses pass through to the list.
    if (childView != null && gestureDetector.onTouchEvent(e)) {
      // getChildAdapterPosition gives RecyclerView.NO_POSITION for a row being removed or not yet
      // bound, so the listener has to check the position.
      listener.onItemClick(childView, recyclerView.getChildAdapterPosition(childView));
      // Returning true claims the gesture, and the rest of it goes to the empty onTouchEvent.
      return true;
    }
    return false;
  }

  @Override
  public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
  }

  @Override
  public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
  }
}

package com.belvotix.dylank.zephyrprojectmanager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.RuntimeEnvironment;

/** Ways to reach the rows, popups and drawer items of the pages, as a user's taps do. */
public abstract class ProjectPagesTestBase extends AppTestBase {

    /** Opens a page from the drawer of a main page. */
    protected <A extends Activity> A navigate(Activity page, int item, Class<A> target) {
        ((NavigationView) page.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        return expectStarted(target);
    }

    /** Row i of a list once the list shows it (the list is filled from a reply). */
    protected View row(ViewGroup list, int i) {
        return waitFor("row " + i, () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 720, list.getMeasuredHeight());
            return list.getChildCount() > i ? list.getChildAt(i) : null;
        });
    }

    /** Number of rows of a list's adapter (0 without one). */
    protected int count(ViewGroup list) {
        if (list instanceof ListView) {
            ListAdapter adapter = ((ListView) list).getAdapter();
            return adapter == null ? 0 : adapter.getCount();
        }
        RecyclerView.Adapter<?> adapter = ((RecyclerView) list).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** Taps row i of a ListView, as its item click listener gets it. */
    protected void tap(ListView list, int i) {
        list.performItemClick(row(list, i), i, list.getAdapter().getItemId(i));
    }

    /** Taps row i of a RecyclerView with a finger (down and up on it), for touch listeners. */
    protected void touch(RecyclerView list, int i) {
        View child = row(list, i);
        long now = android.os.SystemClock.uptimeMillis();
        float x = child.getLeft() + 1, y = child.getTop() + 1;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The latest popup window the app showed. */
    protected PopupWindow popup() {
        return waitFor("a popup window", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    /** Picks the item with this title in the latest shown popup menu. */
    protected void pickFromPopupMenu(int title) {
        ListView list = findList(popup().getContentView());
        String wanted = RuntimeEnvironment.getApplication().getString(title);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (wanted.equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        fail("no menu item " + wanted);
    }

    protected static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

/*
 * Stand-in for the caffeine library's ViewUtils (not served by any registry here): finds a child
 * view by id and returns it as the type the caller assigns it to.
 */
package com.percolate.caffeine;

import android.view.View;

public final class ViewUtils {

    private ViewUtils() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewById(View parent, int id) {
        return (T) parent.findViewById(id);
    }
}

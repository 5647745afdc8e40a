/*
 * Stand-in for the mentions library's QueryListener (not served by any registry here): receives
 * the text typed after an "@" in the watched field.
 */
package com.percolate.mentions;

public interface QueryListener {

    void onQueryReceived(String query);
}

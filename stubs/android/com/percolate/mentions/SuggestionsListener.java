/*
 * Stand-in for the mentions library's SuggestionsListener (not served by any registry here): told
 * whether the word at the cursor is an "@" query, i.e. whether suggestions should be shown.
 */
package com.percolate.mentions;

public interface SuggestionsListener {

    void displaySuggestions(boolean display);
}

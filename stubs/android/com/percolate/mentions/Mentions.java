/*
 * Stand-in for the mentions library's Mentions (not served by any registry here). It watches an
 * EditText: after each change, when the word at the cursor (the run of non-whitespace characters
 * around it) starts with "@" and has at most maxCharacters characters after the "@", it calls
 * QueryListener.onQueryReceived(text after "@") and then SuggestionsListener.displaySuggestions(true);
 * otherwise it calls displaySuggestions(false). The callers put a picked user into the text
 * themselves, so the context and the highlight colour are accepted but not used.
 */
package com.percolate.mentions;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class Mentions {

    private static final int DEFAULT_MAX_CHARACTERS = 15;

    private final EditText editText;
    private final int maxCharacters;
    private final QueryListener queryListener;
    private final SuggestionsListener suggestionsListener;

    private Mentions(Builder builder) {
        editText = builder.editText;
        maxCharacters = builder.maxCharacters;
        queryListener = builder.queryListener;
        suggestionsListener = builder.suggestionsListener;

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkQuery(s);
            }
        });
    }

    private void checkQuery(CharSequence text) {
        int cursor = editText.getSelectionStart();
        if (cursor < 0 || cursor > text.length()) {
            cursor = text.length();
        }

        int wordStart = cursor;
        while (wordStart > 0 && !Character.isWhitespace(text.charAt(wordStart - 1))) {
            wordStart--;
        }
        int wordEnd = cursor;
        while (wordEnd < text.length() && !Character.isWhitespace(text.charAt(wordEnd))) {
            wordEnd++;
        }

        String word = text.subSequence(wordStart, wordEnd).toString();
        if (word.startsWith("@") && word.length() - 1 <= maxCharacters) {
            if (queryListener != null) {
                queryListener.onQueryReceived(word.substring(1));
            }
            if (suggestionsListener != null) {
                suggestionsListener.displaySuggestions(true);
            }
        } else if (suggestionsListener != null) {
            suggestionsListener.displaySuggestions(false);
        }
    }

    public static class Builder {

        private final EditText editText;
        private int maxCharacters = DEFAULT_MAX_CHARACTERS;
        private QueryListener queryListener;
        private SuggestionsListener suggestionsListener;

        public Builder(Context context, EditText editText) {
            this.editText = editText;
        }

        public Builder highlightColor(int color) {
            return this;
        }

        public Builder maxCharacters(int maxCharacters) {
            this.maxCharacters = maxCharacters;
            return this;
        }

        public Builder queryListener(QueryListener queryListener) {
            this.queryListener = queryListener;
            return this;
        }

        public Builder suggestionsListener(SuggestionsListener suggestionsListener) {
            this.suggestionsListener = suggestionsListener;
            return this;
        }

        public Mentions build() {
            return new Mentions(this);
        }
    }
}

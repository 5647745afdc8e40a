package com.belvotix.dylank.zephyrprojectmanager.utils;

import android.content.Context;

import com.belvotix.dylank.zephyrprojectmanager.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the users to suggest for an @mention query.
 */
public class MentionsLoaderUtils {
    private final Context context;

    public MentionsLoaderUtils(Context context) {
        this.context = context;
    }

    /**
     * The users whose name contains the query, ignoring case, in list order. A null list gives an
     * empty result.
     */
    public List<User> searchUsers(String query, List<User> users) {
        List<User> result = new ArrayList<>();

        if (users == null) {
            return result;
        }
        String search = query.toLowerCase(Locale.US);
        for (User user : users) {
            if (user.getName() != null && user.getName().toLowerCase(Locale.US).contains(search)) {
                result.add(user);
            }
        }
        return result;
    }
}

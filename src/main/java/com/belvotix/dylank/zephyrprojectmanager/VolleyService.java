/*
 * Keeps one Volley RequestQueue for the app, made on the first getInstance call; getInstance is
 * synchronized so two first calls still make only one, and later calls ignore their context.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one request queue of the app, made on the application context.
 */
public class VolleyService {
    private static VolleyService instance;
    private final RequestQueue requestQueue;

    private VolleyService(Context context) {
        // The application context keeps the queue from holding on to an activity.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyService getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyService(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}

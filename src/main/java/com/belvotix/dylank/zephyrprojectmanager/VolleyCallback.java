/*
 * Carries one untyped result: the caller sets or passes an argument, then calls run or error,
 * which do nothing until a subclass overrides them.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import org.json.JSONArray;
import org.json.JSONObject;

public class VolleyCallback {
    Object passedArgument;

    public VolleyCallback(){
        this(null);
    }

    public VolleyCallback(Object arg){
        this.passedArgument = arg;
    }

    public VolleyCallback setArgument(Object arg) {
        this.passedArgument = arg;
        return this;
    }

    public Object getArgument() { return this.passedArgument; }


    /**
     * The cast fails if the argument is not JSON.
     */
    public JSONObject getJsonObject() {
        return (JSONObject) getArgument();
    }

    public JSONArray getJsonArray() {
        return (JSONArray) getArgument();
    }

    public void error() {

    }

    public void run() {

    }
}

/*
 * Wraps every call the app makes to the project manager's REST API, plus the login settings and a
 * few shared dialogs and navigation helpers, as static methods. A typical call builds a JSONObject
 * of params, or puts query values straight into the path, and hands it to getArray, requestObject
 * or requestArray. These resolve the URL through getRestUrl and attach getHeaders, then queue the
 * request on VolleyService's shared queue with a 20 second timeout, one retry and no caching. The
 * JSON reply reaches an inner VolleyCallback, which turns it into a model list or object and
 * passes it on through the caller's callback with setArgument and run. State is shared through
 * SharedPreferences, read by getSettings and Settings: getPermissions writes the page flags that
 * setAvailablePages reads, and resetSettings clears the user id and credentials that
 * getCurrentUserId and getHeaders rely on.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.belvotix.dylank.zephyrprojectmanager.activities.AuthActivity;
import com.belvotix.dylank.zephyrprojectmanager.models.CustomField;
import com.belvotix.dylank.zephyrprojectmanager.models.Milestone;
import com.belvotix.dylank.zephyrprojectmanager.models.Statistics;
import com.belvotix.dylank.zephyrprojectmanager.models.Status;
import com.belvotix.dylank.zephyrprojectmanager.models.Template;
import com.belvotix.dylank.zephyrprojectmanager.models.Timer;
import com.belvotix.dylank.zephyrprojectmanager.models.ZephyrSettings;
import com.belvotix.dylank.zephyrprojectmanager.utils.Helpers;
import com.belvotix.dylank.zephyrprojectmanager.utils.Settings;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZephyrProjects {
    /**
     * Private constructor: every member is static, so the class is only used through its static
     * methods.
     */
    private ZephyrProjects() {}

    /**
     * Fetches the current user's tasks with a GET through getArray and hands the caller an
     * ArrayList of Task built from the JSON array.
     */
    public static void getTasks(final VolleyCallback callback) {
        // The user id travels in the URL itself, joined with "&". For user id 7 the base becomes
        // "tasks/&user_id=7", which has no leading slash, so getRestUrl keeps the whole REST
        // prefix.
        getArray("tasks/" + "&" + "user_id=" + getCurrentUserId(), new VolleyCallback() {
            @Override
            public void run() {
                super.run();

                // Get arguments for inner data:
                Log.d("zpm/tasks", getArgument().toString());
                ArrayList<Task> tasks_array;
                tasks_array = new ArrayList<>();
                // The cast holds because getArray always passes a JSONArray, on success and on
                // error alike. On error that array is empty, so the caller gets an empty list.
                tasks_array = Task.fromJson((JSONArray) getArgument());

                // The argument must be set before run, because the caller's run reads it back with
                // getArgument.
                callback.setArgument(tasks_array);
                callback.run();
            }
        });
    }
    /**
     * Queues a JsonArrayRequest built elsewhere, using the same timeout, retry and cache settings
     * as the request builders below.
     */
    public static void request(JsonArrayRequest jsonArrayRequest) {
        RequestQueue requestQueue = VolleyService.getInstance(Zephyr.getAppContext()).getRequestQueue();
        // Volley's DefaultRetryPolicy takes the initial timeout in milliseconds, the number of
        // retries and the backoff multiplier. That gives a 20 second wait and at most two attempts
        // in all before the error listener fires.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // With caching off, every call goes to the server and no stored reply is shown after an
        // edit.
        jsonArrayRequest.setShouldCache(false);

        requestQueue.add(jsonArrayRequest);
    }
    /**
     * Object counterpart of the method above. checkStatus uses it, so its probe gets the same 20
     * second, one retry, no-cache policy.
     */
    public static void request(JsonObjectRequest jsonObjectRequest) {
        RequestQueue requestQueue = VolleyService.getInstance(Zephyr.getAppContext()).getRequestQueue();
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjectRequest.setShouldCache(false);
        requestQueue.add(jsonObjectRequest);
    }
    /**
     * Sends a GET with no body and passes the reply as a JSONArray. Every failure, including a
     * timeout or a non-array reply, is turned into an empty JSONArray, so callers can't tell "no
     * items" from "request failed".
     */
    public static void getArray(String uri_base, final VolleyCallback callback) {
        RequestQueue requestQueue = VolleyService.getInstance(Zephyr.getAppContext()).getRequestQueue();

        final String unparsed_uri = "";
        // An empty params string leaves the URL as built from uri_base alone. Any query values
        // must already be inside uri_base.
        String url = ZephyrProjects.getRestUrl(uri_base, unparsed_uri);
        Helpers.log("zpm/request/"+uri_base, url);

        final JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Display the response string.
                Helpers.log("REST:response", response.toString(), "Not valid JSON");
                // setArgument returns the callback, so the argument and the run go together in one
                // chain.
                callback.setArgument(response).run();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d("REST", "Request error: URL: "+url+"; Error: " + error.getMessage());
                // run is called even on failure, with an empty array rather than null. Callers
                // that cast getArgument to JSONArray therefore never see a ClassCastException or a
                // NullPointerException here.
                callback.setArgument(new JSONArray()).run();
            }
        }) {
            // Headers are computed for each request, so a credential change in Settings applies to
            // the next call without rebuilding anything.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ZephyrProjects.getHeaders();
            }
        };
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonArrayRequest.setShouldCache(false);

        requestQueue.add(jsonArrayRequest);
    }
    /**
     * POST version of getArray. It also sends a null body, so any data must be in uri_base. Errors
     * become an empty JSONArray in the same way.
     */
    public static void postArray(String uri_base, final VolleyCallback callback) {
        RequestQueue requestQueue = VolleyService.getInstance(Zephyr.getAppContext()).getRequestQueue();

        final String unparsed_uri = "";
        String url = ZephyrProjects.getRestUrl(uri_base, unparsed_uri);

        final JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Display the response string.
                Helpers.log("REST:response", response.toString(), "Not valid JSON");
                callback.setArgument(response).run();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("REST", "Request error: " + error.getMessage());
                callback.setArgument(new JSONArray()).run();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ZephyrProjects.getHeaders();
            }
        };
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonArrayRequest.setShouldCache(false);

        requestQueue.add(jsonArrayRequest);
    }
    /**
     * Sends a JSON object request and passes the reply as a JSONObject. On failure the callback
     * first runs with {"status": false, "message": ...} and then gets error(), so its run must
     * cope with that error shape.
     */
    public static void requestObject(
            final String uri_base,
            final JSONObject params,
            final VolleyCallback callback,
            final String post_or_get
    ) {
        int method;
        // Only "POST" selects POST. "GET" and any other string fall to GET through the shared
        // default label. A null string throws NullPointerException at the switch, as a Java switch
        // on String does.
        switch (post_or_get) {
            case "GET":
            default:
                method = Request.Method.GET;
                break;
            case "POST":
                method = Request.Method.POST;
                break;
        }
        RequestQueue requestQueue = VolleyService.getInstance(Zephyr.getAppContext()).getRequestQueue();

        String url = ZephyrProjects.getRestUrl(uri_base, "");
        Helpers.log("zpm/url", url);
        Helpers.log("zpm/params", params.toString());

        // params becomes the JSON request body for both methods. For GET calls, the callers here
        // put their real inputs in uri_base instead.
        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(method, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // Display the response string.
                Helpers.log("zpm/rest/response", response.toString(), "Not valid JSON");
                callback.setArgument(response).run();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The "{}" default parses as an empty object, so a failure without a body still
                // yields "An unexpected error occurred".
                String body = "{}";

                // Without a network response (a timeout, no connection) the body stays "{}"
                if(error != null && error.networkResponse != null) {
                    final String status_code = String.valueOf(error.networkResponse.statusCode);
                    //get response body and parse with appropriate encoding
                    try {
                        // The raw error bytes are decoded as UTF-8 so a server message in that
                        // encoding reaches the user intact.
                        body = new String(error.networkResponse.data,"UTF-8");
                        Log.d("zpm/rest/error", url);
                        Log.d("zpm/rest", "Request error: " + body);

                    } catch (UnsupportedEncodingException e) {
                        // exception
                    }
                }
                JSONObject result_Obj = new JSONObject();
                JSONObject body_Obj;
                // If the body is not JSON, for example an HTML error page, the constructor throws
                // before "status" is put. result_Obj then stays an empty object.
                try {
                    body_Obj = new JSONObject(body);
                    result_Obj.put("status", false);
                    // Check message
                    result_Obj.put("message", body_Obj.has("message") ? body_Obj.get("message") : "An unexpected error occurred");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // run comes before error(), so a callback that reacts in error() already holds the
                // error object set just before.
                callback.setArgument(result_Obj).run();
                callback.error();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ZephyrProjects.getHeaders();
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonObjReq.setShouldCache(false);

        requestQueue.add(jsonObjReq);
    }
    /**
     * Array counterpart of requestObject, used for list endpoints. The getBody override sends
     * params as the JSON body. Every error path ends with an empty JSONArray, so callers always
     * receive an array.
     */
    public static void requestArray(
            final String uri_base,
            final JSONObject params,
            final VolleyCallback callback,
            String post_or_get
    ) {
        int method;
        switch (post_or_get) {
            case "POST":
                method = Request.Method.POST;
                break;
            case "GET":
            default:
                method = Request.Method.GET;
                break;
        }
        RequestQueue requestQueue = VolleyService.getInstance(Zephyr.getAppContext()).getRequestQueue();

        String params_string = "";
        String url = ZephyrProjects.getRestUrl(uri_base, params_string);
        Helpers.log("zpm/rest/url", url, "No url");

        // The null body passed here doesn't matter, because getBody below replaces it with params.
        final JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(method, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Display the response string.
                Helpers.log("zpm/rest/response"+uri_base, response.toString(), "Not valid JSON");
                callback.setArgument(response).run();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A timeout or lost connection carries no networkResponse. The method returns
                // early with an empty array so statusCode is never read on null.
                if(error == null || error.networkResponse== null) {
                    Log.d("zpm/rest/error"+uri_base, "Unknown error");
                    callback.setArgument(new JSONArray()).run();
                    return;
                }
                String body = "{}";

                final String status_code = String.valueOf(error.networkResponse.statusCode);
                //get response body and parse with appropriate encoding
                try {
                    body = new String(error.networkResponse.data,"UTF-8");
                    Log.d("zpm/rest/error"+uri_base, "Request error: " + body);
                } catch (UnsupportedEncodingException e) {
                    Log.d("zpm/rest/error"+uri_base, "Request error");
                }
                JSONObject result_Obj = new JSONObject();
                JSONObject body_Obj;
                try {
                    body_Obj = new JSONObject(body);
                    result_Obj.put("status", false);
                    // Check message
                    result_Obj.put("message", body_Obj.has("message") ? body_Obj.get("message") : "An unexpected error occurred");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only the empty JSONArray reaches the callback, so list callers always get an
                // array type, matching the success path.
                callback.setArgument(new JSONArray()).run();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Convert the JSON params to a string map
                return (new Gson()).fromJson(params.toString(), new TypeToken<HashMap<String, String>>() {}.getType());
            }

            @Override
            public byte[] getBody() {
                // A JSON request sends its body, not getParams: a POST sends the params as its JSON body
                return params.toString().getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ZephyrProjects.getHeaders();
            }
        };

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonArrayRequest.setShouldCache(false);

        requestQueue.add(jsonArrayRequest);
    }
    /**
     * Builds the headers for every request. With login method "old" it returns an empty map.
     * Otherwise it adds Basic auth only when both the stored username and password are non-empty.
     */
    public static Map<String, String> getHeaders() {
        Map<String, String> headers;

        headers = new HashMap<String, String>();

        Helpers.log("zpm/login/method", getLoginMethod());

        // The old login method sends no auth headers
        if (getLoginMethod().equals("old")) {
            return headers;
        }
        // These come from Settings, and resetSettings removes both on logout. After that no
        // Authorization header is sent.
        final String username = Settings.getString("site_username");
        final String password = Settings.getString("site_password");

        final String credentials = username + ":" + password;

        Log.d("zpm/headers", username);

        if(!username.isEmpty() && !password.isEmpty()) {
            // Example: username "a" and password "b" give "a:b", which encodes to "Basic YTpi".
            // NO_WRAP stops Android's Base64 from adding a line break, which would corrupt the
            // header value.
            headers.put("Authorization", "Basic "+Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        }

        return headers;
    }
    /**
     * Same pattern as getTasks: a GET whose user id is in the URL, with the JSONArray turned into
     * a list of Project.
     */
    public static void getProjects(final VolleyCallback callback) {
        final JSONObject params = new JSONObject();

        try {
            params.put("user_id", getCurrentUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getArray("projects/" + "&" + "user_id=" + getCurrentUserId(), new VolleyCallback() {
            @Override
            public void run() {
                super.run();

                // Get arguments for inner data:
                ArrayList<Project> projects_array;
                projects_array = new ArrayList<>();
                projects_array = Project.fromJson((JSONArray) getArgument());

                callback.setArgument(projects_array);
                callback.run();
            }
        });
    }
    /**
     * Fetches milestones through requestArray as a POST, so user_id goes in the JSON body rather
     * than the URL.
     */
    public static void getMilestones(final VolleyCallback callback) {
        final JSONObject params = new JSONObject();
        try {
            params.put("user_id", getCurrentUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ZephyrProjects.requestArray("/milestones", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();

                // Get arguments for inner data:
                ArrayList<Milestone> milestones_array;
                milestones_array = new ArrayList<>();
                milestones_array = Milestone.fromJson((JSONArray) getArgument());

                callback.setArgument(milestones_array);
                callback.run();
            }
        }, "POST");
    }
    /**
     * POSTs an empty JSON object and turns the array reply into a list of Template. A failure
     * yields an empty list.
     */
    public static void getTemplates(final VolleyCallback callback) {
        final JSONObject params = new JSONObject();
        ZephyrProjects.requestArray("/templates", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();

                // Get arguments for inner data:
                ArrayList<Template> array;
                array = new ArrayList<>();
                array = Template.fromJson((JSONArray) getArgument());

                callback.setArgument(array);
                callback.run();
            }
        }, "POST");
    }
    /**
     * Same as getMilestones but for the dashboard projects route, parsed into Project objects.
     */
    public static void getDashboardProjects(final VolleyCallback callback) {
        final JSONObject params = new JSONObject();

        try {
            params.put("user_id", getCurrentUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ZephyrProjects.requestArray("/projects/dashboard", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();

                // Get arguments for inner data:
                ArrayList<Project> projects_array;
                projects_array = new ArrayList<>();
                projects_array = Project.fromJson((JSONArray) getArgument());

                callback.setArgument(projects_array);
                callback.run();
            }
        }, "POST");
    }
    /**
     * Uses GET with user_id in params. Since requestArray sends params through getBody, the id is
     * not in the URL as it is in getTasks.
     */
    public static void getUsers(final VolleyCallback callback) {
        final JSONObject params = new JSONObject();

        try {
            params.put("user_id", getCurrentUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ZephyrProjects.requestArray("/users", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();

                // Get arguments for inner data:
                ArrayList<User> user_array;
                user_array = User.fromJson((JSONArray) getArgument());

                callback.setArgument(user_array);
                callback.run();
            }
        }, "GET");
    }
    /**
     * Updates a task in one POST. The caller's params object is filled in place, so any keys it
     * already has named id, name, description, start, end, project, assignee or custom_fields are
     * overwritten.
     */
    public static void updateTask(String id, String task_name, String task_description, String start_date, String end_date, String assignee_id, String project_id, ArrayList<CustomField> custom_fields, JSONObject params, final VolleyCallback callback) {
        final JSONArray fields_JSON_Array;

        fields_JSON_Array = new JSONArray();
        // Each CustomField becomes one flat JSON object. If a put throws, that field is skipped,
        // because the object is added to the array only after all its puts succeed.
        for (CustomField field : custom_fields) {
            final JSONObject field_obj = new JSONObject();

            try {
                field_obj.put("id", field.getId());
                field_obj.put("default_value", field.getDefaultValue());
                field_obj.put("field_values", field.getFieldValues());
                field_obj.put("name", field.getName());
                // required is sent as the string "1" or "0", not as a JSON boolean. createTask and
                // the custom field methods use the same encoding.
                field_obj.put("required", field.getRequired() ? "1" : "0");
                field_obj.put("type", field.getType());

                field_obj.put("value", field.getValue());
                fields_JSON_Array.put(field_obj);
            } catch (JSONException e) {
                e.printStackTrace();

            }
        }
        // custom_fields is put below as the array's string form, so the server receives a
        // JSON-encoded string inside the JSON body, not a nested array.
        try {
            params.put("id", id);
            params.put("name", task_name);
            params.put("description", task_description);

            params.put("start", start_date);
            params.put("end", end_date);

            params.put("project", project_id);
            params.put("assignee", assignee_id);

            // Save custom fields:
            params.put("custom_fields", fields_JSON_Array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Helpers.log("zpm/task/update", params.toString());

        // The reply, or on failure requestObject's {"status": false, ...} object, goes through
        // Task.fromJson, so the caller always receives a Task.
        requestObject("/tasks/update", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();

                final Task task;
                task = Task.fromJson((JSONObject) getArgument());
                callback.setArgument(task).run();
            }
        }, "POST");
    }

    /**
     * Creates a task. The custom fields are encoded exactly as in updateTask, but into a fresh
     * params object instead of one from the caller.
     */
    public static void createTask(String name, String description, String start, String end, String assignee, String project, ArrayList<CustomField> fields, final VolleyCallback callback) {
        JSONArray fields_JSON_Array;

        fields_JSON_Array = new JSONArray();
        for (CustomField field : fields) {
            final JSONObject field_obj;
            field_obj = new JSONObject();

            try {
                field_obj.put("id", field.getId());
                field_obj.put("default_value", field.getDefaultValue());
                field_obj.put("field_values", field.getFieldValues());
                field_obj.put("value", field.getValue());
                field_obj.put("name", field.getName());
                field_obj.put("required", field.getRequired() ? "1" : "0");
                field_obj.put("type", field.getType());
                fields_JSON_Array.put(field_obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final JSONObject params;
        params = new JSONObject();
        try {
            params.put("name", name);
            params.put("description", description);

            params.put("start", start);
            params.put("end", end);

            params.put("project", project);
            params.put("assignee", assignee);

            // Save custom fields:
            params.put("custom_fields", fields_JSON_Array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestObject("/tasks/create", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();

                final Task task = Task.fromJson((JSONObject) getArgument());

                callback.setArgument(task).run();

            }
        }, "POST");
    }

    /**
     * Creates a project owned by the current user. user_id is put in the body from the stored
     * settings rather than passed in.
     */
    public static void createProject(String name, String description, String type, final VolleyCallback callback) {
        final JSONObject params;
        params = new JSONObject();
        try {
            params.put("name", name);
            params.put("description", description);
            params.put("type", type);
            params.put("user_id", getCurrentUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestObject("/projects/create", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                final Project project = Project.fromJson((JSONObject) getArgument());

                callback.setArgument(project).run();
            }
        }, "POST");
    }
    /**
     * Posts a message on a task and returns the raw JSONObject reply, or the error object, without
     * turning it into a model.
     */
    public static void sendMessage(String task_id, String message, String user_id, String subject, final VolleyCallback callback) {
        final JSONObject params;

        params = new JSONObject();

        try {
            params.put("task_id", task_id);
            params.put("message", message);
            params.put("subject", subject);

            params.put("user_id", user_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestObject("/tasks/message", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                callback.setArgument((JSONObject) getArgument()).run();
            }
        }, "POST");
    }
    /**
     * The project id is sent under both "project" and "project_id", so either key is present for
     * the server to read.
     */
    public static void sendProjectMessage(String project_id, String message, String user_id, final VolleyCallback callback) {
        JSONObject params;

        params = new JSONObject();

        try {
            params.put("project", project_id);
            params.put("project_id", project_id);
            params.put("message", message);
            params.put("user_id", user_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestObject("/projects/message", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                callback.setArgument(getArgument()).run();
            }
        }, "POST");
    }
    /**
     * Creates a subtask. The parent task id goes under the key "task", and the reply is parsed as
     * a Task.
     */
    public static void createSubtask(String task_id, String name, final VolleyCallback callback) {
        final JSONObject params;

        params = new JSONObject();

        try {
            params.put("task", task_id);
            params.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestObject("/tasks/subtasks/create", params, new VolleyCallback(){
            @Override
            public void run() {
                super.run();
                final Task task = Task.fromJson(getJsonObject());
                callback.setArgument(task).run();
            }
        }, "POST");
    }
    /**
     * Linear search that returns the first User whose id equals id. When nothing matches it
     * returns a new empty User instead of null, so callers can use the result without a null
     * check.
     */
    public static User getUserById(ArrayList<User> array, String id) {
        for(User item : array){
            if(item.getId().equals(id)) {
                return item;
            }
        }
        return new User();
    }
    /**
     * Shows a text-input dialog. Only the positive button runs the callback, with the typed text.
     * The negative button just closes the dialog.
     */
    public static void dialog(
        Context context,
        String title,
        String message,
        final String positiveButton,
        final String negativeButton,
        final VolleyCallback callback
    ) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final LayoutInflater inflater;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with a null root is required here because AlertDialog attaches the view itself
        // through setView.
        View view = inflater.inflate(R.layout.custom_dialog, null);
        // Set up the input
        builder.setView(view);

        final EditText input = (EditText) view.findViewById(R.id.editText);

        // An empty message leaves the dialog without a message line, so only the title and the
        // input show.
        if(!message.equals("")) {
            builder.setMessage(message);
        };
        builder
                .setTitle(title)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                            callback.setArgument(input.getText().toString()).run();
                        }
                    }
                )
                .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    // The empty listener still gives the negative button a label. AlertDialog
                    // dismisses the dialog after the click.
                    public void onClick(DialogInterface dialog, int id) {}
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Yes/no dialog. The callback runs only on the positive button, always with true. A negative
     * answer never reaches the callback.
     */
    public static void confirm(
            final Context context,
            String title,
            String message,
            final String positiveButton,
            final String negativeButton,
            final VolleyCallback callback
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // Add the buttons
        builder.setTitle(title).setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The argument is always true, so callers treat "run was called" as
                        // confirmation.
                        callback.setArgument(true).run();
                    }
                }).setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog dialog = builder.create();

        dialog.show();
    }
    /**
     * GETs statistics with the user id in the path, then parses the reply, or the error object,
     * with Statistics.fromJson.
     */
    public static void getStatistics(final VolleyCallback callback) {
        JSONObject params = new JSONObject();
        requestObject("/statistics" + "&" + "user_id=" + getCurrentUserId(), params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                Statistics statistics = Statistics.fromJson(getJsonObject());
                callback.setArgument(statistics).run();

            }
        }, "GET");
    }
    /**
     * Lists all custom fields with a GET. The array arrives through requestArray, so a failure
     * yields an empty list.
     */
    public static void getCustomFields(final VolleyCallback callback) {
        JSONObject params = new JSONObject();
        ZephyrProjects.requestArray("/custom_fields", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                // Get arguments for inner data:
                ArrayList<CustomField> fields;
                fields = new ArrayList<>();
                fields = CustomField.fromJson(getJsonArray());

                callback.setArgument(fields);
                callback.run();

            }
        }, "GET");
    }
    /**
     * Reads the stored account, profile and flag values from the app's private preferences into
     * one ZephyrSettings. Missing strings become "", remember-me defaults to false, and the
     * notification and role flags default to true.
     */
    public static ZephyrSettings getSettings() {
        final Context context = Zephyr.getAppContext();

        final SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.prefs), Context.MODE_PRIVATE);

        final String website = preferences.getString(context.getString(R.string.pref_website), "");
        final Boolean remember_me = preferences.getBoolean(context.getString(R.string.pref_remember), false);
        final String login = preferences.getString(context.getString(R.string.pref_login), "");
        final String password = preferences.getString(context.getString(R.string.pref_password), "");
        final String user_id = preferences.getString(context.getString(R.string.pref_user_id), "");

        final String user_name = preferences.getString(context.getString(R.string.pref_username), "");
        final String user_email = preferences.getString(context.getString(R.string.pref_email), "");
        final String user_description = preferences.getString(context.getString(R.string.pref_user_info), "");
        final String user_avatar = preferences.getString(context.getString(R.string.pref_user_avatar), "");

        final String url = preferences.getString(context.getString(R.string.pref_site_url), "");

        // NOTIFICATION SETTINGS:
        final Boolean notify_all = preferences.getBoolean(context.getString(R.string.pref_notification_all), true);
        final Boolean notify_tasks = preferences.getBoolean(context.getString(R.string.pref_notification_tasks), true);
        final Boolean notify_weekly = preferences.getBoolean(context.getString(R.string.pref_notification_weekly), true);

        // Like the notification flags above, these three read as true until a value has been
        // written.
        final Boolean can_zephyr = preferences.getBoolean(context.getString(R.string.pref_can_zephyr), true);
        final Boolean is_admin = preferences.getBoolean(context.getString(R.string.pref_is_admin), true);
        final Boolean is_pro = preferences.getBoolean(context.getString(R.string.pref_is_pro), true);

        // The values are passed by position, so this order has to match the ZephyrSettings
        // constructor exactly. For example, user_id comes first and url last.
        return new ZephyrSettings(user_id, website, login, password, remember_me, user_name, user_email, user_description, user_avatar, notify_all, notify_tasks, notify_weekly, can_zephyr, is_admin, is_pro, url);
    }
    /**
     * Clears the signed-in user on logout. The site address, login and password are kept only when
     * remember-me is set. The user id and profile fields and the Basic auth credentials in
     * Settings are always removed.
     */
    public static void resetSettings() {
        final Context context = Zephyr.getAppContext();

        final SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.prefs), Context.MODE_PRIVATE);

        // Read through Settings with the resource key, while the writes below go straight through
        // the preferences editor.
        final Boolean remember_me = Settings.getBoolean(context.getString(R.string.pref_remember));

        final SharedPreferences.Editor preferencesEditor = preferences.edit();
        String originalWebsite;
        String originalLogin;
        String originalPassword;

        // User
        if(!remember_me) {
            originalWebsite = "";
            originalLogin = "";
            originalPassword = "";
            preferencesEditor.putString(context.getString(R.string.pref_website), originalWebsite);
            preferencesEditor.putString(context.getString(R.string.pref_login), originalLogin);
            preferencesEditor.putString(context.getString(R.string.pref_password), originalPassword);
        }
        // Clearing the user id makes getCurrentUserId return "" until the next login stores a new
        // one.
        preferencesEditor.putString(context.getString(R.string.pref_user_id), "");
        preferencesEditor.putString(context.getString(R.string.pref_username), "");
        preferencesEditor.putString(context.getString(R.string.pref_email), "");
        preferencesEditor.putString(context.getString(R.string.pref_user_info), "");
        preferencesEditor.putString(context.getString(R.string.pref_user_avatar), "");

        // Without these, getHeaders would keep sending the old account's Basic auth header.
        Settings.removeSetting("site_username");
        Settings.removeSetting("site_password");

        // commit writes synchronously, so code that runs right after this, such as logout opening
        // AuthActivity, reads the cleared values.
        preferencesEditor.commit();
    }
    /**
     * Builds a full ZephyrSettings on each call just to return the user id, so every URL built
     * with it reads the preferences again.
     */
    public static String getCurrentUserId() {
        return getSettings().getUserId();
    }
    /**
     * GETs the category list and turns the array into Category objects. A failure yields an empty
     * list.
     */
    public static void getCategories(final VolleyCallback callback) {
        JSONObject params = new JSONObject();

        ZephyrProjects.requestArray("/categories", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();

                ArrayList<Category> categories;
                categories = Category.fromJson(getJsonArray());

                callback.setArgument(categories);
                callback.run();
            }
        }, "GET");
    }
    /**
     * Creates a category from a name and description and returns the reply parsed with
     * Category.fromJson.
     */
    public static void createCategory(String name, String description, final VolleyCallback callback) {
        JSONObject params = new JSONObject();

        try {
            params.put("name", name);
            params.put("description", description);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ZephyrProjects.requestObject("/categories/create", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                Category category = Category.fromJson(getJsonObject());

                callback.setArgument(category);
                callback.run();
            }
        }, "POST");
    }
    /**
     * Sends the locally stored profile and notification settings to the server. The profile must
     * be saved to preferences first, because the values come from getSettings, not from
     * parameters.
     */
    public static void saveProfileSettings(final VolleyCallback callback) {
        final ZephyrSettings settings = getSettings();

        JSONObject params = new JSONObject();

        try {
            params.put("name", settings.getUserName());
            params.put("email", settings.getUserEmail());
            params.put("description", settings.getUserDescription());
            params.put("avatar", settings.getUserAvatar());
            // Boolean.toString sends the flags as the strings "true" and "false".
            params.put("notify_all", settings.getNotifyAll().toString());
            params.put("notify_tasks", settings.getNotifyTasks().toString());
            params.put("notify_weekly", settings.getNotifyWeekly().toString());
            params.put("user_id", settings.getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ZephyrProjects.requestObject("/general/save_settings", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                Category category = Category.fromJson(getJsonObject());
                callback.setArgument(category);
                callback.run();
            }
        }, "POST");
    }
    /**
     * Creates a custom field for the current user. fieldValues is sent as given and required as
     * "1" or "0".
     */
    public static void createCustomField(
            String name,
            String type,
            String defaultValue,
            String fieldValues,
            Boolean required,
            final VolleyCallback callback
    ) {
        JSONObject params = new JSONObject();

        try {
            params.put("name", name);
            params.put("type", type);
            params.put("default_value", defaultValue);
            params.put("field_values", fieldValues);
            params.put("required", required ? "1" : "0");

            params.put("user_id", getCurrentUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ZephyrProjects.requestObject("/custom_fields/create", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                CustomField field = CustomField.fromJson(getJsonObject());
                callback.setArgument(field);
                callback.run();
            }
        }, "POST");
    }
    /**
     * Same body as createCustomField plus the field id, which selects the field to change.
     */
    public static void updateCustomField(
            String id,
            String name,
            String type,
            String defaultValue,
            String fieldValues,
            Boolean required,
            final VolleyCallback callback
    ) {
        JSONObject params = new JSONObject();

        try {
            params.put("id", id);
            params.put("name", name);
            params.put("type", type);
            params.put("default_value", defaultValue);
            params.put("field_values", fieldValues);
            params.put("required", required ? "1" : "0");

            params.put("user_id", getCurrentUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ZephyrProjects.requestObject("/custom_fields/update", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                CustomField field = CustomField.fromJson(getJsonObject());
                callback.setArgument(field);
                callback.run();
            }
        }, "POST");
    }
    /**
     * Updates a project. The category array is sent as its string form, so the body holds a
     * JSON-encoded string, as custom_fields does in updateTask.
     */
    public static void updateProject(
            String id,
            String name,
            String description,
            String start,
            String end,
            JSONArray categories,
            final VolleyCallback callback
    ) {
        JSONObject params = new JSONObject();

        try {
            params.put("id", id);
            params.put("name", name);
            params.put("description", description);
            params.put("start", start);
            params.put("end", end);
            params.put("categories", categories.toString());

            params.put("user_id", getCurrentUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ZephyrProjects.requestObject("/projects/update", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                Project project = Project.fromJson(getJsonObject());
                callback.setArgument(project);
                callback.run();
            }
        }, "POST");
    }
    /**
     * Checks whether a site serves the plugin's status route before any settings are stored. It
     * therefore builds the URL from the given website, not from getRestUrl.
     */
    public static void checkStatus(final String website, final VolleyCallback callback) {
        String url = website;

        // Adding the slash keeps the query separate from the path: a website with or without a
        // trailing "/" gives the same URL.
        if(!website.endsWith("/")) {
            url += "/";
        }
        url += "?rest_route=/zephyr_project_manager/v1/general/status/";
        Log.d("Website", url);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject status) {
                // Display the response string.
                callback.setArgument(status).run();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any failure, whatever its real status, is reported as code "404". run comes
                // before error(), as in requestObject.
                final JSONObject json = new JSONObject();
                Helpers.log("zpm/checkstatus/error", error.getMessage());
                try {
                    json.put("code", "404");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.setArgument(json).run();
                callback.error();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ZephyrProjects.getHeaders();
            }
        };
        // Going through request applies the shared timeout, retry and no-cache policy to this
        // one-off object request.
        ZephyrProjects.request(jsonObjReq);
    }
    /**
     * Clears the user's settings, then opens the login screen.
     */
    public static void logout() {
        Context context;
        Intent intent;
        context = Zephyr.getAppContext();
        ZephyrProjects.resetSettings();

        intent = new Intent(context, AuthActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    /**
     * Shows a short Toast from the application context, so it can be called without an Activity.
     */
    public static void notification(String message) {
        Context context;
        context = Zephyr.getAppContext();

        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
    /**
     * Deletes a project by id. The callback gets no argument from here.
     */
    public static void deleteProject(String id, final VolleyCallback callback) {
        JSONObject params = new JSONObject();

        try {
            params.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // requestObject also calls run after a failure, so this wrapper's callback fires even when
        // the delete did not happen.
        ZephyrProjects.requestObject("/projects/delete", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                callback.run();
            }
        }, "POST");
    }
    /**
     * Deletes a task by id. As with deleteProject, callers only learn that the request finished,
     * whether it worked or not.
     */
    public static void deleteTask(String id, final VolleyCallback callback) {
        JSONObject params = new JSONObject();

        try {
            params.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ZephyrProjects.requestObject("/tasks/delete", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                callback.run();
            }
        }, "POST");
    }

    /**
     * Asks the server to copy a task. The new task is not parsed or passed back, so callers must
     * reload to see it.
     */
    public static void copyTask(String id, final VolleyCallback callback) {
        JSONObject params = new JSONObject();

        try {
            params.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ZephyrProjects.requestObject("/tasks/copy", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                callback.run();
            }
        }, "POST");
    }

    /**
     * Sends a task id to the convert route and only signals that the request finished.
     */
    public static void convertTask(String id, final VolleyCallback callback) {
        JSONObject params = new JSONObject();

        try {
            params.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ZephyrProjects.requestObject("/tasks/convert", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                callback.run();
            }
        }, "POST");
    }

    /**
     * Passes true or false to the callback. A reply with no "status" key counts as true, and
     * requestObject's failure object carries status false, so a failed request gives false.
     */
    public static void isValidVersion(final VolleyCallback callback) {
        JSONObject params = new JSONObject();

        ZephyrProjects.requestObject("/general/is_valid_version", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                // Any reply of the route shows a compatible plugin; an error status (no such route) does not
                callback.setArgument(getJsonObject().optBoolean("status", true));
                callback.run();
            }
        }, "GET");
    }
    /**
     * Adds a project to the dashboard by id, then runs the callback without an argument, whether
     * the request worked or not.
     */
    public static void addProjectToDashboard(String id, final VolleyCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestObject("/projects/add_to_dashboard", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                callback.run();
            }
        }, "POST");
    }
    /**
     * Inverse of addProjectToDashboard, with the same id-only body and argument-free callback.
     */
    public static void removeProjectFromDashboard(String id, final VolleyCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestObject("/projects/remove_from_dashboard", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                callback.run();
            }
        }, "POST");
    }
    /**
     * Copies a project and passes the reply, parsed as a Project, to the callback.
     */
    public static void copyProject(String id, final VolleyCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestObject("/projects/copy", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                Project project = Project.fromJson(getJsonObject());
                callback.setArgument(project);
                callback.run();
            }
        }, "POST");
    }
    /**
     * Updates a category's name and description by id and returns the reply parsed with
     * Category.fromJson.
     */
    public static void updateCategory(String id, String name, String description, final VolleyCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("id", id);
            params.put("name", name);
            params.put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestObject("/categories/update", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                Category category = Category.fromJson(getJsonObject());
                callback.setArgument(category);
                callback.run();
            }
        }, "POST");
    }
    /**
     * Deletes a category by id. The callback runs without an argument once the request ends.
     */
    public static void deleteCategory(String id, final VolleyCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestObject("/categories/delete", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                callback.run();
            }
        }, "POST");
    }
    /**
     * Deletes a custom field by id, with the same finish-only callback as the other delete
     * methods.
     */
    public static void deleteCustomField(String id, final VolleyCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestObject("/custom_fields/delete", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                callback.run();
            }
        }, "POST");
    }
    /**
     * Sends a project's new status id and colour by POST and passes the parsed reply to the
     * callback.
     */
    public static void updateProjectStatus(String id, String statusId, String color, final VolleyCallback callback) {
        JSONObject params = new JSONObject();

        try {
            params.put("id", id);
            params.put("status", statusId);
            params.put("color", color);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ZephyrProjects.requestObject("/projects/update_status", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                Category category = Category.fromJson(getJsonObject());
                callback.setArgument(category);
                callback.run();
            }
        }, "POST");
    }
    /**
     * Prefers the website saved at login. When that is empty it falls back to the "site" value in
     * Settings.
     */
    public static String getWebsite() {
        String website = getSettings().getWebsite();

        return website.isEmpty() ? Settings.getString("site") : website;
    }
    /**
     * Builds a full endpoint URL from the website, the REST prefix in Constants.REST_URL and the
     * route in base. Any params_string is appended after "&".
     */
    public static String getRestUrl(String base, String params_string) {
        String rest_base_url = getWebsite();
        String complete_uri_base = Constants.REST_URL;


        // Fix URL path for base:
        if(base.startsWith("/")) {
            // A base starting with "/" would otherwise meet the slash at the end of the prefix.
            // For base "/tasks", the prefix loses its last character before "/tasks" is added.
            complete_uri_base = complete_uri_base.substring(0, complete_uri_base.length() - 1);
            // -1 for one of the slashes at the end of complete_uri_base
        }
        complete_uri_base = complete_uri_base + base;
        String url = rest_base_url
                + complete_uri_base;

        // A trailing slash is removed first so the extra parameters follow the route directly,
        // giving "route&params" rather than "route/&params".
        if (!params_string.isEmpty()) {
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            url += "&" + params_string;
        }
        return url.replace("http://www.", "http://").replace("https://www.", "https://");
    }
    /**
     * Joins the website with Constants.REST_BASE, without the route handling getRestUrl does.
     */
    public static String getRestBaseUrl() {
        String rest_base_url = getWebsite();

        return rest_base_url + Constants.REST_BASE;
    }
    /**
     * Only builds and logs the REST base URL. It makes no request and returns nothing.
     */
    public static void getApplicationPasswordEndpoint() {
        final String url = getRestBaseUrl();
        Helpers.log("zpm/website", url);
    }
    /**
     * Fills the navigation drawer header with the stored name, email and avatar. It also sets
     * which menu pages are visible, first from the stored flags and again after the permissions
     * are refreshed.
     */
    public static void setupHeaderLayout(NavigationView navigationView) {
        Context context = Zephyr.getAppContext();
        final ZephyrSettings settings = getSettings();

        final Menu menu = navigationView.getMenu();
        // The menu is set at once from the flags saved last time, so it is not empty while
        // getPermissions is in flight.
        setAvailablePages(menu);

        // getPermissions saves the new flags before it runs this callback, so this second pass
        // reads the fresh values.
        getPermissions(new VolleyCallback(){
            @Override
            public void run() {
                super.run();
                setAvailablePages(menu);
            }
        });

        final View headerView = navigationView.getHeaderView(0);

        TextView userName = (TextView) headerView.findViewById(R.id.username);
        TextView userEmail = (TextView) headerView.findViewById(R.id.email);
        final ImageView userAvatar = (ImageView) headerView.findViewById(R.id.header_avatar);

        userName.setText(settings.getUserName());
        userEmail.setText(settings.getUserEmail());

        // An empty avatar URL skips the download, and the header keeps its layout image.
        if(!settings.getUserAvatar().equals("")) {
            final Context finalContext = context;
            Picasso.get().load(settings.getUserAvatar()).into(userAvatar, new Callback() {
                @Override
                public void onSuccess() {
                    // Make the loaded avatar round:
                    Bitmap imageBitmap = ((BitmapDrawable) userAvatar.getDrawable()).getBitmap();
                    // The cast assumes Picasso has just set a BitmapDrawable, which holds inside
                    // onSuccess.
                    RoundedBitmapDrawable roundedImage = RoundedBitmapDrawableFactory.create(finalContext.getResources(), imageBitmap);
                    roundedImage.setCircular(true);
                    // The radius is half the longer side. For a 120 by 80 bitmap that is 60, which
                    // makes the circle.
                    roundedImage.setCornerRadius(Math.max(imageBitmap.getWidth(), imageBitmap.getHeight()) / 2.0f);
                    userAvatar.setImageDrawable(roundedImage);
                }
                @Override
                public void onError(Exception e) {
                }
            });
        }
    }
    /**
     * Marks a task complete ("1") or not ("0"). Nothing is passed back, so callers can't tell
     * whether it worked.
     */
    public static void completeTask(String id, Boolean complete) {
        final String completed = complete ? "1" : "0";
        JSONObject params = new JSONObject();
        try {
            params.put("id", id);
            params.put("complete", completed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestObject("/tasks/complete", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
            }
        }, "POST");
    }
    /**
     * GETs the settings route for any user id given in the path and passes the raw JSON reply, or
     * the error object, back unchanged.
     */
    public static void getUserPermissions(String userId, final VolleyCallback callback) {
        JSONObject params = new JSONObject();

        ZephyrProjects.requestObject("/settings" + "&" + "user_id=" + userId, params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();

                callback.setArgument(getArgument()).run();
            }
        }, "GET");
    }
    /**
     * Fetches the current user's permissions and stores them as boolean flags in Settings. These
     * flags drive setAvailablePages and the create and edit checks. The callback then gets the raw
     * JSON, after every flag has been written.
     */
    public static void getPermissions(final VolleyCallback callback) {
        JSONObject params = new JSONObject();

        ZephyrProjects.requestObject("/permissions" + "&" + "user_id=" + getCurrentUserId(), params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                JSONObject json;
                json = getJsonObject();

                // Allow everything until the response has been read
                Settings.saveBoolean("can_create_tasks", true);
                Settings.saveBoolean("can_edit_tasks", true);
                Settings.saveBoolean("can_edit_assigned_tasks", true);
                Settings.saveBoolean("can_create_projects", true);
                Settings.saveBoolean("can_view_members", true);
                Settings.saveBoolean("can_add_custom_fields", true);

                Settings.saveBoolean("zpm_page_tasks", true);
                Settings.saveBoolean("zpm_page_projects", true);
                Settings.saveBoolean("zpm_page_categories", true);
                Settings.saveBoolean("zpm_page_users", true);
                Settings.saveBoolean("zpm_page_settings", true);
                Settings.saveBoolean("zpm_page_custom_fields", true);
                Settings.saveBoolean("zpm_page_dashboard", true);

                // These nine pages are the ones that get switched off when the reply doesn't list
                // them. A page the server lists that is not in this array, such as calendar, is
                // only ever set to true here.
                String[] page_names = {"tasks", "projects", "categories", "users", "settings", "custom_fields", "dashboard", "milestones", "files"};

                try {
                    Log.d("Permissions", "Got permissions");

                    final boolean can_create_tasks;
                    final boolean can_edit_tasks;
                    final boolean can_edit_assigned_tasks;
                    final boolean can_create_projects;

                    final boolean can_view_members;
                    final boolean can_add_cf;

                    // Starts empty, so a reply without "pages" turns off all nine known pages. The
                    // error object from a failed request has no "pages" either.
                    JSONArray pages = new JSONArray();

                    // Missing permissions default to allowed
                    can_create_tasks = json.has("create_tasks") ? json.getBoolean("create_tasks") : true;
                    can_edit_tasks = json.has("edit_tasks") ? json.getBoolean("edit_tasks") : true;
                    can_edit_assigned_tasks = json.has("edit_assigned_tasks") ? json.getBoolean("edit_assigned_tasks") : true;
                    can_create_projects = json.has("create_projects") ? json.getBoolean("create_projects") : true;
                    can_view_members = json.has("view_members") ? json.getBoolean("view_members") : true;
                    can_add_cf = json.has("add_custom_fields") ? json.getBoolean("add_custom_fields") : true;

                    // The braceless if covers only the next statement, the getJSONArray
                    // assignment.
                    if(json.has("pages"))
                        pages = json.getJSONArray("pages");

                    Settings.saveBoolean("can_create_tasks", can_create_tasks);
                    Settings.saveBoolean("can_edit_tasks", can_edit_tasks);
                    Settings.saveBoolean("can_edit_assigned_tasks", can_edit_assigned_tasks);
                    Settings.saveBoolean("can_create_projects", can_create_projects);
                    Settings.saveBoolean("can_view_members", can_view_members);
                    Settings.saveBoolean("can_add_custom_fields", can_add_cf);

                    // Each page the server lists is switched on first. The next loop then switches
                    // off only the known pages the list lacks. Example: pages ["tasks",
                    // "projects"] keeps those two and turns the other seven off.
                    for(int i = 0; i < pages.length(); i++) {
                        String page_name = pages.getString(i);

                        Settings.saveBoolean("zpm_page_" + page_name, true);
                        Helpers.log("zpm/permissions", page_name + " is added");
                    }

                    for(int i = 0; i < page_names.length; i++) {
                        String page_name = page_names[i];

                        if(!Helpers.contains(pages, page_name)) {
                            Settings.saveBoolean("zpm_page_" + page_name, false);
                            Helpers.log("zpm/permissions", page_name + " is not added");

                        } else {
                            Helpers.log("zpm/permissions", page_name + " is added");
                        }
                    }
                } catch (JSONException e) {
                    // If getBoolean or getJSONArray throws, the flags already saved as true stay
                    // in place, and the page loops are skipped.
                    e.printStackTrace();
                }
                // run comes after all the flag writes, so callers such as setupHeaderLayout read
                // the updated values.
                callback.setArgument(json).run();
            }
        },
        "GET");
    }
    /**
     * Sets each drawer item's visibility from Settings.hasPageAccess, so it shows the state of the
     * last flags saved. It must be called again after getPermissions to reflect new permissions.
     */
    public static void setAvailablePages(Menu menu) {
        // Show only the pages the user has access to

        if(!Settings.hasPageAccess("dashboard")) {
            menu.findItem(R.id.nav_item_dashboard).setVisible(false);
        } else {
            menu.findItem(R.id.nav_item_dashboard).setVisible(true);
        }
        if(!Settings.hasPageAccess("projects")) {
            menu.findItem(R.id.nav_item_projects).setVisible(false);
        } else {
            menu.findItem(R.id.nav_item_projects).setVisible(true);
        }
        if(!Settings.hasPageAccess("tasks")) {
            menu.findItem(R.id.nav_item_tasks).setVisible(false);
        } else {
            menu.findItem(R.id.nav_item_tasks).setVisible(true);
        }
        if(!Settings.hasPageAccess("categories")) {
            menu.findItem(R.id.nav_item_cats).setVisible(false);
        } else {
            menu.findItem(R.id.nav_item_cats).setVisible(true);
        }
        if(!Settings.hasPageAccess("users")) {
            menu.findItem(R.id.nav_members).setVisible(false);
        } else {
            menu.findItem(R.id.nav_members).setVisible(true);
        }
        if(!Settings.hasPageAccess("settings")) {
            menu.findItem(R.id.nav_item_settings).setVisible(false);
        } else {
            menu.findItem(R.id.nav_item_settings).setVisible(true);
        }
        if(!Settings.hasPageAccess("custom_fields")) {
            menu.findItem(R.id.nav_custom_fields).setVisible(false);
        } else {
            menu.findItem(R.id.nav_custom_fields).setVisible(true);
        }
        if(!Settings.hasPageAccess("categories")) {
            menu.findItem(R.id.nav_item_cats).setVisible(false);
        } else {
            menu.findItem(R.id.nav_item_cats).setVisible(true);
        }
        if(!Settings.hasPageAccess("milestones")) {
            menu.findItem(R.id.nav_milestones).setVisible(false);
        } else {
            menu.findItem(R.id.nav_milestones).setVisible(true);
        }
        if(!Settings.hasPageAccess("calendar")) {
            menu.findItem(R.id.nav_calendar).setVisible(false);
        } else {
            menu.findItem(R.id.nav_calendar).setVisible(true);
        }
    }
    /**
     * GETs the statuses with the user id in the path and passes Status.fromJson of the array to
     * the callback. A failure gives it an empty array to parse.
     */
    public static void getStatuses(final VolleyCallback callback) {
        JSONObject params = new JSONObject();

        ZephyrProjects.requestArray("/statuses" + "&" + "user_id=" + ZephyrProjects.getCurrentUserId(), params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                callback.setArgument(Status.fromJson(getJsonArray()));
                callback.run();
            }
        },
        "GET");
    }
    /**
     * Opens the single-task screen from the application context, passing the task and its custom
     * fields as intent extras.
     */
    public static void viewTask(Task task) {
        Context context = Zephyr.getAppContext();

        Intent task_single = new Intent(context, TaskSingle.class);
        task_single.putExtra(context.getString(R.string.task_obj), task);

        // Custom fields are also passed separately
        task_single.putExtra("com.example.dylank.zephyrprojectmanager.TASK_CUSTOM_FIELDS", task.getCustomFields());
        // Needed because the activity is started from the application context, not from an
        // Activity.
        task_single.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(task_single);
    }
    /**
     * All three filters go in the path with "&". For type "task" and typeId 5 the route ends in
     * "&type=task&type_id=5", and a null typeId becomes the text "null".
     */
    public static void getTimers(String type, Integer typeId, final VolleyCallback callback) {
        JSONObject params = new JSONObject();

        ZephyrProjects.requestArray("/timers" + "&" + "user_id=" + ZephyrProjects.getCurrentUserId() + "&" + "type=" + type + "&" + "type_id=" + typeId, params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                ArrayList<Timer> timers = new ArrayList<>();
                timers = Timer.fromJson(getJsonArray());
                callback.setArgument(timers).run();
            }
        }, "GET");
    }
    /**
     * Logs time for the current user. hours and minutes are sent as strings, while typeId stays a
     * JSON number.
     */
    public static void createTimer(String type, Integer typeId, String description, String hours, String minutes, String date, final VolleyCallback callback) {
        JSONObject params = new JSONObject();

        try {
            params.put("user_id", getCurrentUserId());
            params.put("type", type);
            params.put("type_id", typeId);
            params.put("description", description);
            params.put("hours", hours);
            params.put("minutes", minutes);
            params.put("date", date);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ZephyrProjects.requestObject("/timers/create", params, new VolleyCallback() {
            @Override
            public void run() {
                super.run();
                Timer timer = Timer.fromJson(getJsonObject());

                callback.setArgument(timer);
                callback.run();
            }
        }, "POST");
    }

    /**
     * When "loginMethod" is stored as empty it reports "new". Only the exact value "old" makes
     * getHeaders skip authentication.
     */
    public static String getLoginMethod() {
        String method = Settings.getString("loginMethod");

        return method.isEmpty() ? "new" : method;
    }
}

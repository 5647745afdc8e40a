/*
 * Shows one project's discussion messages with the newest at index 0, and sends and receives new
 * ones. onCreateView registers listeners on the app-wide socket, connects, joins the room named by
 * the site URL, reads the project id from the arguments and then loads the history with
 * get_discussion. Sending posts the text through ZephyrProjects.sendProjectMessage, and when the
 * reply comes its comment is put at the top of the list and broadcast over the socket. Incoming
 * "new-message" events are added only when they belong to this project, and onDestroyView removes
 * the listeners this view added.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;
import com.belvotix.dylank.zephyrprojectmanager.models.ZephyrSettings;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectDiscussion extends Fragment {
    public Context context;
    public MessageAdapter message_adapter;
    public ProgressBar spinner;
    public RelativeLayout progress_holder;
    private ZephyrSettings settings;
    public ArrayList<Message> messages;
    private TextView messageTextView;
    private ListView discussion_list;
    private ImageView sendButton;

    private Socket socket;

    public String project_id;
    /**
     * This must match the key ProjectAdapter uses for the project id, and the fragment's arguments
     * are expected to carry it.
     */
    public final String PROJECT_ID = "com.example.dylank.zephyrprojectmanager.PROJECT_ID";

    public RequestQueue queue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.project_discussion, container, false);

        settings = ZephyrProjects.getSettings();
        ZephyrSocket zephyrSocket = new ZephyrSocket();
        zephyrSocket.initializeSockets();
        socket = ZephyrSocket.getSocket();

        ZephyrSocket.setSocket(socket);

        // The error and timeout handlers are registered before connect, so a failure while
        // connecting reaches them.
        socket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
        socket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        socket.connect();

        socket.on(Socket.EVENT_CONNECT, onConnect);
        // Joins the room by site URL, the same value emitMessage sends as the first argument of
        // each broadcast.
        socket.emit("join", settings.getSiteUrl());
        socket.on("new-message", onNewMessage);

        context = getActivity();
        Bundle arg = getArguments();
        // getArguments must be non-null and must hold the project id, because every request and
        // the incoming-message filter use it.
        project_id = arg.getString(PROJECT_ID);

        queue = VolleyService.getInstance(getActivity()).getRequestQueue();

        discussion_list = view.findViewById(R.id.discussion_list);
        discussion_list.setClickable(false);

        // The list is there from the start, so a message sent or received before the load joins it.
        messages = new ArrayList<Message>();
        message_adapter = new MessageAdapter(context, messages);
        discussion_list.setAdapter(message_adapter);

        messageTextView = view.findViewById(R.id.message_textview);

        sendButton = view.findViewById(R.id.send_message);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is read before the field is cleared.
                String message = messageTextView.getText().toString();
                messageTextView.setText("");
                messageTextView.clearFocus();
                // Turning focusability off and back on drops focus from the field while leaving it
                // tappable again.
                messageTextView.setFocusableInTouchMode(false);
                messageTextView.setFocusable(false);
                messageTextView.setFocusableInTouchMode(true);
                messageTextView.setFocusable(true);

                ZephyrProjects.sendProjectMessage(project_id, message, settings.getUserId(), new VolleyCallback() {
                    @Override
                    public void run() {
                        // The reply is a JSON object that may or may not carry a "comment" object.
                        JSONObject response = (JSONObject) getArgument();
                        try {
                            JSONObject comment;
                            // Use the response's comment, or an empty one if it has none
                            if (response.has("comment")) {
                                comment = response.getJSONObject("comment");
                            } else {
                                comment = new JSONObject();
                            }

                            // Create a new message from comment or an empty message
                            Message msg = Message.fromJson(comment);
                            // Add the comment to the response
                            response.put("subject_object", comment);

                            // The reply now also carries the comment under "subject_object". The
                            // new message goes to index 0, the same end that onNewMessage uses, so
                            // the newest message stays first.
                            messages.add(0, msg);

                            // Notify adapter that the dataset has changed, emit new message
                            message_adapter.notifyDataSetChanged();
                            // The broadcast happens after the local insert and carries the routing
                            // fields that emitMessage adds.
                            emitMessage(response);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        get_discussion();

        return view;
    }

    public void get_discussion() {
        // For project "42" the request path becomes "/projects/discussion&id=42".
        String request = "&id=" + project_id;
        // The reply fills the list of the view that asked for it, not that of a later view.
        final ArrayList<Message> loading = messages;

        ZephyrProjects.requestArray("/projects/discussion" + request, new JSONObject(), new VolleyCallback() {
            @Override
            public void run() {
                super.run();

                // The loaded messages go after any that were sent or received while loading.
                loading.addAll(Message.fromJson(getJsonArray()));
                // For example, if one message arrived while loading, the list [new] becomes [new,
                // a, b] after loaded messages a and b are added, and the adapter then redraws all
                // rows.
                message_adapter.notifyDataSetChanged();
            }
        }, "GET");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The socket is one for the whole app (TaskDiscussion uses it too), so it stays connected;
        // only this view's listeners go, and the next view adds its own.
        socket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
        socket.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        socket.off(Socket.EVENT_CONNECT, onConnect);
        socket.off("new-message", onNewMessage);
    }

    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... arg0) {
        }
    };

    /**
     * Tags the payload with subject "project", this project's id, the sender's user id, type
     * "message" and the site URL. It then emits the payload to the site-URL room under the event
     * name that onNewMessage listens to.
     */
    private void emitMessage(JSONObject message) {
        try {
            message.put("subject", "project");
            message.put("id", project_id);
            message.put("user_id", settings.getUserId());
            message.put("type", "message");
            message.put("website", settings.getSiteUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        socket.emit("new-message", settings.getSiteUrl(), message);
    }

    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Socket callbacks run off the main thread, so the list and the adapter are only
            // touched inside runOnUiThread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first event argument is expected to be a JSONObject, and events without
                    // a "comment" are ignored.
                    JSONObject data = (JSONObject) args[0];

                    if (data.has("comment")) {
                        try {
                            // Only comments whose subject is "project" and whose subject id equals
                            // this project's id are shown; a comment with subject "task" and the
                            // same id is skipped.
                            Message message = Message.fromJson(data.getJSONObject("comment"));

                            // If this message was sent from this project's discussion area
                            if (message.getSubjectId().equals(project_id) && message.getSubject().equals("project")) {
                                // Add the message, notify adapter
                                messages.add(0, message);
                                message_adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    };

    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Failed to connect
                }
            });
        }
    };
}

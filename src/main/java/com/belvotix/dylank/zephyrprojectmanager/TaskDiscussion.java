/*
 * Shows one task's discussion thread and lets the user add to it. On creation it connects the
 * shared socket, joins the site's room, loads users for @-mentions, and fetches the existing
 * messages over HTTP. Typed messages, picked files and captured photos are each put at the front
 * of the messages list, and a fresh MessageAdapter is then attached to the ListView. The list
 * starts empty with its adapter, so sending, uploading and socket pushes work before get_discussion
 * has returned, whose reply then replaces it. Sent comments are also re-sent as a new-message
 * socket event tagged with the site URL.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;
import com.percolate.mentions.Mentions;
import com.percolate.mentions.QueryListener;
import com.percolate.mentions.SuggestionsListener;
import com.belvotix.dylank.zephyrprojectmanager.adapters.RecyclerItemClickListener;
import com.belvotix.dylank.zephyrprojectmanager.adapters.UsersAdapter;
import com.belvotix.dylank.zephyrprojectmanager.dialogs.other.CameraPicker;
import com.belvotix.dylank.zephyrprojectmanager.dialogs.other.FilePicker;
import com.belvotix.dylank.zephyrprojectmanager.models.ZephyrSettings;
import com.belvotix.dylank.zephyrprojectmanager.utils.MentionsLoaderUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskDiscussion extends Fragment {

    private ListView discussion_list;
    public ArrayList<Message> messages = new ArrayList<>();
    public MessageAdapter message_adapter;
    public String task_id;
    public RequestQueue queue;
    public ProgressBar spinner;
    public RelativeLayout progress_holder;
    public Context context;
    /**
     * Same key string TaskSingle uses when it puts the task id into this fragment's arguments
     * bundle, so the two must stay identical.
     */
    public final String TASK_ID = "com.example.appdev.zephyrprojectmanager.TASK_ID";
    private EditText messageTextView;
    private ImageView sendButton;
    private RecyclerView mentionsList;
    private MentionsLoaderUtils mentionsLoaderUtils;
    private UsersAdapter usersAdapter;
    private LinearLayout newTaskMentions;
    /**
     * Text after the @ most recently reported by the mentions query listener; picking a suggestion
     * replaces "@" plus this text with "@" plus the user's name.
     */
    private String lastMentionQuery;
    private ZephyrSettings settings;
    private Socket socket;
    /**
     * Empty until the users request returns; then replaced by the fetched list with a placeholder
     * user of id "-1" at index 0, and searched by both the suggestion list and getIdByName.
     */
    private ArrayList<User> userArrayList = new ArrayList<>();
    private ImageView fileUploadBtn, cameraBtn;
    /**
     * Stay null until the matching button is pressed; onActivityResult forwards only to pickers
     * that exist.
     */
    private FilePicker filePicker = null;
    private CameraPicker cameraPicker = null;

    public TaskDiscussion() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.task_discussion, container, false);

        settings = ZephyrProjects.getSettings();
        context = getActivity();
        settings = ZephyrProjects.getSettings();

        // The socket is taken from ZephyrSocket's static holder after initialisation and stored
        // back there, so other screens share this connection.
        ZephyrSocket zephyrSocket = new ZephyrSocket();
        zephyrSocket.initializeSockets();
        socket = ZephyrSocket.getSocket();
        ZephyrSocket.setSocket(socket);

        // Error and timeout listeners are attached before connect is called, while the connect
        // listener is attached after it.
        socket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
        socket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        socket.connect();
        socket.on(Socket.EVENT_CONNECT, onConnect);

        // Joins the room for this site; the new-message handler below then keeps only comments for
        // this task.
        socket.emit("join", settings.getSiteUrl());
        socket.on("new-message", onNewMessage);

        Bundle bundle = getArguments();
        // Requires arguments carrying TASK_ID, as TaskSingle supplies; without a bundle this line
        // throws.
        task_id = bundle.getString(TASK_ID);

        queue = VolleyService.getInstance(getActivity()).getRequestQueue();

        discussion_list = (ListView) view.findViewById(R.id.discussion_list);
        discussion_list.setClickable(false);
        message_adapter = new MessageAdapter(context, messages);
        discussion_list.setAdapter(message_adapter);

        messageTextView = view.findViewById(R.id.message_textview);
        sendButton = view.findViewById(R.id.send_message);
        mentionsList = view.findViewById(R.id.mentions_list);
        mentionsLoaderUtils = new MentionsLoaderUtils(context);
        newTaskMentions = view.findViewById(R.id.newTaskMentions);
        fileUploadBtn = view.findViewById(R.id.fileUploadBtn);
        cameraBtn = view.findViewById(R.id.cameraBtn);

        ZephyrProjects.getUsers(new VolleyCallback() {
            @Override
            public void run() {
                // Runs when the users request finishes; mention suggestions are wired only after
                // this, so typing @ earlier shows nothing.
                userArrayList = (ArrayList<User>) getArgument();

                // Placeholder user with id "-1" is placed first; getDescriptionMentions skips any
                // match that resolves to this id.
                User unassigned = new User();
                unassigned.setId("-1");
                unassigned.setName(context.getString(R.string.select_assignee));

                userArrayList.add(0, unassigned);

                setupMentions();
            }
        });

        get_discussion();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outgoing text is built before the field is cleared because
                // getDescriptionMentions reads the field.
                String messageToSend = getDescriptionMentions();
                messageTextView.setText("");
                messageTextView.clearFocus();
                // Turning focusability off and then back on drops focus from the field while
                // leaving it editable for the next message.
                messageTextView.setFocusableInTouchMode(false);
                messageTextView.setFocusable(false);
                messageTextView.setFocusableInTouchMode(true);
                messageTextView.setFocusable(true);

                ZephyrProjects.sendMessage(task_id, messageToSend, settings.getUserId(), "task", new VolleyCallback() {
                    @Override
                    public void run() {
                        JSONObject resp = (JSONObject) getArgument();
                        try {
                            // A reply without a comment yields an empty object, which is still
                            // parsed and added.
                            JSONObject message = resp.has("comment") ? resp.getJSONObject("comment") : new JSONObject();
                            // The comment is embedded under subject_object in the reply, which
                            // emitMessage then adds to and broadcasts.
                            resp.put("subject_object", message);
                            Message message_obj = Message.fromJson(message);
                            messages.add(0, message_obj);
                            // A new adapter is attached rather than notifying the old one, so the
                            // list redraws from the updated messages.
                            message_adapter = new MessageAdapter(context, messages);
                            discussion_list.setAdapter(message_adapter);

                            emitMessage(resp);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        fileUploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filePicker();
            }
        });

        cameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraPicker();
            }
        });

        return view;
    }

    /**
     * Opens the file picker dialog; its callback receives the uploaded message as a JSON string,
     * which is parsed and put at the front of the list. A string that is not valid JSON is caught
     * by the outer catch and nothing is added.
     */
    public void filePicker() {
        filePicker = new FilePicker("File Picker", "Select File", "task", task_id, new VolleyCallback() {
            @Override
            public void run() {
                super.run();

                try {
                    String task_message = (String) getArgument();
                    final JSONObject resp = new JSONObject(task_message);
                    try {
                        resp.put("subject_object", resp);
                        Message message_obj = Message.fromJson(resp);
                        messages.add(0, message_obj);
                        message_adapter = new MessageAdapter(context, messages);
                        discussion_list.setAdapter(message_adapter);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        filePicker.show(getFragmentManager(), "File Picker");
        filePicker.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog_NoActionBar_MinWidth);
    }

    /**
     * Same flow as filePicker, but the dialog captures a photo instead of choosing a file.
     */
    public void cameraPicker() {
        cameraPicker = new CameraPicker("Camera", "Capture Photo", "task", task_id, new VolleyCallback() {
            @Override
            public void run() {
                super.run();

                try {
                    String task_message = (String) getArgument();
                    final JSONObject resp = new JSONObject(task_message);
                    try {
                        resp.put("subject_object", resp);
                        Message message_obj = Message.fromJson(resp);
                        messages.add(0, message_obj);
                        message_adapter = new MessageAdapter(context, messages);
                        discussion_list.setAdapter(message_adapter);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        cameraPicker.show(getFragmentManager(), "Camera Picker");
        cameraPicker.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog_NoActionBar_MinWidth);
    }

    /**
     * Fetches all messages for task_id with a GET and an empty body. Its callback replaces the
     * messages list and the adapter, which every other path then adds to.
     */
    public void get_discussion() {
        String GET_PATH_PARAMETERS = "&id=" + task_id;
        JSONObject data = new JSONObject();
        String REQUEST_URL = "/tasks/discussion" + GET_PATH_PARAMETERS;

        ZephyrProjects.requestArray(REQUEST_URL, data, new VolleyCallback() {
            @Override
            public void run() {
                super.run();

                JSONArray messages_json = getJsonArray();
                messages = Message.fromJson(messages_json);
                message_adapter = new MessageAdapter(context, messages);
                discussion_list.setAdapter(message_adapter);
            }
        }, "GET");
    }

    /**
     * Adds subject, id, user_id, type and website to the reply before emitting it; if any put
     * fails, the stack trace is printed and the object is still emitted with whatever fields were
     * set.
     */
    private void emitMessage(JSONObject resp) {
        try {
            resp.put("subject", "task");
            resp.put("id", task_id);
            resp.put("user_id", settings.getUserId());
            resp.put("type", "message");
            resp.put("website", settings.getSiteUrl());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The site URL is sent as the first event argument and the payload as the second.
        socket.emit("new-message", settings.getSiteUrl(), resp);
    }

    /**
     * The shared socket outlives this view: its listeners go with the view, and onCreateView adds
     * them again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        socket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
        socket.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        socket.off(Socket.EVENT_CONNECT, onConnect);
        socket.off("new-message", onNewMessage);
    }

    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
        }
    };

    /**
     * Socket events arrive off the main thread, so the work is posted to the UI thread before the
     * list and adapter are touched.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];

                    // Events without a comment are ignored.
                    if (!data.has("comment")) {
                        return;
                    }

                    Message message_obj = null;
                    try {
                        message_obj = Message.fromJson(data.getJSONObject("comment"));

                        // Only comments whose subject is "task" and whose subject id equals this
                        // task_id are added; the existing adapter is notified rather than
                        // replaced.
                        if (message_obj.getSubjectId().equals(task_id) && message_obj.getSubject().equals("task")) {
                            messages.add(0, message_obj);
                            message_adapter.notifyDataSetChanged();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * The posted runnable is empty, so connection errors and timeouts have no visible effect.
     */
    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                }
            });
        }
    };

    public void setupMentions() {
        mentionsList.setLayoutManager(new LinearLayoutManager(context));
        usersAdapter = new UsersAdapter(context);
        mentionsList.setAdapter(usersAdapter);

        // On a pick, the suggestion list is emptied and the "@"+lastMentionQuery that ends at the
        // cursor becomes "@"+name, with the cursor moved to the end. Example: text "hi @jo", query
        // "jo", user "John" gives "hi @John".
        mentionsList.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                User user = usersAdapter.getItem(position);

                usersAdapter.clear();
                usersAdapter.setCurrentQuery("");
                usersAdapter.notifyDataSetChanged();

                if (user != null) {
                    String text = messageTextView.getText().toString();
                    int at = text.lastIndexOf("@" + lastMentionQuery, messageTextView.getSelectionStart());
                    if (at >= 0) text = text.substring(0, at) + "@" + user.getName() + text.substring(at + lastMentionQuery.length() + 1);
                    messageTextView.setText(text);
                    messageTextView.setSelection(text.length());
                }
            }
        }));

        // Watches the message field for @-queries of up to 15 characters and highlights mentions
        // in the accent colour.
        new Mentions.Builder(context, messageTextView)
                .highlightColor(R.color.colorAccent)
                .maxCharacters(15)
                .queryListener(new QueryListener() {
                    @Override
                    public void onQueryReceived(final String query) {
                        // The list is shown first, then filled when the search finds users, or
                        // hidden when the result is null or empty.
                        lastMentionQuery = query;
                        List<User> users = mentionsLoaderUtils.searchUsers(query, userArrayList);
                        showMentionsList(true);

                        if (users != null && !users.isEmpty()) {
                            usersAdapter.clear();
                            usersAdapter.setCurrentQuery(query);
                            usersAdapter.addAll(users);
                            showMentionsList(true);
                        } else showMentionsList(false);
                    }
                })
                .suggestionsListener(new SuggestionsListener() {
                    // Suggestion visibility is left to the query listener, so this callback does
                    // nothing.
                    @Override
                    public void displaySuggestions(boolean display) {}
                })
                .build();
    }

    public String getDescriptionMentions() {
        String description = messageTextView.getText().toString();

        Pattern MY_PATTERN = Pattern.compile("@\\w+");
        Matcher mat = MY_PATTERN.matcher(description);
        StringBuffer mentioned = new StringBuffer();

        while (mat.find()) {
            mat.group();

            String name = mat.group().replace("@", "");
            String id = getIdByName(name);
            String markdown = "[" + name + "](user:" + id + ")";

            if (id.isEmpty() || id.equals("-1")) continue;
            mat.appendReplacement(mentioned, Matcher.quoteReplacement("@" + markdown));
        }
        mat.appendTail(mentioned);

        return mentioned.toString();
    }

    /**
     * Matching is a case-insensitive substring test, and the first user in list order wins. For
     * example, "jo" matches "John" before a later "Joanna". The placeholder at index 0 is checked
     * first, and an empty string is returned when nothing matches.
     */
    public String getIdByName(String name) {
        name = name.toLowerCase();
        for (User user : userArrayList) {
            String user_name = user.getName().toLowerCase();
            if (user_name.contains(name)) {
                return user.getId();
            }
        }

        return "";
    }

    /**
     * Shows or hides the mentions container and the list together.
     */
    private void showMentionsList(boolean display) {
        if (display) {
            newTaskMentions.setVisibility(View.VISIBLE);
            mentionsList.setVisibility(View.VISIBLE);
        } else {
            newTaskMentions.setVisibility(View.GONE);
            mentionsList.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Both pickers get the request code as it came, and each handles only its own.
        if (filePicker != null) {
            filePicker.onActivityResult(requestCode, resultCode, intent);
        }

        if (cameraPicker != null) {
            cameraPicker.onActivityResult(requestCode, resultCode, intent);
        }
    }
}

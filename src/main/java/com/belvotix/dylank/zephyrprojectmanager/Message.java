/*
 * Holds one chat message read from JSON and exposes it through getters only, so parsing is the
 * only way to set its fields. fromJson(JSONObject) reads a single message, returning null on a
 * missing required key. fromJson(JSONArray) collects the messages that parse, skipping entries
 * that are not objects or that fail.
 */
package com.belvotix.dylank.zephyrprojectmanager;

import com.belvotix.dylank.zephyrprojectmanager.utils.Helpers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {
    private String id;
    private String parent_id;
    private String user_id;
    private String subject;
    private String subject_id;
    private String message;
    private String type;
    private String username;
    private String date_created;

    public JSONArray getAttachments() {
        return attachments;
    }

    /**
     * Attachment URLs; an empty array when the JSON has none, so callers can loop over it without
     * a null check.
     */
    private JSONArray attachments;

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parent_id;
    }

    public String getUserId() {
        return user_id;
    }

    public String getSubject() {
        return subject;
    }

    public String getSubjectId() {
        return subject_id;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public String getDateCreated() {
        return date_created;
    }

    /**
     * id, parent_id, user_id, subject, subject_id, message, type and date_created are required,
     * and any one missing returns null; username and attachments are optional.
     */
    public static Message fromJson(JSONObject json) {
        Message m = new Message();

        try {
            m.id = json.getString("id");
            m.parent_id = json.getString("parent_id");
            m.user_id = json.getString("user_id");
            m.subject = json.getString("subject");
            m.subject_id = json.getString("subject_id");
            m.message = json.getString("message");
            m.type = json.getString("type");
            m.username = json.has("username") ? json.getString("username") : "";
            m.attachments = json.has("attachments") ? json.getJSONArray("attachments") : new JSONArray();
            m.date_created = json.getString("date_created");

            // When Helpers.isValidURL accepts the whole message text, it is moved to the end of
            // the attachments and the text is cleared. A message that is just a file link
            // therefore shows as an attachment with empty text.
            if (Helpers.isValidURL(m.message)) {
                Helpers.log("zpm/file/upload/newmessage", m.message);
                m.attachments.put(m.message);
                m.message = "";
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return m;
    }


    /**
     * The result keeps the input order but can be shorter than the input.
     */
    public static ArrayList<Message> fromJson(JSONArray jsonObjects) {
        ArrayList<Message> messages = new ArrayList<Message>(jsonObjects.length());
        for (int i = 0; i < jsonObjects.length(); i++) {
            JSONObject messageJson = null;
            try {
                messageJson = jsonObjects.getJSONObject(i);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            Message message = Message.fromJson(messageJson);
            if (message != null) {
                messages.add(message);
            }
        }
        return messages;
    }
}

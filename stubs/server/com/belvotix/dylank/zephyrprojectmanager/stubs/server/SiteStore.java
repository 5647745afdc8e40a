/*
 * Keeps the whole site as in-memory objects. Users live in a list, and every other kind of row is
 * a JsonObject in a per-table LinkedHashMap keyed by its string id, with ids counted from 1 for
 * each table. call dispatches a route name to its code and throws Failure for a refused request,
 * with a WordPress-style error body. Most replies are deep copies, so callers cannot change stored
 * rows through them. Nothing is written to a database or to disk, unlike a WordPress site, so all
 * data is lost when the instance goes away.
 */
package com.belvotix.dylank.zephyrprojectmanager.stubs.server;

/*
 * Stand-in for the WordPress site's data and for the project-manager plugin's REST routes that work
 * on it: users (with their application passwords, profile, notification preferences, permissions
 * and dashboard), projects, tasks and subtasks, categories, custom fields, discussion messages,
 * timers, milestones, templates, task statuses and uploaded files, all kept in memory. SiteStub
 * serves it over HTTP; tests may also call it directly.
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SiteStore {
    public static final String VERSION = "3.3.0";
    public static final String NO_DATE = "0000-00-00 00:00:00";
    /** The pages a user may be given in /permissions; the app hides the others. */
    public static final List<String> ALL_PAGES = Arrays.asList("tasks", "projects", "categories", "users", "settings", "custom_fields", "dashboard", "milestones", "files");
    private static final String[] PERMISSIONS = {"create_tasks", "edit_tasks", "edit_assigned_tasks", "create_projects", "view_members", "add_custom_fields"};
    private static final DateTimeFormatter STORED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** A WordPress user. Tests may change the public fields (e.g. take away a permission or a page). */
    public static class User {
        public final String id;
        public final String login;
        public String password;
        public String name;
        public String email;
        public String description = "";
        public String avatar = "";
        public boolean notifyActivity = true, notifyTasks = true, notifyUpdates = true;
        public final Map<String, Boolean> permissions = new LinkedHashMap<>();
        public final List<String> pages = new ArrayList<>(ALL_PAGES);
        /** Application password -> application name. */
        public final Map<String, String> appPasswords = new LinkedHashMap<>();
        /** Project ids on this user's dashboard. */
        public final List<String> dashboard = new ArrayList<>();
        /** Devices signed in with the old login: device id -> device name. */
        public final Map<String, String> devices = new LinkedHashMap<>();
        public String oneSignalUserId = "";

        User(String id, String login, String password, String name) {
            this.id = id;
            this.login = login;
            this.password = password;
            this.name = name;
            // Every user gets an address made from the login, whereas WordPress keeps whatever
            // address the account was created with rather than deriving one.
            this.email = login + "@example.com";
            for (String permission : PERMISSIONS) {
                permissions.put(permission, true);
            }
        }

        public boolean can(String permission) {
            return permissions.getOrDefault(permission, true);
        }

        /** WordPress ignores the spaces it shows in application passwords. */
        public boolean checkAppPassword(String given) {
            return given != null && appPasswords.containsKey(given.replace(" ", ""));
        }
    }

    /** A refused request: HTTP status plus the WordPress error code and message. */
    public static class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int status;
        public final String code;

        public Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("code", code);
            json.addProperty("message", getMessage());
            JsonObject data = new JsonObject();
            data.addProperty("status", status);
            json.add("data", data);
            return json;
        }
    }

    /** An uploaded file. */
    public static class StoredFile {
        public final String contentType;
        public final byte[] data;

        StoredFile(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    private final List<User> users = new ArrayList<>();
    private final Map<String, Map<String, JsonObject>> tables = new HashMap<>();
    private final Map<String, Integer> nextIds = new HashMap<>();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    /** Users signed in with the old login, the latest last: its requests carry no credentials. */
    private final List<String> oldLogins = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    /** The plugin's paid add-on: not installed here. Only a test may set it, from its own code. */
    public volatile boolean pro = false;
    volatile boolean pluginActive = true;
    volatile String siteUrl = "";

    // ---- users ----

    /** Adds a user from "login:password[:display name]". */
    public synchronized User addUser(String spec) {
        String[] parts = spec.split(":", 3);
        if (parts.length < 2 || parts[0].isEmpty()) {
            throw new IllegalArgumentException("A user is login:password[:display name], got " + spec);
        }
        User user = new User(String.valueOf(users.size() + 1), parts[0], parts[1], parts.length > 2 ? parts[2] : parts[0]);
        users.add(user);
        return user;
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users);
    }

    /** A user by login or email, or null. */
    public synchronized User user(String loginOrEmail) {
        for (User user : users) {
            if (user.login.equals(loginOrEmail) || user.email.equalsIgnoreCase(String.valueOf(loginOrEmail))) {
                return user;
            }
        }
        return null;
    }

    public synchronized User userById(String id) {
        for (User user : users) {
            if (user.id.equals(id)) {
                return user;
            }
        }
        return null;
    }

    /** Issues a new application password (24 letters and digits) for the user. */
    public synchronized String issueAppPassword(User user, String appName) {
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            password.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        // The password is kept as plain text and checked by exact lookup, whereas WordPress stores
        // only a hash of each application password and shows the plain one just once, when it is
        // created.
        user.appPasswords.put(password.toString(), appName == null ? "" : appName);
        return password.toString();
    }

    /** The user that a request without credentials acts for: one signed in with the old login. */
    public synchronized User oldLoginUser(String userId) {
        if (oldLogins.isEmpty()) {
            return null;
        }
        return userById(oldLogins.contains(userId) ? userId : oldLogins.get(oldLogins.size() - 1));
    }

    // ---- stored data, for tests ----

    /** Copies of the stored rows of a table: tasks, projects, categories, custom_fields, messages, timers, milestones, templates, statuses. */
    public synchronized List<JsonObject> all(String table) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : table(table).values()) {
            rows.add(row.deepCopy());
        }
        return rows;
    }

    /** A copy of one stored row, or null. */
    public synchronized JsonObject get(String table, String id) {
        JsonObject row = table(table).get(id);
        return row == null ? null : row.deepCopy();
    }

    public synchronized StoredFile file(String path) {
        return files.get(path);
    }

    /** Runs a route as the user with this login, as the HTTP server does; e.g. callAs("alice", "projects/create", Map.of("name", "P")). */
    public JsonElement callAs(String login, String route, Map<String, String> params) {
        User user = user(login);
        if (user == null) {
            throw new IllegalArgumentException("No user " + login);
        }
        return call(route, user, params);
    }

    /** Seeds a task status (the app has no route to create one). */
    public synchronized JsonObject addStatus(String name) {
        JsonObject status = new JsonObject();
        status.addProperty("id", nextId("statuses"));
        status.addProperty("name", name);
        status.addProperty("slug", name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", ""));
        table("statuses").put(status.get("id").getAsString(), status);
        return status.deepCopy();
    }

    /** Seeds a template made of existing custom fields (the app has no route to create one). */
    public synchronized JsonObject addTemplate(String name, String... customFieldIds) {
        JsonObject template = new JsonObject();
        template.addProperty("id", nextId("templates"));
        template.addProperty("name", name);
        template.add("field_ids", strings(customFieldIds));
        table("templates").put(template.get("id").getAsString(), template);
        return templateJson(template);
    }

    /** Seeds a milestone of a project with tasks and projects (the app has no route to create one). */
    public synchronized JsonObject addMilestone(String name, String description, String projectId, List<String> taskIds, List<String> projectIds) {
        JsonObject milestone = new JsonObject();
        milestone.addProperty("id", nextId("milestones"));
        milestone.addProperty("user_id", users.isEmpty() ? "1" : users.get(0).id);
        milestone.addProperty("project_id", projectId == null ? "-1" : projectId);
        milestone.addProperty("name", name);
        milestone.addProperty("description", description == null ? "" : description);
        milestone.addProperty("completed", "0");
        milestone.addProperty("date_created", now());
        milestone.add("task_ids", strings(taskIds.toArray(new String[0])));
        milestone.add("project_ids", strings(projectIds.toArray(new String[0])));
        table("milestones").put(milestone.get("id").getAsString(), milestone);
        return milestoneJson(milestone);
    }

    // ---- routes ----

    /**
     * Runs a REST route (without the "zephyr_project_manager/v1/" prefix) for the acting user
     * (null for the routes that need none). Throws Failure for a refused request.
     */
    public synchronized JsonElement call(String route, User actor, Map<String, String> p) {
        if (!pluginActive) {
            throw new Failure(404, "rest_no_route", "No route was found matching the URL and request method.");
        }
        switch (route) {
            case "general/status": {
                JsonObject status = new JsonObject();
                status.addProperty("installed", true);
                status.addProperty("is_pro", pro);
                status.addProperty("version", VERSION);
                status.addProperty("site_url", siteUrl);
                return status;
            }
            case "authenticate":
                return authenticate(p);
        }
        if (actor == null) {
            throw new Failure(401, "rest_not_logged_in", "You are not currently logged in.");
        }
        switch (route) {
            case "authenticate_app": return profile(actor);
            case "general/is_valid_version": {
                JsonObject valid = new JsonObject();
                valid.addProperty("valid", true);
                valid.addProperty("version", VERSION);
                return valid;
            }
            case "general/save_settings": return saveSettings(actor, p);
            case "permissions": return permissions(target(actor, p));
            case "settings": {
                User user = target(actor, p);
                JsonObject settings = permissions(user);
                settings.addProperty("user_id", user.id);
                for (Map.Entry<String, JsonElement> entry : userData(user).entrySet()) {
                    settings.add(entry.getKey(), entry.getValue());
                }
                return settings;
            }
            case "statistics": return statistics(p);
            case "users": {
                JsonArray list = new JsonArray();
                for (User user : users) {
                    JsonObject json = new JsonObject();
                    json.addProperty("id", user.id);
                    json.addProperty("name", user.name);
                    json.addProperty("email", user.email);
                    json.addProperty("avatar", user.avatar);
                    list.add(json);
                }
                return list;
            }

            case "projects": {
                JsonArray list = new JsonArray();
                List<JsonObject> projects = new ArrayList<>(table("projects").values());
                // Newest first
                for (int i = projects.size() - 1; i >= 0; i--) {
                    list.add(projectJson(projects.get(i)));
                }
                return list;
            }
            case "projects/create": {
                require(actor, "create_projects");
                JsonObject project = new JsonObject();
                project.addProperty("id", nextId("projects"));
                project.addProperty("user_id", actor.id);
                project.addProperty("name", p.getOrDefault("name", ""));
                project.addProperty("description", p.getOrDefault("description", ""));
                project.addProperty("type", p.getOrDefault("type", "list"));
                project.addProperty("completed", "0");
                project.addProperty("categories", jsonArrayText(p.get("categories")));
                project.addProperty("status", "");
                project.addProperty("date_created", now());
                project.addProperty("date_start", date(p.get("start")));
                project.addProperty("date_due", date(p.get("end")));
                project.addProperty("date_completed", NO_DATE);
                table("projects").put(project.get("id").getAsString(), project);
                return projectJson(project);
            }
            case "projects/update": {
                JsonObject project = find("projects", p.get("id"));
                set(project, "name", p.get("name"));
                set(project, "description", p.get("description"));
                if (p.containsKey("start")) project.addProperty("date_start", date(p.get("start")));
                if (p.containsKey("end")) project.addProperty("date_due", date(p.get("end")));
                if (p.containsKey("categories")) project.addProperty("categories", jsonArrayText(p.get("categories")));
                return projectJson(project);
            }
            case "projects/update_status": {
                JsonObject project = find("projects", p.get("id"));
                JsonObject status = new JsonObject();
                status.addProperty("status", p.getOrDefault("status", ""));
                status.addProperty("color", p.getOrDefault("color", ""));
                project.addProperty("status", status.toString());
                return projectJson(project);
            }
            case "projects/delete": {
                String id = find("projects", p.get("id")).get("id").getAsString();
                for (JsonObject task : new ArrayList<>(table("tasks").values())) {
                    if (id.equals(str(task, "project")) && table("tasks").containsKey(str(task, "id"))) {
                        deleteTask(str(task, "id"));
                    }
                }
                deleteMessages("project", id);
                for (User user : users) {
                    user.dashboard.remove(id);
                }
                table("projects").remove(id);
                return deleted(id);
            }
            case "projects/copy": {
                JsonObject original = find("projects", p.get("id"));
                JsonObject copy = original.deepCopy();
                copy.addProperty("id", nextId("projects"));
                copy.addProperty("user_id", actor.id);
                copy.addProperty("date_created", now());
                table("projects").put(str(copy, "id"), copy);
                Map<String, String> newIds = new HashMap<>();
                for (JsonObject task : new ArrayList<>(table("tasks").values())) {
                    if (str(original, "id").equals(str(task, "project"))) {
                        JsonObject taskCopy = task.deepCopy();
                        taskCopy.addProperty("id", nextId("tasks"));
                        taskCopy.addProperty("project", str(copy, "id"));
                        taskCopy.addProperty("date_created", now());
                        newIds.put(str(task, "id"), str(taskCopy, "id"));
                        table("tasks").put(str(taskCopy, "id"), taskCopy);
                    }
                }
                for (String newId : newIds.values()) {
                    JsonObject task = table("tasks").get(newId);
                    if (newIds.containsKey(str(task, "parent_id"))) {
                        task.addProperty("parent_id", newIds.get(str(task, "parent_id")));
                    }
                }
                return projectJson(copy);
            }
            case "projects/dashboard": {
                JsonArray list = new JsonArray();
                for (String id : actor.dashboard) {
                    if (table("projects").containsKey(id)) {
                        list.add(projectJson(table("projects").get(id)));
                    }
                }
                return list;
            }
            case "projects/add_to_dashboard": {
                String id = str(find("projects", p.get("id")), "id");
                if (!actor.dashboard.contains(id)) {
                    actor.dashboard.add(id);
                }
                return dashboard(actor, id);
            }
            case "projects/remove_from_dashboard": {
                String id = p.getOrDefault("id", "");
                actor.dashboard.remove(id);
                return dashboard(actor, id);
            }
            case "projects/tasks": {
                String id = str(find("projects", p.get("id")), "id");
                JsonArray list = new JsonArray();
                for (JsonObject task : table("tasks").values()) {
                    if (id.equals(str(task, "project")) && "-1".equals(str(task, "parent_id"))) {
                        list.add(task.deepCopy());
                    }
                }
                return list;
            }
            case "projects/discussion":
                return discussion("project", str(find("projects", p.get("id")), "id"));
            case "projects/message": {
                String id = p.containsKey("project_id") ? p.get("project_id") : p.get("project");
                return comment(addMessage(actor, "project", str(find("projects", id), "id"), p.getOrDefault("message", ""), "message"));
            }

            case "tasks": {
                String userId = p.getOrDefault("user_id", "");
                JsonArray list = new JsonArray();
                for (JsonObject task : userTasks(userId)) {
                    list.add(task.deepCopy());
                }
                return list;
            }
            case "tasks/create":
                require(actor, "create_tasks");
                return createTask(actor, p, "-1", p.get("project"));
            case "tasks/update": {
                JsonObject task = find("tasks", p.get("id"));
                if (!actor.can("edit_tasks") && !(actor.can("edit_assigned_tasks") && ids(str(task, "assignee")).contains(actor.id))) {
                    throw new Failure(403, "rest_forbidden", "You are not allowed to edit this task.");
                }
                set(task, "name", p.get("name"));
                set(task, "description", p.get("description"));
                set(task, "project", p.get("project"));
                set(task, "status", p.get("status"));
                if (p.containsKey("start")) task.addProperty("date_start", date(p.get("start")));
                if (p.containsKey("end")) task.addProperty("date_due", date(p.get("end")));
                if (p.containsKey("assignee")) task.addProperty("assignee", String.join(",", ids(p.get("assignee"))));
                if (p.containsKey("custom_fields")) task.addProperty("custom_fields", jsonArrayText(p.get("custom_fields")));
                return task.deepCopy();
            }
            case "tasks/complete": {
                JsonObject task = find("tasks", p.get("id"));
                boolean complete = isTrue(p.get("complete"));
                task.addProperty("completed", complete ? "1" : "0");
                task.addProperty("date_completed", complete ? now() : NO_DATE);
                return task.deepCopy();
            }
            case "tasks/delete":
                return deleted(deleteTask(str(find("tasks", p.get("id")), "id")));
            case "tasks/copy": {
                JsonObject copy = find("tasks", p.get("id")).deepCopy();
                copy.addProperty("id", nextId("tasks"));
                copy.addProperty("user_id", actor.id);
                copy.addProperty("date_created", now());
                table("tasks").put(str(copy, "id"), copy);
                return copy.deepCopy();
            }
            case "tasks/convert": {
                // The task becomes a project; its subtasks become the project's tasks.
                JsonObject task = find("tasks", p.get("id"));
                JsonObject project = new JsonObject();
                project.addProperty("id", nextId("projects"));
                project.addProperty("user_id", actor.id);
                project.addProperty("name", str(task, "name"));
                project.addProperty("description", str(task, "description"));
                project.addProperty("type", "list");
                project.addProperty("completed", str(task, "completed"));
                project.addProperty("categories", str(task, "categories"));
                project.addProperty("status", "");
                project.addProperty("date_created", now());
                project.addProperty("date_start", str(task, "date_start"));
                project.addProperty("date_due", str(task, "date_due"));
                project.addProperty("date_completed", str(task, "date_completed"));
                table("projects").put(str(project, "id"), project);
                for (JsonObject subtask : table("tasks").values()) {
                    if (str(task, "id").equals(str(subtask, "parent_id"))) {
                        subtask.addProperty("parent_id", "-1");
                        subtask.addProperty("project", str(project, "id"));
                    }
                }
                deleteTask(str(task, "id"));
                return projectJson(project);
            }
            case "tasks/subtasks": {
                String id = str(find("tasks", p.get("id")), "id");
                JsonArray list = new JsonArray();
                for (JsonObject task : table("tasks").values()) {
                    if (id.equals(str(task, "parent_id"))) {
                        list.add(task.deepCopy());
                    }
                }
                return list;
            }
            case "tasks/subtasks/create": {
                JsonObject parent = find("tasks", p.get("task"));
                return createTask(actor, p, str(parent, "id"), str(parent, "project"));
            }
            case "tasks/discussion":
                return discussion("task", str(find("tasks", p.get("id")), "id"));
            case "tasks/message": {
                String subject = p.getOrDefault("subject", "task").equals("project") ? "project" : "task";
                String id = str(find(subject + "s", p.get("task_id")), "id");
                return comment(addMessage(actor, subject, id, p.getOrDefault("message", ""), "message"));
            }

            case "categories": return list("categories");
            case "categories/create": {
                JsonObject category = new JsonObject();
                category.addProperty("id", nextId("categories"));
                category.addProperty("name", p.getOrDefault("name", ""));
                category.addProperty("description", p.getOrDefault("description", ""));
                category.addProperty("color", p.getOrDefault("color", ""));
                table("categories").put(str(category, "id"), category);
                return category.deepCopy();
            }
            case "categories/update": {
                JsonObject category = find("categories", p.get("id"));
                set(category, "name", p.get("name"));
                set(category, "description", p.get("description"));
                set(category, "color", p.get("color"));
                return category.deepCopy();
            }
            case "categories/delete":
                return deleted(str(remove("categories", p.get("id")), "id"));

            case "custom_fields": return list("custom_fields");
            case "custom_fields/create": {
                require(actor, "add_custom_fields");
                JsonObject field = new JsonObject();
                field.addProperty("id", nextId("custom_fields"));
                field.addProperty("name", p.getOrDefault("name", ""));
                field.addProperty("type", p.getOrDefault("type", "text_field"));
                field.addProperty("default_value", p.getOrDefault("default_value", ""));
                field.addProperty("field_values", p.getOrDefault("field_values", ""));
                field.addProperty("required", isTrue(p.get("required")) ? "1" : "0");
                field.addProperty("value", "");
                table("custom_fields").put(str(field, "id"), field);
                return field.deepCopy();
            }
            case "custom_fields/update": {
                JsonObject field = find("custom_fields", p.get("id"));
                set(field, "name", p.get("name"));
                set(field, "type", p.get("type"));
                set(field, "default_value", p.get("default_value"));
                set(field, "field_values", p.get("field_values"));
                if (p.containsKey("required")) field.addProperty("required", isTrue(p.get("required")) ? "1" : "0");
                return field.deepCopy();
            }
            case "custom_fields/delete":
                return deleted(str(remove("custom_fields", p.get("id")), "id"));

            case "milestones": {
                JsonArray list = new JsonArray();
                for (JsonObject milestone : table("milestones").values()) {
                    list.add(milestoneJson(milestone));
                }
                return list;
            }
            case "templates": {
                JsonArray list = new JsonArray();
                for (JsonObject template : table("templates").values()) {
                    list.add(templateJson(template));
                }
                return list;
            }
            case "statuses": return list("statuses");

            case "timers": {
                String type = p.getOrDefault("type", "");
                String typeId = p.getOrDefault("type_id", "");
                List<JsonObject> timers = new ArrayList<>(table("timers").values());
                JsonArray list = new JsonArray();
                // Newest first
                for (int i = timers.size() - 1; i >= 0; i--) {
                    JsonObject timer = timers.get(i);
                    if (type.equals(str(timer, "type")) && typeId.equals(str(timer, "typeID"))) {
                        list.add(timer.deepCopy());
                    }
                }
                return list;
            }
            case "timers/create": {
                String type = p.getOrDefault("type", "task");
                String typeId = str(find(type.equals("project") ? "projects" : "tasks", p.get("type_id")), "id");
                int seconds;
                try {
                    seconds = number(p.get("hours")) * 3600 + number(p.get("minutes")) * 60;
                } catch (NumberFormatException e) {
                    throw new Failure(400, "rest_invalid_param", "Hours and minutes must be whole numbers.");
                }
                JsonObject timer = new JsonObject();
                timer.addProperty("ID", Integer.parseInt(nextId("timers")));
                timer.addProperty("typeID", Integer.parseInt(typeId));
                timer.addProperty("userID", Integer.parseInt(actor.id));
                timer.addProperty("type", type);
                String date = p.getOrDefault("date", "");
                timer.addProperty("dateCreated", date.trim().isEmpty() ? now() : date(date));
                timer.addProperty("totalTime", seconds);
                timer.addProperty("description", p.getOrDefault("description", ""));
                timer.addProperty("saved", "1");
                timer.addProperty("paused", "0");
                timer.addProperty("isApproved", "0");
                timer.addProperty("isLocked", "0");
                table("timers").put(str(timer, "ID"), timer);
                return timer.deepCopy();
            }
        }
        throw new Failure(404, "rest_no_route", "No route was found matching the URL and request method.");
    }

    /** Stores an uploaded file under /wp-content/uploads/ and posts it to the task's or project's discussion. */
    public synchronized JsonObject upload(User actor, String subject, String subjectId, String fileName, String contentType, byte[] data) {
        if (!"task".equals(subject) && !"project".equals(subject)) {
            throw new Failure(400, "rest_invalid_param", "The subject must be task or project.");
        }
        String id = str(find(subject + "s", subjectId), "id");
        if (data == null) {
            throw new Failure(400, "rest_missing_callback_param", "Missing parameter: file.");
        }
        String name = fileName == null || fileName.replaceAll("[^A-Za-z0-9._-]", "").isEmpty() ? "file" : fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        String path = "/wp-content/uploads/zephyr/" + (files.size() + 1) + "/" + name;
        files.put(path, new StoredFile(contentType == null || contentType.isEmpty() ? "application/octet-stream" : contentType, data));
        JsonObject message = addMessage(actor, subject, id, siteUrl + path, "attachment");
        // The message itself, and under "comment" like a sent message
        JsonObject reply = message.deepCopy();
        reply.add("comment", message);
        return reply;
    }

    // ---- route helpers ----

    private JsonObject authenticate(Map<String, String> p) {
        User user = user(p.getOrDefault("username", ""));
        if (user == null || p.getOrDefault("username", "").isEmpty()) {
            return loginError("invalid_username", "Unknown username. Check again or try your email address.");
        }
        // The login password is compared as plain text, whereas WordPress keeps only a hash of it
        // and checks the given password against that hash.
        if (!user.password.equals(p.getOrDefault("password", ""))) {
            return loginError("invalid_password", "The password you entered for the username " + user.login + " is incorrect.");
        }
        String deviceId = p.getOrDefault("device_id", "");
        String deviceName = p.getOrDefault("device_name", "");
        user.devices.put(deviceId, deviceName);
        if (p.containsKey("one_signal_user_id")) {
            user.oneSignalUserId = p.get("one_signal_user_id");
        }
        oldLogins.remove(user.id);
        oldLogins.add(user.id);
        JsonObject profile = profile(user);
        // A password for this device
        profile.addProperty("login_password", issueAppPassword(user, deviceName.isEmpty() ? deviceId : deviceName));
        return profile;
    }

    private JsonObject loginError(String error, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("status", false);
        json.addProperty("error", error);
        json.addProperty("message", message);
        return json;
    }

    private JsonObject profile(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("status", true);
        json.addProperty("user_id", user.id);
        json.addProperty("user_name", user.name);
        json.addProperty("login_name", user.login);
        json.addProperty("user_email", user.email);
        json.add("user_data", userData(user));
        json.addProperty("is_admin", true);
        json.addProperty("is_pro", pro);
        json.addProperty("site_url", siteUrl);
        return json;
    }

    private JsonObject userData(User user) {
        JsonObject data = new JsonObject();
        data.addProperty("id", user.id);
        data.addProperty("name", user.name);
        data.addProperty("email", user.email);
        data.addProperty("description", user.description);
        data.addProperty("avatar", user.avatar);
        JsonObject preferences = new JsonObject();
        preferences.addProperty("notify_activity", user.notifyActivity ? 1 : 0);
        preferences.addProperty("notify_tasks", user.notifyTasks ? 1 : 0);
        preferences.addProperty("notify_updates", user.notifyUpdates ? 1 : 0);
        data.add("preferences", preferences);
        return data;
    }

    private JsonObject saveSettings(User user, Map<String, String> p) {
        if (p.containsKey("name")) user.name = p.get("name");
        if (p.containsKey("email")) user.email = p.get("email");
        if (p.containsKey("description")) user.description = p.get("description");
        if (p.containsKey("avatar")) user.avatar = p.get("avatar");
        if (p.containsKey("notify_all")) user.notifyActivity = isTrue(p.get("notify_all"));
        if (p.containsKey("notify_tasks")) user.notifyTasks = isTrue(p.get("notify_tasks"));
        if (p.containsKey("notify_weekly")) user.notifyUpdates = isTrue(p.get("notify_weekly"));
        JsonObject json = new JsonObject();
        json.addProperty("user_id", user.id);
        json.add("user_data", userData(user));
        return json;
    }

    private JsonObject permissions(User user) {
        JsonObject json = new JsonObject();
        for (String permission : PERMISSIONS) {
            json.addProperty(permission, user.can(permission));
        }
        json.add("pages", strings(user.pages.toArray(new String[0])));
        return json;
    }

    /** The user named by user_id, else the acting user. */
    private User target(User actor, Map<String, String> p) {
        User user = userById(p.getOrDefault("user_id", ""));
        return user == null ? actor : user;
    }

    private void require(User actor, String permission) {
        if (!actor.can(permission)) {
            throw new Failure(403, "rest_forbidden", "Sorry, you are not allowed to do that.");
        }
    }

    /** Top-level tasks that the user created or is assigned to (all top-level tasks without a user). */
    private List<JsonObject> userTasks(String userId) {
        List<JsonObject> tasks = new ArrayList<>();
        for (JsonObject task : table("tasks").values()) {
            if ("-1".equals(str(task, "parent_id"))
                    && (userId.isEmpty() || userId.equals(str(task, "user_id")) || ids(str(task, "assignee")).contains(userId))) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    private JsonObject statistics(Map<String, String> p) {
        int projects = 0, completedProjects = 0, tasks = 0, completedTasks = 0;
        for (JsonObject project : table("projects").values()) {
            projects++;
            if ("1".equals(str(project, "completed"))) completedProjects++;
        }
        JsonArray overdue = new JsonArray();
        LocalDateTime now = LocalDateTime.now();
        for (JsonObject task : userTasks(p.getOrDefault("user_id", ""))) {
            tasks++;
            if ("1".equals(str(task, "completed"))) {
                completedTasks++;
            } else {
                try {
                    if (LocalDateTime.parse(str(task, "date_due"), STORED).isBefore(now)) {
                        overdue.add(task.deepCopy());
                    }
                } catch (RuntimeException e) {
                    // no due date
                }
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("total_projects", String.valueOf(projects));
        json.addProperty("completed_projects", String.valueOf(completedProjects));
        json.addProperty("percent_completed_projects", String.valueOf(projects == 0 ? 0 : completedProjects * 100 / projects));
        json.addProperty("total_tasks", String.valueOf(tasks));
        json.addProperty("completed_tasks", String.valueOf(completedTasks));
        json.addProperty("percent_completed_tasks", String.valueOf(tasks == 0 ? 0 : completedTasks * 100 / tasks));
        json.add("overdue_tasks", overdue);
        return json;
    }

    private JsonObject createTask(User actor, Map<String, String> p, String parentId, String projectId) {
        JsonObject task = new JsonObject();
        task.addProperty("id", nextId("tasks"));
        task.addProperty("parent_id", parentId);
        task.addProperty("user_id", actor.id);
        task.addProperty("project", projectId == null || projectId.isEmpty() ? "-1" : projectId);
        task.addProperty("assignee", String.join(",", ids(p.get("assignee"))));
        task.addProperty("name", p.getOrDefault("name", ""));
        task.addProperty("description", p.getOrDefault("description", ""));
        task.addProperty("completed", "0");
        task.addProperty("categories", jsonArrayText(p.get("categories")));
        task.addProperty("date_created", now());
        task.addProperty("date_start", date(p.get("start")));
        task.addProperty("date_due", date(p.get("end")));
        task.addProperty("date_completed", NO_DATE);
        task.addProperty("custom_fields", jsonArrayText(p.get("custom_fields")));
        task.addProperty("status", p.getOrDefault("status", ""));
        table("tasks").put(str(task, "id"), task);
        return task.deepCopy();
    }

    /** Deletes a task with its subtasks, messages and timers; gives its id. */
    private String deleteTask(String id) {
        for (JsonObject task : new ArrayList<>(table("tasks").values())) {
            if (id.equals(str(task, "parent_id")) && table("tasks").containsKey(str(task, "id"))) {
                deleteTask(str(task, "id"));
            }
        }
        deleteMessages("task", id);
        table("timers").values().removeIf(timer -> "task".equals(str(timer, "type")) && id.equals(str(timer, "typeID")));
        table("tasks").remove(id);
        return id;
    }

    private void deleteMessages(String subject, String id) {
        table("messages").values().removeIf(message -> subject.equals(str(message, "subject")) && id.equals(str(message, "subject_id")));
    }

    private JsonObject addMessage(User actor, String subject, String subjectId, String text, String type) {
        JsonObject message = new JsonObject();
        message.addProperty("id", nextId("messages"));
        message.addProperty("parent_id", "0");
        message.addProperty("user_id", actor.id);
        message.addProperty("subject", subject);
        message.addProperty("subject_id", subjectId);
        message.addProperty("message", text);
        message.addProperty("type", type);
        message.addProperty("date_created", now());
        table("messages").put(str(message, "id"), message);
        return messageJson(message);
    }

    private JsonArray discussion(String subject, String id) {
        List<JsonObject> messages = new ArrayList<>(table("messages").values());
        JsonArray list = new JsonArray();
        // Newest first
        for (int i = messages.size() - 1; i >= 0; i--) {
            JsonObject message = messages.get(i);
            if (subject.equals(str(message, "subject")) && id.equals(str(message, "subject_id"))) {
                list.add(messageJson(message));
            }
        }
        return list;
    }

    private JsonObject messageJson(JsonObject message) {
        JsonObject json = message.deepCopy();
        User author = userById(str(message, "user_id"));
        json.addProperty("username", author == null ? "" : author.name);
        json.add("attachments", new JsonArray());
        return json;
    }

    private JsonObject comment(JsonObject message) {
        JsonObject json = new JsonObject();
        json.add("comment", message);
        return json;
    }

    private JsonObject projectJson(JsonObject project) {
        JsonObject json = project.deepCopy();
        int total = 0, completed = 0;
        for (JsonObject task : table("tasks").values()) {
            if (str(project, "id").equals(str(task, "project")) && "-1".equals(str(task, "parent_id"))) {
                total++;
                if ("1".equals(str(task, "completed"))) completed++;
            }
        }
        json.addProperty("total_tasks", String.valueOf(total));
        json.addProperty("completed_tasks", String.valueOf(completed));
        json.addProperty("pending_tasks", String.valueOf(total - completed));
        return json;
    }

    private JsonObject milestoneJson(JsonObject milestone) {
        JsonObject json = milestone.deepCopy();
        JsonArray tasks = new JsonArray();
        for (JsonElement id : milestone.getAsJsonArray("task_ids")) {
            JsonObject task = table("tasks").get(id.getAsString());
            if (task != null) tasks.add(task.deepCopy());
        }
        JsonArray projects = new JsonArray();
        for (JsonElement id : milestone.getAsJsonArray("project_ids")) {
            JsonObject project = table("projects").get(id.getAsString());
            if (project != null) projects.add(projectJson(project));
        }
        json.remove("task_ids");
        json.remove("project_ids");
        json.add("tasks", tasks);
        json.add("projects", projects);
        return json;
    }

    private JsonObject templateJson(JsonObject template) {
        JsonObject json = template.deepCopy();
        JsonArray fields = new JsonArray();
        for (JsonElement id : template.getAsJsonArray("field_ids")) {
            JsonObject field = table("custom_fields").get(id.getAsString());
            if (field != null) fields.add(field.deepCopy());
        }
        json.remove("field_ids");
        json.add("custom_fields", fields);
        return json;
    }

    private JsonObject dashboard(User actor, String id) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.add("dashboard", strings(actor.dashboard.toArray(new String[0])));
        return json;
    }

    private JsonObject deleted(String id) {
        JsonObject json = new JsonObject();
        json.addProperty("deleted", true);
        json.addProperty("id", id);
        return json;
    }

    private JsonArray list(String table) {
        JsonArray list = new JsonArray();
        for (JsonObject row : table(table).values()) {
            list.add(row.deepCopy());
        }
        return list;
    }

    // ---- small helpers ----

    private Map<String, JsonObject> table(String name) {
        return tables.computeIfAbsent(name, key -> new LinkedHashMap<>());
    }

    private String nextId(String table) {
        int id = nextIds.getOrDefault(table, 1);
        nextIds.put(table, id + 1);
        return String.valueOf(id);
    }

    private JsonObject find(String table, String id) {
        JsonObject row = id == null ? null : table(table).get(id.trim());
        if (row == null) {
            throw new Failure(404, "not_found", "Nothing in " + table + " has the id " + id + ".");
        }
        return row;
    }

    private JsonObject remove(String table, String id) {
        JsonObject row = find(table, id);
        table(table).remove(str(row, "id"));
        return row;
    }

    private static String str(JsonObject row, String key) {
        JsonElement value = row.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static void set(JsonObject row, String key, String value) {
        if (value != null) {
            row.addProperty(key, value);
        }
    }

    private static JsonArray strings(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    /** A comma-separated id list without blanks: "3, 7," gives [3, 7]. */
    private static List<String> ids(String list) {
        List<String> ids = new ArrayList<>();
        for (String id : (list == null ? "" : list).split(",")) {
            if (!id.trim().isEmpty()) ids.add(id.trim());
        }
        return ids;
    }

    /** Text of a JSON array as given, "[]" when missing or not an array. */
    private static String jsonArrayText(String value) {
        try {
            return JsonParser.parseString(value).getAsJsonArray().toString();
        } catch (RuntimeException e) {
            return "[]";
        }
    }

    private static boolean isTrue(String value) {
        return value != null && (value.equals("1") || value.equalsIgnoreCase("true"));
    }

    private static int number(String value) {
        return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    static String now() {
        return LocalDateTime.now().format(STORED);
    }

    /** A date as stored ("yyyy-MM-dd HH:mm:ss"; blank is 0000-00-00 00:00:00); text that is no known date is kept. */
    static String date(String value) {
        if (value == null || value.trim().isEmpty()) {
            return NO_DATE;
        }
        String text = value.trim();
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"}) {
            try {
                return LocalDateTime.parse(text, DateTimeFormatter.ofPattern(pattern, Locale.US)).format(STORED);
            } catch (RuntimeException e) {
                // next pattern
            }
        }
        for (String pattern : new String[] {"yyyy-MM-dd", "MMM d, yyyy"}) {
            try {
                return LocalDate.parse(text, DateTimeFormatter.ofPattern(pattern, Locale.US)).atStartOfDay().format(STORED);
            } catch (RuntimeException e) {
                // next pattern
            }
        }
        return text;
    }
}

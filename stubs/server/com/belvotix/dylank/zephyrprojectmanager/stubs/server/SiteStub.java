package com.belvotix.dylank.zephyrprojectmanager.stubs.server;

/*
 * Stand-in for the WordPress site with the project-manager plugin, and for the realtime socket.io
 * relay, both on 127.0.0.1:
 * - HTTP (com.sun.net.httpserver): the plugin's REST routes <site>/?rest_route=/zephyr_project_manager/v1/<route>
 *   (parameters appended as &name=value, POST bodies JSON; data in SiteStore), uploads at the route
 *   files/upload (multipart/form-data: file, subject, subject_id) served back under /wp-content/uploads/,
 *   and a plain stand-in of the sign-in page /wp-admin/authorize-application.php.
 * - realtime (netty-socketio, long polling): "join"(room) joins the room, "new-message"(room, payload)
 *   goes to the other sockets of that room.
 * Run: SiteStub <http port> <realtime port> login:password[:display name]...  (port 0 picks a free port)
 */

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteStub {
    private static final String REST_PREFIX = "/zephyr_project_manager/v1";

    private final SiteStore store = new SiteStore();
    private HttpServer http;
    private ExecutorService executor;
    private SocketIOServer relay;
    private String url;
    private String realtimeUrl;

    /** Starts the site and the relay on 127.0.0.1 with these users (login:password[:display name]); port 0 picks a free port. */
    public static SiteStub start(int httpPort, int realtimePort, String... users) throws IOException {
        SiteStub site = new SiteStub();
        for (String user : users) {
            site.store.addUser(user);
        }
        InetAddress local = InetAddress.getByName("127.0.0.1");
        site.http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        site.http.createContext("/", site::handle);
        site.executor = Executors.newCachedThreadPool();
        site.http.setExecutor(site.executor);
        site.http.start();
        site.url = "http://127.0.0.1:" + site.http.getAddress().getPort();
        site.store.siteUrl = site.url;

        if (realtimePort == 0) {
            try (ServerSocket free = new ServerSocket(0, 1, local)) {
                realtimePort = free.getLocalPort();
            }
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(realtimePort);
        config.getSocketConfig().setReuseAddress(true);
        // Long polling only: a packet relayed while a client upgrades to websocket could be lost
        config.setTransports(Transport.POLLING);
        SocketIOServer relay = new SocketIOServer(config);
        relay.addEventListener("join", String.class, (client, room, ack) -> client.joinRoom(room));
        relay.addMultiTypeEventListener("new-message", (client, args, ack) ->
                relay.getRoomOperations(args.<String>first()).sendEvent("new-message", client, args.<Object>second()), String.class, Object.class);
        try {
            relay.start();
        } catch (RuntimeException e) {
            site.http.stop(0);
            site.executor.shutdownNow();
            throw new IOException("The realtime relay could not start on port " + realtimePort, e);
        }
        site.relay = relay;
        site.realtimeUrl = "http://127.0.0.1:" + realtimePort;
        return site;
    }

    /** The site's address, e.g. http://127.0.0.1:8080 (what the app's user types as website). */
    public String url() {
        return url;
    }

    /** The relay's address, e.g. http://127.0.0.1:9092. */
    public String realtimeUrl() {
        return realtimeUrl;
    }

    /** The site's data: users (permissions, pages, dashboard...), stored rows, seeding of statuses, templates, milestones. */
    public SiteStore store() {
        return store;
    }

    /** Tests only: false makes the site a WordPress without the plugin (its routes answer 404 rest_no_route). */
    public void setPluginActive(boolean active) {
        store.pluginActive = active;
    }

    public void stop() {
        if (relay != null) {
            relay.stop();
        }
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: SiteStub <http port> <realtime port> login:password[:display name]...");
            System.exit(2);
        }
        String[] users = new String[args.length - 2];
        System.arraycopy(args, 2, users, 0, users.length);
        SiteStub site = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), users);
        System.out.println("Site:     " + site.url());
        System.out.println("Realtime: " + site.realtimeUrl());
        for (SiteStore.User user : site.store.users()) {
            System.out.println("User " + user.id + ": " + user.login + " (" + user.name + ")");
        }
        System.out.println("Sign-in page: " + site.url() + "/wp-admin/authorize-application.php?success_url=...");
        Runtime.getRuntime().addShutdownHook(new Thread(site::stop));
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.equals("/wp-admin/authorize-application.php")) {
                authorizePage(exchange, query);
            } else if (path.startsWith("/wp-content/uploads/")) {
                SiteStore.StoredFile file = store.file(path);
                if (file == null) {
                    send(exchange, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, file.contentType, file.data);
                }
            } else if (query.containsKey("rest_route")) {
                rest(exchange, query);
            } else {
                send(exchange, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(exchange, 500, new SiteStore.Failure(500, "internal_server_error", String.valueOf(e)).toJson());
        } finally {
            exchange.close();
        }
    }

    private void rest(HttpExchange exchange, Map<String, String> query) throws IOException {
        String route = query.remove("rest_route");
        // Real WordPress also answers its core routes, such as /wp/v2; this stub answers 404
        // rest_no_route for every rest_route outside the plugin prefix.
        if (!route.startsWith(REST_PREFIX)) {
            sendJson(exchange, 404, new SiteStore.Failure(404, "rest_no_route", "No route was found matching the URL and request method.").toJson());
            return;
        }
        route = route.substring(REST_PREFIX.length()).replaceAll("^/+|/+$", "");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.US);
        Map<String, String> params = new LinkedHashMap<>(query);
        Map<String, Part> parts = new LinkedHashMap<>();
        if (contentType.startsWith("multipart/form-data")) {
            parts = parseMultipart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
            for (Map.Entry<String, Part> part : parts.entrySet()) {
                if (part.getValue().fileName == null) {
                    params.put(part.getKey(), new String(part.getValue().data, StandardCharsets.UTF_8));
                }
            }
        } else if (body.length > 0) {
            try {
                JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (json.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                        JsonElement value = entry.getValue();
                        if (!value.isJsonNull()) {
                            params.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                        }
                    }
                }
            } catch (RuntimeException e) {
                sendJson(exchange, 400, new SiteStore.Failure(400, "rest_invalid_json", "Invalid JSON body passed.").toJson());
                return;
            }
        }
        try {
            JsonElement reply;
            switch (route) {
                case "general/status":
                case "authenticate":
                    reply = store.call(route, null, params);
                    break;
                case "authenticate_app":
                    reply = store.call(route, appPasswordUser(exchange, params), params);
                    break;
                case "files/upload": {
                    SiteStore.User actor = actor(exchange, params);
                    Part file = parts.get("file");
                    reply = store.upload(actor, params.get("subject"), params.get("subject_id"),
                            file == null ? null : file.fileName, file == null ? null : file.contentType, file == null ? null : file.data);
                    break;
                }
                default:
                    reply = store.call(route, actor(exchange, params), params);
            }
            sendJson(exchange, 200, reply);
        } catch (SiteStore.Failure failure) {
            sendJson(exchange, failure.status, failure.toJson());
        }
    }

    /**
     * Who a request acts for: Basic auth with an application password (new login), else
     * username/password parameters, else (the old login sends no credentials after /authenticate)
     * the user given by user_id or the latest one signed in with the old login.
     */
    private SiteStore.User actor(HttpExchange exchange, Map<String, String> params) {
        String[] basic = basicCredentials(exchange);
        if (basic != null) {
            return appPasswordUser(exchange, params);
        }
        if (params.containsKey("username") && params.containsKey("password")) {
            SiteStore.User user = store.user(params.get("username"));
            if (user == null || !user.password.equals(params.get("password"))) {
                throw new SiteStore.Failure(401, "invalid_credentials", "The username or password is incorrect.");
            }
            return user;
        }
        SiteStore.User user = store.oldLoginUser(params.getOrDefault("user_id", ""));
        if (user == null) {
            throw new SiteStore.Failure(401, "rest_not_logged_in", "You are not currently logged in.");
        }
        return user;
    }

    /** The user of a Basic auth header (or, without one, of username/password in the body) holding a valid application password. */
    private SiteStore.User appPasswordUser(HttpExchange exchange, Map<String, String> params) {
        String[] basic = basicCredentials(exchange);
        if (basic == null) {
            basic = new String[] {params.getOrDefault("username", ""), params.getOrDefault("password", "")};
        }
        SiteStore.User user = store.user(basic[0]);
        if (user == null) {
            throw new SiteStore.Failure(401, "invalid_username", "Unknown username. Check again or try your email address.");
        }
        if (!user.checkAppPassword(basic[1])) {
            throw new SiteStore.Failure(401, "incorrect_password", "The provided password is an invalid application password.");
        }
        return user;
    }

    private static String[] basicCredentials(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return new String[] {"", ""};
        }
        int colon = decoded.indexOf(':');
        return colon < 0 ? new String[] {decoded, ""} : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    /** The sign-in page: signs in the first user (or ?user=login) and sends the browser to success_url with a new application password. */
    private void authorizePage(HttpExchange exchange, Map<String, String> query) throws IOException {
        String successUrl = query.get("success_url");
        if (successUrl == null || successUrl.isEmpty()) {
            send(exchange, 400, "text/plain; charset=UTF-8", "success_url is required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // WordPress itself shows this page only to a signed-in user and redirects only after the
        // user approves the application; this stub asks nothing and at once signs in the user
        // named by ?user= (or the first user) and answers with the 302 redirect.
        SiteStore.User user = query.containsKey("user") ? store.user(query.get("user"))
                : store.users().isEmpty() ? null : store.users().get(0);
        if (user == null) {
            send(exchange, 404, "text/plain; charset=UTF-8", "Unknown user".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String password = store.issueAppPassword(user, query.getOrDefault("app_name", ""));
        String location = successUrl + (successUrl.contains("?") ? "&" : "?")
                + "site_url=" + encode(url) + "&user_login=" + encode(user.login) + "&password=" + encode(password);
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    /** Query parameters; a trailing "/" on a value (as the app sends) is dropped. */
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = decode(equals < 0 ? pair : pair.substring(0, equals));
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            if (!name.equals("rest_route")) {
                // PHP's query parsing, which WordPress relies on, keeps a trailing slash in a
                // value; this stub drops it from every parameter except rest_route.
                value = value.replaceAll("/+$", "");
            }
            params.put(name, decode(value));
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return text;
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One part of a multipart/form-data body. */
    private static class Part {
        String fileName;
        String contentType;
        byte[] data;
    }

    private static Map<String, Part> parseMultipart(byte[] body, String contentType) {
        Map<String, Part> parts = new LinkedHashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!boundary.find()) {
            return parts;
        }
        // ISO-8859-1 maps every byte to one char, so the file bytes survive the string handling
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String section : text.split(Pattern.quote("--" + boundary.group(1)))) {
            if (section.startsWith("--") || !section.startsWith("\r\n")) {
                continue;
            }
            int headersEnd = section.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            String headers = section.substring(2, headersEnd);
            String content = section.substring(headersEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            Matcher name = Pattern.compile("(?i)content-disposition:[^\r\n]*?\\bname=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            Part part = new Part();
            Matcher fileName = Pattern.compile("(?i)content-disposition:[^\r\n]*?\\bfilename=\"([^\"]*)\"").matcher(headers);
            part.fileName = fileName.find() ? new String(fileName.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
            Matcher type = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(headers);
            part.contentType = type.find() ? type.group(1).trim() : null;
            part.data = content.getBytes(StandardCharsets.ISO_8859_1);
            parts.put(name.group(1), part);
        }
        return parts;
    }

    private static void sendJson(HttpExchange exchange, int status, JsonElement json) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}

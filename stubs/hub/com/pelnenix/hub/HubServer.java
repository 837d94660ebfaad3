package com.pelnenix.hub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's hub server and its sign-in pages: a JDK HttpServer on 127.0.0.1 answering
 * the paths CompassUriBuilder builds, from a {@link HubStore} loaded from the seed folder
 * (stubs/hub/seed). Under v3/: POST creates a record with an oid (201 {"note": {...}}); PUT
 * changes a record (on a collection: the caller's own record); DELETE removes a record (on a
 * collection: the caller's records matching the query); GET reads a record or lists a collection
 * ({"items": [...]}, filtered by the query's fields; a path ending in /all lists its collection;
 * with Last-Modified, and 304 when If-Modified-Since names it; with per_page, one page and the
 * next page's URL; a comment's flag_includes_you from the user's records under its flags).
 * GET files/NAME serves the seed folder's files/NAME (the seed's images).
 * Writes need a valid access_token. The event directory, the access-code check, sign-in challenge
 * answers, photo uploads and one-tap connections answer in the shapes the app reads; tracked events (v3/tracked_events) are
 * kept without sign-in too, and so are badge-scan leads (v3/events/{event}/leads), answered with the names the hub
 * reconciled for the scanned code, and session survey forms (the survey site's page, {@link #SURVEY_PATH}).
 * Sign-in: the authorize page takes the
 * seed user's email and password and sends the browser to the app's redirect_uri with a code;
 * oauth/token turns that code into an access token. Under messaging/ it serves the messaging
 * service stand-in, {@link MessagingService}.
 * A share or check-in (v3/shares, v3/checkins) is also posted to its event's feed, which is each user's
 * feed too (v3/events/{event}/users/{user}/posts); an event's compass_items list holds the caller's
 * notes (v3/notes) on its records; an uploaded photo's image comes as Base64.
 * <p>
 * On its own, from the project root: {@code mvn -q test-compile exec:java
 * -Dexec.classpathScope=test -Dexec.mainClass=com.pelnenix.hub.HubServer -Dexec.arguments=8080}
 * (arguments: port, then optionally the seed folder; not -Dexec.args, which the build's sh steps read).
 */
public class HubServer {

    public static final Path DEFAULT_SEED = Paths.get("stubs/hub/seed");

    /** Query parameters that steer a request rather than select records. */
    private static final Set<String> CONTROL_PARAMETERS = new HashSet<String>(Arrays.asList(
            "access_token", "authorized_redirect", "since", "timeframe", "preview", "search", "window", "hidden",
            "per_page", "page"));

    /** Where a session's survey form is posted (the survey site's page; the app's session_survey_url). */
    public static final String SURVEY_PATH = "Surveys/APIs/Reg.aspx";

    private final HttpServer server;
    private final String baseUrl;
    private final HubStore store;
    private final MessagingService messaging;
    private final Path seed;

    private HubServer(int port, Path seed) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        store = new HubStore(seed, baseUrl);
        messaging = new MessagingService(store);
        this.seed = seed;
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "hub-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public static HubServer start(int port) throws IOException {
        return new HubServer(port, DEFAULT_SEED);
    }

    public static HubServer start(int port, Path seed) throws IOException {
        return new HubServer(port, seed);
    }

    public static void main(String[] args) throws IOException {
        HubServer hub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Paths.get(args[1]) : DEFAULT_SEED);
        System.out.println("hub stand-in listening at " + hub.getBaseUrl());
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The records now in a collection, e.g. "v3/user/downloads". */
    public List<JSONObject> records(String path) {
        return store.select(path, new LinkedHashMap<String, String>());
    }

    public void stop() {
        server.stop(0);
    }

    //////////////////////////////////////////////////
    // requests and answers

    /** One request: method, path without slashes at the ends, decoded query, body as JSON (JSON or form). */
    private static final class Call {
        String method;
        String path;
        String rawQuery;
        Map<String, String> query;
        JSONObject body = new JSONObject();
        String authorization;
        String ifModifiedSince;
    }

    private static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;
        String location;
        String lastModified;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            answer = route(read(exchange));
        } catch (Exception e) {
            answer = error(500, e.toString());
        }
        if (answer.location != null) {
            exchange.getResponseHeaders().add("Location", answer.location);
        }
        if (answer.lastModified != null) {
            exchange.getResponseHeaders().add("Last-Modified", answer.lastModified);
        }
        if (answer.contentType != null) {
            exchange.getResponseHeaders().add("Content-Type", answer.contentType);
        }
        boolean noBody = answer.body == null || answer.body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(answer.status, noBody ? -1 : answer.body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.body);
            }
        }
        exchange.close();
    }

    private static Call read(HttpExchange exchange) throws IOException, JSONException {
        Call call = new Call();
        call.method = exchange.getRequestMethod();
        call.path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        call.rawQuery = exchange.getRequestURI().getRawQuery();
        call.query = parseForm(call.rawQuery);
        call.authorization = exchange.getRequestHeaders().getFirst("Authorization");
        call.ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(buffer);
        }
        String text = buffer.toString("UTF-8").trim();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            for (Map.Entry<String, String> field : parseForm(text).entrySet()) {
                call.body.put(field.getKey(), field.getValue());
            }
        } else if (text.startsWith("{")) {
            call.body = new JSONObject(text);
        }
        return call;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static Answer json(int status, JSONObject body) {
        return new Answer(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Answer error(int status, String message) {
        try {
            return json(status, new JSONObject().put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Answer html(int status, String body) {
        return new Answer(status, "text/html; charset=utf-8",
                ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static Answer redirect(String location) {
        Answer answer = new Answer(302, null, null);
        answer.location = location;
        return answer;
    }

    //////////////////////////////////////////////////
    // routes

    private Answer route(Call call) throws Exception {
        String[] segments = call.path.split("/");
        String method = call.method;
        if (call.path.equals("oauth/authorize")) {
            return "POST".equals(method) ? signIn(call) : signInPage(call, 200, "");
        } else if (call.path.equals("oauth/token") && "POST".equals(method)) {
            return token(call);
        } else if (call.path.equals("users/sign_up")) {
            return "POST".equals(method) ? signUp(call) : signUpPage(call, 200, "");
        } else if (call.path.equals("users/confirmation")) {
            return confirmation(call);
        } else if (call.path.equals("v3/user") && "GET".equals(method)) {
            return currentUser(call);
        } else if (call.path.equals("v3/user/events") && "POST".equals(method) && userOid(call) != null) {
            return joinEvent(call);
        } else if (call.path.equals("v3/events") && "GET".equals(method)) {
            return directory(call);
        } else if (segments.length == 4 && call.path.startsWith("v3/events/") && segments[3].equals("access") && "POST".equals(method)) {
            return checkAccess(call, segments[2]);
        } else if (segments.length == 4 && call.path.startsWith("v3/photos/") && segments[3].equals("upload") && "POST".equals(method)) {
            return upload(call, segments[2]);
        } else if (segments.length == 4 && call.path.startsWith("v3/photos/") && segments[3].equals("thumb")) {
            return thumb(segments[2]);
        } else if (segments.length == 4 && call.path.startsWith("v3/one_tap/") && "POST".equals(method)) {
            return connect(call, "v3/one_tap/" + segments[2], segments[3]);
        } else if (segments.length == 4 && call.path.startsWith("v3/events/") && segments[3].equals("login_attempts") && "POST".equals(method)) {
            return loginAttempt(call, segments[2]);
        } else if (segments.length == 5 && call.path.startsWith("v3/events/") && call.path.endsWith("/player/actions") && "POST".equals(method)) {
            return playerAction(call, segments[2]);
        } else if (segments.length == 4 && call.path.startsWith("v3/events/") && segments[3].equals("leads") && "POST".equals(method)) {
            return lead(call, segments[2]);
        } else if (call.path.equals("v3/tracked_events") && "POST".equals(method)) {
            return track(call);
        } else if (call.path.equals(SURVEY_PATH) && "POST".equals(method)) {
            return survey(call);
        } else if (segments.length == 2 && segments[0].equals("files") && "GET".equals(method)) {
            return file(segments[1]);
        } else if (call.path.startsWith("v3/")) {
            return rest(call);
        } else if (call.path.startsWith("messaging/")) {
            JSONObject answer = messaging.answer(method, call.path.substring("messaging/".length()), call.query, call.body);
            return answer != null ? json("POST".equals(method) ? 201 : 200, answer) : error(400, "Not a messaging request: /" + call.path);
        }
        return error(404, "no such page: /" + call.path);
    }

    /** The oid of the user whose token came in the query, the body or an Authorization header. */
    private String userOid(Call call) {
        String token = call.query.get("access_token");
        if (token == null) {
            token = call.body.optString("access_token", null);
        }
        if (token == null && call.authorization != null && call.authorization.startsWith("Bearer ")) {
            token = call.authorization.substring("Bearer ".length());
        }
        JSONObject grant = store.find("oauth/tokens", "access_token", token);
        return grant != null ? grant.optString("user_oid") : null;
    }

    private static Map<String, String> filters(Call call) {
        Map<String, String> filters = new LinkedHashMap<String, String>(call.query);
        filters.keySet().removeAll(CONTROL_PARAMETERS);
        return filters;
    }

    /** The record in a body: the one object under a single root key ({"photo": {...}}), else the body. */
    private static JSONObject unwrap(JSONObject body) throws JSONException {
        JSONObject copy = new JSONObject(body.toString());
        copy.remove("access_token");
        if (copy.length() == 1) {
            Object only = copy.get(copy.keys().next());
            if (only instanceof JSONObject) {
                return (JSONObject) only;
            }
        }
        return copy;
    }

    private Answer rest(Call call) throws Exception {
        String user = userOid(call);
        if (!"GET".equals(call.method) && !"HEAD".equals(call.method) && user == null) {
            return error(401, "A valid access_token is required.");
        }
        String path = call.path.endsWith("/all") ? call.path.substring(0, call.path.length() - 4) : call.path;
        // A user's feed of an event is the event's feed as that user sees it.
        path = path.replaceFirst("^(v3/events/[^/]+)/users/[^/]+/posts$", "$1/posts");
        int slash = path.lastIndexOf('/');
        String parent = path.substring(0, slash);
        String oid = path.substring(slash + 1);
        boolean recordPath = !"POST".equals(call.method) && path.equals(call.path) && store.collection(parent, false) != null;

        if (!recordPath) {
            switch (call.method) {
                case "POST": {
                    JSONObject record = unwrap(call.body).put("user_oid", user);
                    store.insert(path, record);
                    JSONObject answer = new JSONObject().put(HubStore.singular(path), record);
                    if (path.equals("v3/photos")) {
                        addUploadForms(answer, record.getString("oid"));
                    }
                    if (path.equals("v3/shares") || path.equals("v3/checkins")) {
                        addToFeed(record, user);
                    }
                    return json(201, answer);
                }
                case "PUT": {
                    Map<String, String> own = new LinkedHashMap<String, String>();
                    own.put("user_oid", user);
                    List<JSONObject> mine = store.select(path, own);
                    JSONObject record = mine.isEmpty()
                            ? store.insert(path, unwrap(call.body).put("user_oid", user))
                            : store.update(mine.get(0), unwrap(call.body));
                    return json(200, new JSONObject().put(HubStore.singular(path), record));
                }
                case "DELETE": {
                    Map<String, String> selection = filters(call);
                    selection.put("user_oid", user);
                    return json(200, new JSONObject().put("deleted", store.delete(path, selection)));
                }
                default: {
                    JSONArray list = new JSONArray();
                    String latest = "";
                    // An event's compass items include the caller's notes on its records.
                    for (JSONObject note : store.select(path.matches("v3/events/[^/]+/compass_items") ? "v3/notes" : "", filters(call))) {
                        if (note.optString("user_oid").equals(user) && path.equals("v3/events/" + eventOf(note) + "/compass_items")) {
                            list.put(note);
                            latest = note.optString("updated_at").compareTo(latest) > 0 ? note.optString("updated_at") : latest;
                        }
                    }
                    for (JSONObject record : store.select(path, filters(call))) {
                        if (!record.has("user_oid") || record.optString("user_oid").equals(user)) {
                            list.put(path.endsWith("/comments") ? withFlag(record, path, user) : record);
                            latest = record.optString("updated_at").compareTo(latest) > 0 ? record.optString("updated_at") : latest;
                        }
                    }
                    String lastModified = latest.isEmpty() ? null : httpDate(latest);
                    if (lastModified != null && lastModified.equals(call.ifModifiedSince)) {
                        return new Answer(304, null, null);
                    }
                    String key = path.startsWith("v3/one_tap/") ? "social_connections"
                            : path.endsWith("/challenges") ? "challenges" : "items";
                    Answer answer = json(200, call.query.containsKey("per_page") ? page(call, key, list) : new JSONObject().put(key, list));
                    answer.lastModified = lastModified;
                    return answer;
                }
            }
        }

        JSONObject record = store.find(parent, "oid", oid);
        if (record == null) {
            return error(404, "No record " + oid + " in " + parent + ".");
        }
        String root = HubStore.singular(parent);
        switch (call.method) {
            case "PUT":
                return json(200, new JSONObject().put(root, store.update(record, unwrap(call.body))));
            case "DELETE":
                Map<String, String> selection = new LinkedHashMap<String, String>();
                selection.put("oid", oid);
                store.delete(parent, selection);
                return json(200, new JSONObject().put(root, record));
            default:
                return json(200, new JSONObject().put(root, record));
        }
    }

    /**
     * One page of a listing asked for with per_page (and page, from 1), with the URL of the next
     * page under "next" while records remain.
     */
    private JSONObject page(Call call, String key, JSONArray all) throws JSONException {
        int perPage = Integer.parseInt(call.query.get("per_page"));
        int page = Integer.parseInt(call.query.getOrDefault("page", "1"));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(all.length(), page * perPage); i++) {
            items.put(all.get(i));
        }
        JSONObject body = new JSONObject().put(key, items);
        if (page * perPage < all.length()) {
            body.put("next", baseUrl + "/" + call.path + "?" + call.rawQuery.replaceAll("(^|&)page=\\d+", "") + "&page=" + (page + 1));
        }
        return body;
    }

    /** A comment as the user sees it: flag_includes_you tells whether the user's flag is under its flags. */
    private JSONObject withFlag(JSONObject comment, String path, String user) throws JSONException {
        Map<String, String> own = new LinkedHashMap<String, String>();
        own.put("user_oid", user == null ? "" : user);
        boolean flagged = !store.select(path + "/" + comment.optString("oid") + "/flags", own).isEmpty();
        return new JSONObject(comment.toString()).put("flag_includes_you", flagged);
    }

    /** A file of the seed folder's files/ (the seed's images). */
    private Answer file(String name) throws IOException {
        Path file = seed.resolve("files").resolve(name).normalize();
        if (!file.startsWith(seed.resolve("files")) || !java.nio.file.Files.isRegularFile(file)) {
            return error(404, "No file " + name + ".");
        }
        return new Answer(200, name.endsWith(".png") ? "image/png" : "application/octet-stream", java.nio.file.Files.readAllBytes(file));
    }

    /** A hub timestamp as an HTTP date (Last-Modified, If-Modified-Since; whole seconds). */
    private static String httpDate(String hubTimestamp) throws ParseException {
        SimpleDateFormat hub = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        hub.setTimeZone(TimeZone.getTimeZone("UTC"));
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(hub.parse(hubTimestamp).toInstant().atZone(ZoneOffset.UTC));
    }

    /**
     * The event directory: events changed after "since" and named like "search", preview events
     * only for a signed-in "preview" request; has_hidden_events tells whether hidden ones are among them.
     */
    private Answer directory(Call call) throws JSONException {
        boolean preview = "preview".equals(call.query.get("preview")) && userOid(call) != null;
        String since = call.query.get("since");
        String search = call.query.get("search");
        boolean hasHidden = false;
        JSONArray results = new JSONArray();
        for (JSONObject event : records("v3/events")) {
            hasHidden |= event.optBoolean("is_hidden");
            if ((event.optBoolean("is_preview") && !preview)
                    || (since != null && event.optString("last_update").compareTo(since) <= 0)
                    || (search != null && !event.optString("name").toLowerCase().contains(search.toLowerCase()))) {
                continue;
            }
            JSONObject copy = new JSONObject(event.toString());
            copy.remove("access_code");
            if (event.has("access_code")) {
                copy.remove("database_url");
            }
            results.put(new JSONObject().put("event", copy));
        }
        return json(200, new JSONObject().put("search_results", results).put("has_hidden_events", String.valueOf(hasHidden)));
    }

    /** An access code for a protected event: the right one is recorded and answered with the event's database URL. */
    private Answer checkAccess(Call call, String eventOid) throws JSONException {
        JSONObject event = store.find("v3/events", "oid", eventOid);
        if (event == null) {
            return error(404, "No event " + eventOid + ".");
        }
        String code = call.body.optString("short_code", "").trim();
        String required = event.optString("access_code", null);
        if (required != null && !required.equalsIgnoreCase(code)) {
            return error(403, "That access code is not valid for this event.");
        }
        store.insert("v3/events/" + eventOid + "/access",
                new JSONObject().put("short_code", code).put("user_oid", userOid(call)));
        return json(200, new JSONObject().put("event_oid", eventOid).put("database_url", event.optString("database_url")));
    }

    /**
     * A game action of the user ({"trigger_name": ...}): kept, then each of the event's achievements
     * with that trigger that the user's player lacks is awarded to it (none while the player has
     * opted out of the game); answered with the player.
     */
    private Answer playerAction(Call call, String eventOid) throws JSONException {
        String user = userOid(call);
        if (user == null) {
            return error(401, "A valid access_token is required.");
        }
        String playerPath = "v3/events/" + eventOid + "/player";
        JSONObject action = store.insert(playerPath + "/actions", unwrap(call.body).put("user_oid", user));
        Map<String, String> own = new LinkedHashMap<String, String>();
        own.put("user_oid", user);
        List<JSONObject> mine = store.select(playerPath, own);
        JSONObject player = mine.isEmpty()
                ? store.insert(playerPath, new JSONObject().put("user_oid", user).put("event_oid", eventOid)) : mine.get(0);
        JSONArray achievements = new JSONArray(player.optJSONArray("achievements") != null ? player.getJSONArray("achievements").toString() : "[]");
        Set<String> had = new HashSet<String>();
        for (int i = 0; i < achievements.length(); i++) {
            had.add(achievements.getJSONObject(i).optString("oid"));
        }
        Map<String, String> trigger = new LinkedHashMap<String, String>();
        trigger.put("trigger_name", action.optString("trigger_name"));
        for (JSONObject achievement : store.select("v3/events/" + eventOid + "/achievements", trigger)) {
            if (!player.optBoolean("game_opt_out") && had.add(achievement.optString("oid"))) {
                achievements.put(new JSONObject(achievement.toString()));
            }
        }
        return json(201, new JSONObject().put("player", store.update(player, new JSONObject().put("achievements", achievements))));
    }

    //////////////////////////////////////////////////
    // photos and one-tap

    /** Where a reserved photo's file goes (the upload proxy, signed values) and where to read it back after. */
    private void addUploadForms(JSONObject answer, String photoOid) throws JSONException {
        JSONObject filterValues = new JSONObject().put("photo_oid", photoOid);
        answer.put("_upload_form", new JSONObject()
                .put("action", baseUrl + "/v3/photos/" + photoOid + "/upload")
                .put("payload", new JSONObject().put("filename", "").put("data", new JSONObject()).put("filter_values", filterValues)));
        answer.put("_finish_form", new JSONObject().put("target", baseUrl + "/v3/photos/" + photoOid));
    }

    /** Takes the uploaded file when the query's "sign" is the SHA-1 of the query before it. */
    private Answer upload(Call call, String photoOid) throws Exception {
        JSONObject photo = store.find("v3/photos", "oid", photoOid);
        String raw = call.rawQuery != null ? call.rawQuery : "";
        int at = raw.lastIndexOf("sign=");
        String unsigned = at > 0 ? raw.substring(0, at - 1) : "";
        if (photo == null || at < 0 || !sha1Hex(unsigned).equals(raw.substring(at + "sign=".length()))) {
            return error(photo == null ? 404 : 403, "Upload refused.");
        }
        JSONObject payload = call.body.optJSONObject("payload");
        JSONObject file = payload != null ? payload.optJSONObject("data") : null;
        store.update(photo, new JSONObject().put("image", file).put("asset_thumb_url", baseUrl + "/v3/photos/" + photoOid + "/thumb"));
        return json(200, new JSONObject().put("photo", photo));
    }

    /** The uploaded image, which the hub hands out as its JPEG thumbnail. */
    private Answer thumb(String photoOid) {
        JSONObject photo = store.find("v3/photos", "oid", photoOid);
        JSONObject image = photo != null ? photo.optJSONObject("image") : null;
        if (image == null) {
            return error(404, "No image yet.");
        }
        return new Answer(200, "image/jpeg", java.util.Base64.getDecoder().decode(image.optString("data")));
    }

    /** The event holding the record that a user's item is about (entity_table_name, entity_record_oid), or null. */
    private String eventOf(JSONObject item) {
        for (JSONObject event : records("v3/events")) {
            String oid = event.optString("oid");
            if (store.find("v3/events/" + oid + "/" + item.optString("entity_table_name"), "oid", item.optString("entity_record_oid")) != null) {
                return oid;
            }
        }
        return null;
    }

    /** A share or check-in the user made, posted to the feed of the event whose record it is about. */
    private void addToFeed(JSONObject item, String user) throws JSONException {
        String event = eventOf(item);
        JSONObject author = store.find("users", "oid", user);
        if (event == null || author == null) {
            return;
        }
        String table = item.optString("entity_table_name");
        store.insert("v3/events/" + event + "/posts", new JSONObject().put("item_type", "event_post").put("published_at", HubStore.now())
                .put("actor", new JSONObject().put("name", author.optString("first_name") + " " + author.optString("last_name")))
                .put("object", new JSONObject().put("oid", item.getString("oid")).put("content", item.optString("message")).put("comments_total_count", 0))
                .put("target", new JSONObject().put("object_type", table.endsWith("ies") ? table.substring(0, table.length() - 3) + "y" : HubStore.singular(table))
                        .put("oid", item.optString("entity_record_oid"))));
    }

    /** A connection request to a contact over a network: recorded as that contact's connection for it. */
    private Answer connect(Call call, String contactPath, String network) throws JSONException {
        String user = userOid(call);
        if (user == null) {
            return error(401, "A valid access_token is required.");
        }
        Map<String, String> selection = new LinkedHashMap<String, String>();
        selection.put("service", network);
        store.delete(contactPath, selection);
        JSONObject request = call.body.optJSONObject("connection_request");
        JSONObject connection = new JSONObject(request != null ? request.toString() : "{}")
                .put("service", network).put("status", "connected").put("user_oid", user);
        return json(200, new JSONObject().put("social_connection", store.insert(contactPath, connection)));
    }

    private static String sha1Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A tracked event (page view, metric) from the app: kept signed in or not, with the user when there is one. */
    private Answer track(Call call) throws JSONException {
        JSONObject record = unwrap(call.body).put("user_oid", userOid(call));
        return json(201, new JSONObject().put("tracked_event", store.insert("v3/tracked_events", record)));
    }

    /**
     * A badge scan's lead ({"lead": {"raw_code"}}): kept, with the user when there is one, and answered with
     * reconciled_data, the names of the event's attendee whose oid the code holds (empty for an unknown code).
     */
    private Answer lead(Call call, String eventOid) throws JSONException {
        JSONObject lead = unwrap(call.body).put("user_oid", userOid(call));
        JSONObject attendee = store.find("v3/events/" + eventOid + "/attendees", "oid", lead.optString("raw_code"));
        JSONObject reconciled = new JSONObject();
        for (String field : new String[]{"first_name", "last_name", "organization_name"}) {
            reconciled.putOpt(field, attendee != null ? attendee.opt(field) : null);
        }
        lead.put("reconciled_data", reconciled);
        return json(201, new JSONObject().put("lead", store.insert("v3/events/" + eventOid + "/leads", lead)));
    }

    /** A session's survey form: its fields are kept under surveys/registrations, and a short page answers. */
    private Answer survey(Call call) throws JSONException {
        JSONObject fields = store.insert("surveys/registrations", new JSONObject(call.body.toString()));
        return html(200, "<h1>Survey: " + escape(fields.optString("answer1")) + "</h1><p>"
                + escape(fields.optString("target")) + ": thank you, your answers are registered.</p>");
    }

    //////////////////////////////////////////////////
    // sign-in pages

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static String hidden(Call call, String name) {
        String value = call.query.containsKey(name) ? call.query.get(name) : call.body.optString(name, "");
        return String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\">", name, escape(value));
    }

    private Answer signInPage(Call call, int status, String notice) {
        return html(status, "<h1>Sign in</h1><p>" + notice + "</p><form method=\"post\" action=\"authorize\">"
                + hidden(call, "redirect_uri") + hidden(call, "event_oid")
                + "<p>Email <input name=\"email\"></p><p>Password <input name=\"password\" type=\"password\"></p>"
                + "<button type=\"submit\">Sign in</button></form><p><a href=\"/users/sign_up?redirect_uri="
                + escape(call.query.getOrDefault("redirect_uri", "")) + "\">Create an account</a></p>");
    }

    private Answer signIn(Call call) throws JSONException {
        JSONObject user = store.find("users", "email", call.body.optString("email").trim());
        if (user == null || !user.optString("password").equals(call.body.optString("password"))) {
            return signInPage(call, 401, "Wrong email or password.");
        }
        return toApp(call, user);
    }

    /** Back to the app's redirect_uri with a one-time code for the user. */
    private Answer toApp(Call call, JSONObject user) throws JSONException {
        String code = UUID.randomUUID().toString();
        store.insert("oauth/codes", new JSONObject().put("code", code).put("user_oid", user.getString("oid")));
        String redirectUri = call.body.optString("redirect_uri", "");
        String eventOid = call.body.optString("event_oid", "");
        return redirect(redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code + "&auth_method=pelnenix"
                + (eventOid.isEmpty() ? "" : "&event_oid=" + eventOid));
    }

    private Answer token(Call call) throws JSONException {
        String code = call.body.optString("code", call.query.getOrDefault("code", ""));
        JSONObject grant = store.find("oauth/codes", "code", code);
        if (grant == null) {
            return error(400, "Unknown or used code.");
        }
        Map<String, String> selection = new LinkedHashMap<String, String>();
        selection.put("code", code);
        store.delete("oauth/codes", selection);
        String token = UUID.randomUUID().toString().replace("-", "");
        store.insert("oauth/tokens", new JSONObject().put("access_token", token).put("user_oid", grant.getString("user_oid")));
        return json(200, new JSONObject().put("access_token", token).put("token_type", "bearer").put("user_oid", grant.getString("user_oid")));
    }

    private Answer signUpPage(Call call, int status, String notice) {
        return html(status, "<h1>Create an account</h1><p>" + notice + "</p><form method=\"post\" action=\"sign_up\">"
                + hidden(call, "redirect_uri")
                + "<p>First name <input name=\"first_name\"></p><p>Last name <input name=\"last_name\"></p>"
                + "<p>Email <input name=\"email\"></p><p>Password <input name=\"password\" type=\"password\"></p>"
                + "<button type=\"submit\">Sign up</button></form>");
    }

    private Answer signUp(Call call) throws JSONException {
        String email = call.body.optString("email").trim();
        if (email.isEmpty() || call.body.optString("password").isEmpty()) {
            return signUpPage(call, 422, "Email and password are required.");
        }
        if (store.find("users", "email", email) != null) {
            return signUpPage(call, 422, "That email already has an account.");
        }
        JSONObject user = new JSONObject();
        for (String field : new String[]{"first_name", "last_name", "email", "password"}) {
            user.put(field, call.body.optString(field).trim());
        }
        return toApp(call, store.insert("users", user));
    }

    /** An emailed confirmation link: confirms the account, then shows the sign-in page. */
    private Answer confirmation(Call call) throws JSONException {
        JSONObject user = store.find("users", "confirmation_token", call.query.get("confirmation_token"));
        if (user != null) {
            store.update(user, new JSONObject().put("confirmed", true));
        }
        return redirect("/oauth/authorize?redirect_uri=" + java.net.URLEncoder.encode(call.query.getOrDefault("redirect_uri", ""), StandardCharsets.UTF_8)
                + "&event_oid=" + java.net.URLEncoder.encode(call.query.getOrDefault("event_oid", ""), StandardCharsets.UTF_8));
    }

    /**
     * Answers to an event's sign-in challenges ({"login_attempt": {"answers": [{field: value,
     * "challenge_id": id}...]}}): kept, then answered with the challenges holding those answers, the
     * first one not met being current. A challenge is met when a registration of the event
     * (v3/events/ID/registrations) that met the ones before also has its required answers (case
     * ignored). Once all are met, the registration's user joins the event and the answer carries
     * the login attempt's authorized_redirect with a sign-in code, as the sign-in pages send.
     */
    private Answer loginAttempt(Call call, String eventOid) throws JSONException {
        JSONObject attempt = call.body.optJSONObject("login_attempt");
        JSONArray answers = attempt != null && attempt.has("answers") ? attempt.getJSONArray("answers") : new JSONArray();
        store.insert("v3/events/" + eventOid + "/login_attempts", new JSONObject().put("answers", answers));
        JSONArray challenges = new JSONArray();
        boolean currentFound = false;
        List<JSONObject> registrations = store.select("v3/events/" + eventOid + "/registrations", new LinkedHashMap<String, String>());
        for (JSONObject seeded : store.select("v3/events/" + eventOid + "/challenges", new LinkedHashMap<String, String>())) {
            JSONObject challenge = new JSONObject(seeded.toString());
            JSONObject answer = new JSONObject();
            for (int i = 0; i < answers.length(); i++) {
                if (answers.getJSONObject(i).optString("challenge_id").equals(challenge.optString("id"))) {
                    answer = new JSONObject(answers.getJSONObject(i).toString());
                    answer.remove("challenge_id");
                }
            }
            JSONArray required = challenge.optJSONArray("required");
            List<JSONObject> matching = new ArrayList<JSONObject>();
            for (int r = 0; !currentFound && r < registrations.size(); r++) {
                boolean matches = true;
                for (int i = 0; required != null && i < required.length(); i++) {
                    String given = answer.optString(required.getString(i)).trim();
                    matches &= !given.isEmpty() && given.equalsIgnoreCase(registrations.get(r).optString(required.getString(i)));
                }
                if (matches) {
                    matching.add(registrations.get(r));
                }
            }
            boolean complete = !matching.isEmpty();
            registrations = complete ? matching : registrations;
            challenge.put("answer", answer).put("current", !currentFound && !complete);
            currentFound |= !complete;
            challenges.put(challenge);
        }
        JSONObject reply = new JSONObject().put("challenges", challenges);
        JSONObject user = currentFound || attempt == null || registrations.isEmpty() ? null : store.find("users", "oid", registrations.get(0).optString("user_oid"));
        if (user != null) {
            JSONObject profiles = user.optJSONObject("event_profiles") != null ? user.getJSONObject("event_profiles") : new JSONObject();
            profiles.put(eventOid, new JSONObject().put("attendee_oid", registrations.get(0).optString("attendee_oid"))
                    .put("is_blocked", false).put("is_lead_gatherer", false));
            store.update(user, new JSONObject().put("event_profiles", profiles));
            String code = UUID.randomUUID().toString();
            store.insert("oauth/codes", new JSONObject().put("code", code).put("user_oid", user.getString("oid")));
            reply.put("authorized_redirect", attempt.optString("authorized_redirect") + "?code=" + code
                    + "&auth_method=pelnenix&event_oid=" + eventOid);
        }
        return json(200, reply);
    }

    /** The user joins an event's attendee list: the user gets a profile for the event. */
    private Answer joinEvent(Call call) throws JSONException {
        JSONObject user = store.find("users", "oid", userOid(call));
        JSONObject profiles = user.optJSONObject("event_profiles") != null ? user.getJSONObject("event_profiles") : new JSONObject();
        profiles.put(call.body.optString("event_oid"), new JSONObject().put("is_blocked", false).put("is_lead_gatherer", false));
        store.update(user, new JSONObject().put("event_profiles", profiles));
        return json(201, new JSONObject().put("event", store.insert("v3/user/events", unwrap(call.body).put("user_oid", user.getString("oid")))));
    }

    private Answer currentUser(Call call) throws JSONException {
        JSONObject user = store.find("users", "oid", userOid(call));
        if (user == null) {
            return error(401, "A valid access_token is required.");
        }
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        return json(200, new JSONObject().put("user", copy));
    }
}

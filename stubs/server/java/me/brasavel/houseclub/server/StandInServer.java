/*
 * Stand-in for the two servers the app talks to, which can't be had here: the audio-room service
 * (ClubhouseAPIController.API_URL, served under /api/<endpoint>) and the app's own server
 * (Const.ServiceType, served under /service/<name>, the border designs page at /framer).
 * Uploaded and seeded pictures are served at /photos/<id>.png. Every answer is computed from the
 * in-memory State, seeded from seed.json. Sign-in codes are printed and kept in State.pendingCodes.
 */
package me.brasavel.houseclub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A local HTTP server that answers the room service's JSON endpoints, the app's own service
 * endpoints, and raw picture and design pages, all from one shared State. Each request goes
 * through handle, which routes by path. JSON endpoints run while holding State's monitor, so each
 * call reads and changes State in one step. Create the server with start and release its socket
 * and threads with close.
 */
public class StandInServer implements AutoCloseable {

    /**
     * The pattern that date writes and that create_event parses: millisecond precision plus a
     * numeric zone offset. For example, midnight UTC is written as ...T00:00:00.000+0000.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /**
     * Milliseconds in a minute, used for last_active_minutes, event expiry and the me_pub window.
     */
    private static final long MINUTE = 60000L;
    /**
     * serializeNulls keeps keys whose value is null in the output, such as channel_id for an event
     * with no room or name in me_pub. disableHtmlEscaping leaves characters such as < and = in
     * text as they are.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor;
    private final State state;
    private final String baseUrl;
    /**
     * Source of the four-digit sign-in codes and of the random part of session tokens.
     */
    private final SecureRandom random = new SecureRandom();

    private StandInServer(HttpServer server, ExecutorService executor, State state) {
        this.server = server;
        this.executor = executor;
        this.state = state;
        this.baseUrl = state.baseUrl;
    }

    /**
     * Binds the loopback address only. With port 0 the system picks a free port, which is why the
     * base URL is built from the bound address and not from the argument. The seed is loaded
     * before the server starts, so no handler sees an empty State.
     */
    public static StandInServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        State state = new State("http://127.0.0.1:" + http.getAddress().getPort() + "/");
        state.loadSeed("/seed.json");
        // Four worker threads handle requests concurrently. Because they are daemon threads, they
        // do not by themselves keep the JVM running.
        ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        StandInServer s = new StandInServer(http, executor, state);
        // A single context for "/" means handle does all of the routing itself.
        http.createContext("/", s::handle);
        http.setExecutor(executor);
        http.start();
        return s;
    }

    public String baseUrl() {
        return baseUrl;
    }

    public State state() {
        return state;
    }

    /**
     * stop(0) returns without waiting for exchanges in progress, and shutdownNow then interrupts
     * the worker threads. An exchange cut off this way ends in handle's IOException branch.
     */
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        // The port comes from the first argument, else from the server.port system property, else
        // 8080. A first argument that is not a number throws NumberFormatException before anything
        // starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("server.port", 8080);
        StandInServer s = start(port);
        System.out.println("Stand-in server at " + s.baseUrl());
    }

    // ---- plumbing ----

    private static class ApiError extends RuntimeException {
        /**
         * The HTTP status that sendError answers with; the exception's message becomes
         * error_message.
         */
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static ApiError bad(String message) {
        return new ApiError(400, message);
    }

    private static ApiError notFound(String message) {
        return new ApiError(404, message);
    }

    /** One request: its parameters (query and JSON body merged), raw body and signed-in user. */
    private static class Req {
        /**
         * Holds the query parameters plus, for a non-multipart body, the top-level keys of its
         * JSON object. Body keys are added after the query, so they replace query keys of the same
         * name.
         */
        JsonObject p = new JsonObject();
        byte[] body;
        String contentType;
        /**
         * Set by handle from the Authorization header before the endpoint runs; null when the
         * request has no valid token.
         */
        State.User me;

        /**
         * Turns a missing user into a 401. Because of this, a call made only for the check
         * (r.me();) still guards its endpoint.
         */
        State.User me() {
            if (me == null) {
                throw new ApiError(401, "Not signed in");
            }
            return me;
        }

        /**
         * A missing key and a JSON null both give null. Strings and numbers give their text (the
         * number 5 gives "5"), while arrays and objects give their JSON text.
         */
        String str(String key) {
            JsonElement e = p.get(key);
            return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        String need(String key) {
            String s = str(key);
            if (s == null) {
                throw bad("Missing " + key);
            }
            return s;
        }

        /**
         * Surrounding spaces are allowed, so " 12 " gives 12. A missing key fails as "Missing
         * <key>" through need, and non-integer text fails as "Bad <key>"; both are 400.
         */
        int num(String key) {
            try {
                return Integer.parseInt(need(key).trim());
            } catch (NumberFormatException e) {
                throw bad("Bad " + key);
            }
        }

        /**
         * The default covers only a missing or null key. A present but malformed value such as
         * page=abc still fails with 400.
         */
        int num(String key, int dflt) {
            return str(key) == null ? dflt : num(key);
        }

        /**
         * Only the text "true", in any letter case, counts. "1", "yes" or a missing key all give
         * false.
         */
        boolean bool(String key) {
            return "true".equalsIgnoreCase(str(key));
        }
    }

    /**
     * Routing order: first the framer page, then design images at /framer/<name>.png, then
     * pictures at /photos/<id>.png, then JSON endpoints; any other path is 404. A thrown ApiError
     * keeps its status, any other exception gives 500, and an IOException is dropped because no
     * answer can be written any more. The finally block ends the exchange on every path.
     */
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/framer") || path.equals("/framer/")) {
                sendFramerPage(ex);
            } else if (path.startsWith("/framer/") && path.endsWith(".png")) {
                // Strips the prefix and the four characters of ".png", so /framer/gold.png gives
                // the name gold.
                String name = path.substring("/framer/".length(), path.length() - 4);
                State.Photo p;
                // Reads State under its monitor, because other worker threads change it while
                // holding the same lock.
                synchronized (state) {
                    p = state.borders.get(name);
                }
                if (p == null) {
                    throw notFound("No such design");
                }
                send(ex, 200, p.contentType, p.bytes);
            } else if (path.startsWith("/photos/") && path.endsWith(".png")) {
                String id = path.substring("/photos/".length(), path.length() - 4);
                State.Photo p;
                synchronized (state) {
                    p = state.photos.get(id);
                }
                if (p == null) {
                    throw notFound("No such photo");
                }
                send(ex, 200, p.contentType, p.bytes);
            } else if (path.startsWith("/api/") || path.startsWith("/service/")) {
                // The body is read and parsed before taking the lock, so a slow upload does not
                // hold up other requests. A body that is not JSON fails here with 400.
                Req r = readRequest(ex);
                JsonObject res;
                synchronized (state) {
                    // The token is resolved and the endpoint run in one locked step, so the
                    // session cannot change in between. lastActive is refreshed on every
                    // authenticated call, which keeps last_active_minutes at 0 for a user who is
                    // making requests.
                    r.me = userFromToken(ex.getRequestHeaders().getFirst("Authorization"));
                    if (r.me != null) {
                        r.me.lastActive = System.currentTimeMillis();
                    }
                    // "/api/" is 5 characters and "/service/" is 9, so /api/me calls api with
                    // "me".
                    res = path.startsWith("/api/") ? api(path.substring(5), r) : service(path.substring(9), r);
                }
                // A successful answer is success: true followed by the endpoint's keys. An
                // endpoint key named success would replace the true.
                JsonObject out = new JsonObject();
                out.addProperty("success", true);
                for (String k : res.keySet()) {
                    out.add(k, res.get(k));
                }
                // The answer is written after the lock is released.
                sendJson(ex, 200, out);
            } else {
                throw notFound("Not found: " + path);
            }
        } catch (ApiError e) {
            sendError(ex, e.code, e.getMessage());
        } catch (IOException e) {
            // the client went away (or the server is closing) while it was answered
        } catch (Exception e) {
            e.printStackTrace();
            sendError(ex, 500, "Server error: " + e);
        } finally {
            ex.close();
        }
    }

    /**
     * Query pairs with no = or with an empty name (such as "flag" or "=x") are skipped, and a
     * repeated name keeps its last value. Multipart bodies are kept only as raw bytes for
     * multipartFile. Any other non-empty body must parse as JSON, but only an object's keys are
     * merged: a JSON array or string is accepted and adds nothing.
     */
    private Req readRequest(HttpExchange ex) throws IOException {
        Req r = new Req();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    r.p.addProperty(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        r.body = readAll(ex.getRequestBody());
        r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        // The check ignores letter case, so "Multipart/Form-Data; boundary=x" counts as multipart.
        boolean multipart = r.contentType != null && r.contentType.toLowerCase(Locale.ROOT).startsWith("multipart/");
        if (!multipart && r.body.length > 0) {
            JsonElement body;
            try {
                body = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw bad("Body is not JSON");
            }
            if (body.isJsonObject()) {
                for (String k : body.getAsJsonObject().keySet()) {
                    r.p.add(k, body.getAsJsonObject().get(k));
                }
            }
        }
        return r;
    }

    /**
     * Expects "Token <value>", where 6 is the length of "Token " and surrounding spaces are
     * trimmed. An unknown token, or one whose user id is not found, gives null, which is treated
     * as not signed in.
     */
    private State.User userFromToken(String auth) {
        if (auth == null || !auth.startsWith("Token ")) {
            return null;
        }
        Integer id = state.sessions.get(auth.substring(6).trim());
        return id == null ? null : state.user(id);
    }

    /**
     * Besides %XX escapes, decoding turns "+" into a space. A broken escape such as "%G1" becomes
     * a 400 instead of a 500.
     */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw bad("Bad encoding");
        }
    }

    /**
     * read blocks until at least one byte arrives or returns -1 at the end of the stream. With a
     * non-empty buffer, the loop therefore stops only at the end of the body.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The length is sent before the body, so non-empty replies carry a fixed Content-Length. For
     * HttpServer a length of 0 means a chunked reply, so an empty body is still answered
     * correctly.
     */
    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendJson(HttpExchange ex, int code, JsonObject o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Error bodies have the same shape as successes, with success false and error_message, sent
     * with the matching HTTP status.
     */
    private static void sendError(HttpExchange ex, int code, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("error_message", message);
        sendJson(ex, code, o);
    }

    /**
     * Each name in State.borders becomes an image whose src is <name>.png?v=1. handle routes by
     * path alone, so the query does not change which picture is served.
     */
    private void sendFramerPage(HttpExchange ex) throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><title>Border designs</title></head><body>\n"
                + "<h1>Border designs</h1>\n<div id=\"designs\">\n");
        synchronized (state) {
            for (String name : state.borders.keySet()) {
                html.append("<img src=\"").append(name).append(".png?v=1\" alt=\"").append(name).append("\">\n");
            }
        }
        html.append("</div>\n</body></html>\n");
        send(ex, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- JSON of the models ----

    private static String date(long millis) {
        // A new SimpleDateFormat is made on each call because that class is not thread-safe and
        // requests run on several threads. With the zone set to UTC, the offset written is always
        // +0000.
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private JsonObject userJson(State.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.id);
        o.addProperty("name", u.name);
        o.addProperty("username", u.username);
        o.addProperty("photo_url", u.photoUrl);
        o.addProperty("bio", u.bio);
        // Whole minutes since the user's last authenticated request, rounded down: 119 seconds
        // gives 1.
        o.addProperty("last_active_minutes", (int) ((System.currentTimeMillis() - u.lastActive) / MINUTE));
        return o;
    }

    private JsonArray usersJson(List<State.User> users) {
        JsonArray a = new JsonArray();
        for (State.User u : users) {
            a.add(userJson(u));
        }
        return a;
    }

    private JsonObject clubJson(State.Club c) {
        JsonObject o = new JsonObject();
        o.addProperty("club_id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("description", c.description);
        o.addProperty("photo_url", c.photoUrl);
        // The counts are the sizes of the member and follower collections, so they change as
        // follow_club and unfollow_club run.
        o.addProperty("num_members", c.members.size());
        o.addProperty("num_followers", c.followers.size());
        o.addProperty("is_follow_allowed", c.followAllowed);
        return o;
    }

    /**
     * channel is the string id (such as "room-3"). Users follow the order of room.people, each
     * with its own is_speaker flag, and num_speakers counts the flagged ones.
     */
    private JsonObject channelJson(State.Room r) {
        JsonObject o = new JsonObject();
        o.addProperty("channel", r.id);
        o.addProperty("topic", r.topic);
        o.addProperty("is_private", r.isPrivate);
        o.addProperty("is_social_mode", r.isSocialMode);
        int speakers = 0;
        JsonArray users = new JsonArray();
        for (State.Person p : r.people) {
            State.User u = state.user(p.userId);
            JsonObject uo = new JsonObject();
            uo.addProperty("user_id", u.id);
            uo.addProperty("name", u.name);
            uo.addProperty("username", u.username);
            uo.addProperty("photo_url", u.photoUrl);
            uo.addProperty("is_speaker", p.speaker);
            users.add(uo);
            if (p.speaker) {
                speakers++;
            }
        }
        o.addProperty("num_all", r.people.size());
        o.addProperty("num_speakers", speakers);
        o.add("users", users);
        return o;
    }

    /**
     * Hosts whose user is not found are left out rather than causing a failure. time_start is
     * written in UTC by date.
     */
    private JsonObject eventsEntryJson(State.Event e) {
        JsonObject o = new JsonObject();
        o.addProperty("event_id", e.id);
        o.addProperty("name", e.name);
        o.addProperty("description", e.description);
        o.addProperty("url", e.url);
        o.addProperty("time_start", date(e.timeStart));
        JsonArray hosts = new JsonArray();
        for (int id : e.hosts) {
            State.User u = state.user(id);
            if (u != null) {
                hosts.add(userJson(u));
            }
        }
        o.add("hosts", hosts);
        return o;
    }

    /**
     * Starts from the list entry and adds fields that only a single-event answer carries.
     * channel_id is the room's number, or JSON null when the event has no channel or its id
     * matches no room.
     */
    private JsonObject eventJson(State.Event e) {
        JsonObject o = eventsEntryJson(e);
        o.addProperty("owner_id", e.ownerId);
        o.addProperty("channel", e.channel);
        State.Room r = e.channel == null ? null : state.rooms.get(e.channel);
        o.add("channel_id", r == null ? null : new JsonPrimitive(r.number));
        o.addProperty("is_expired", isExpired(e));
        return o;
    }

    /** An event is over an hour after it starts. */
    private static boolean isExpired(State.Event e) {
        // An event starting at 10:00 counts as expired from just after 11:00, and upcomingEvents
        // drops it from then on.
        return System.currentTimeMillis() > e.timeStart + 60 * MINUTE;
    }

    /**
     * A notification carries channel when it has one and event_id otherwise, never both. A sender
     * that is not found gives an empty user_profile object, not null. The unread flag goes out
     * under the key in_unread.
     */
    private JsonObject notificationJson(State.Notification n) {
        JsonObject o = new JsonObject();
        o.addProperty("notification_id", n.id);
        o.addProperty("type", n.type);
        if (n.channel != null) {
            o.addProperty("channel", n.channel);
        } else {
            o.addProperty("event_id", n.eventId);
        }
        o.addProperty("message", n.message);
        o.addProperty("time_created", date(n.timeCreated));
        o.addProperty("in_unread", n.unread);
        State.User from = state.user(n.fromUserId);
        o.add("user_profile", from == null ? new JsonObject() : userJson(from));
        return o;
    }

    private static JsonObject obj(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    // ---- lookups ----

    private State.Room room(Req r) {
        // "channel" is the room's string id as made by create_channel or the seed, not its number.
        State.Room room = state.rooms.get(r.need("channel"));
        if (room == null) {
            throw notFound("No such room");
        }
        return room;
    }

    private State.User otherUser(Req r) {
        // A missing or non-numeric user_id is a 400 from num; a number that matches no user is a
        // 404.
        State.User u = state.user(r.num("user_id"));
        if (u == null) {
            throw notFound("No such user");
        }
        return u;
    }

    private State.Club club(Req r) {
        State.Club c = state.clubs.get(r.num("club_id"));
        if (c == null) {
            throw notFound("No such club");
        }
        return c;
    }

    /**
     * q must already be lower case, and callers lower-case it once before their loop. A null field
     * never matches.
     */
    private static boolean contains(String s, String q) {
        return s != null && s.toLowerCase(Locale.ROOT).contains(q);
    }

    /**
     * Returns only events that have not expired, earliest start first. Long.compare avoids the
     * overflow that subtracting the times could cause.
     */
    private List<State.Event> upcomingEvents() {
        List<State.Event> list = new ArrayList<>();
        for (State.Event e : state.events.values()) {
            if (!isExpired(e)) {
                list.add(e);
            }
        }
        list.sort((a, b) -> Long.compare(a.timeStart, b.timeStart));
        return list;
    }

    private JsonObject eventsList(List<State.Event> list) {
        JsonArray a = new JsonArray();
        for (State.Event e : list) {
            a.add(eventsEntryJson(e));
        }
        return obj("events", a);
    }

    /**
     * Adding someone already in the room does nothing, so the existing speaker flag is kept. For
     * example, a creator who joins again stays a speaker.
     */
    private void joinRoom(State.Room room, State.User u, boolean speaker) {
        if (room.person(u.id) == null) {
            State.Person p = new State.Person();
            p.userId = u.id;
            p.speaker = speaker;
            room.people.add(p);
        }
    }

    // ---- the room service: /api/<endpoint> ----

    private JsonObject api(String name, Req r) {
        // One clock reading, used as the lastActive of a user created at sign-in.
        long now = System.currentTimeMillis();
        switch (name) {
            case "start_phone_number_auth": {
                // Both auth endpoints normalize the number through State.normalizePhone, so a code
                // is found again under the same key.
                String phone = State.normalizePhone(r.need("phone_number"));
                // nextInt(10000) gives 0 to 9999, padded to four digits, so 42 becomes "0042". A
                // new request replaces any pending code for the same number.
                String code = String.format(Locale.US, "%04d", random.nextInt(10000));
                state.pendingCodes.put(phone, code);
                System.out.println("Sign-in code for " + phone + ": " + code);
                return new JsonObject();
            }
            case "complete_phone_number_auth": {
                String phone = State.normalizePhone(r.need("phone_number"));
                String code = state.pendingCodes.get(phone);
                // A wrong or missing code leaves the pending code in place. The code is removed
                // only on success, so each code signs in once.
                if (code == null || !code.equals(r.str("verification_code"))) {
                    throw bad("That code is not right");
                }
                state.pendingCodes.remove(phone);
                // A number seen for the first time creates a user, who is waitlisted unless the
                // number was invited earlier through invite_to_app.
                State.User u = state.userByPhone(phone);
                if (u == null) {
                    u = new State.User();
                    u.id = state.nextUserId++;
                    u.phone = phone;
                    u.invitesLeft = state.newUserInvites;
                    u.waitlisted = !state.invitedPhones.contains(phone);
                    u.lastActive = now;
                    state.users.put(u.id, u);
                }
                // Masking with Long.MAX_VALUE clears the sign bit, so the random part is a
                // non-negative 63-bit value. Each sign-in adds another session, and earlier tokens
                // of the user stay valid.
                String token = "token-" + u.id + "-" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                state.sessions.put(token, u.id);
                JsonObject o = new JsonObject();
                o.addProperty("auth_token", token);
                o.addProperty("is_waitlisted", u.waitlisted);
                o.addProperty("is_onboarding", u.isOnboarding());
                o.add("user_profile", userJson(u));
                return o;
            }
            case "check_waitlist_status": {
                JsonObject o = new JsonObject();
                o.addProperty("is_waitlisted", r.me().waitlisted);
                o.addProperty("is_onboarding", r.me().isOnboarding());
                return o;
            }
            case "update_name":
                r.me().name = r.need("name").trim();
                return new JsonObject();
            // The check ignores letter case and covers every other user, so "Ann" is refused if
            // someone has "ann". Keeping one's own username again is allowed.
            case "update_username": {
                String username = r.need("username").trim();
                for (State.User u : state.users.values()) {
                    if (u != r.me() && username.equalsIgnoreCase(u.username)) {
                        throw bad("That username is taken");
                    }
                }
                r.me().username = username;
                return new JsonObject();
            }
            case "update_bio":
                r.me().bio = r.need("bio");
                return new JsonObject();
            case "update_twitter_username":
                r.me().twitter = r.need("username");
                return new JsonObject();
            case "update_instagram_username":
                r.me().instagram = r.need("username");
                return new JsonObject();
            // Needs a multipart body with a part named file. Each upload gets a new id, and the
            // user's previous picture entry stays in State.
            case "update_photo": {
                State.User me = r.me();
                State.Photo photo = multipartFile(r, "file");
                String id = "upload-" + state.nextPhotoId++;
                state.photos.put(id, photo);
                me.photoUrl = state.photoUrl(id);
                JsonObject o = new JsonObject();
                o.addProperty("photo_url", me.photoUrl);
                return o;
            }
            // Counts this user's unread notifications. The same count feeds both
            // has_unread_notifications and actionable_notifications_count, so both drop once
            // get_notifications lists those entries.
            case "me": {
                State.User me = r.me();
                int unread = 0;
                for (State.Notification n : state.notifications) {
                    if (n.toUserId == me.id && n.unread) {
                        unread++;
                    }
                }
                JsonObject o = new JsonObject();
                o.add("user_profile", userJson(me));
                o.addProperty("num_invites", me.invitesLeft);
                o.addProperty("has_unread_notifications", unread > 0);
                o.addProperty("actionable_notifications_count", unread);
                return o;
            }
            // clubs lists every club in which the requested user is a member. The caller only
            // needs to be signed in.
            case "get_profile": {
                r.me();
                State.User u = otherUser(r);
                JsonObject p = userJson(u);
                JsonArray clubs = new JsonArray();
                for (State.Club c : state.clubs.values()) {
                    if (c.members.contains(u.id)) {
                        clubs.add(clubJson(c));
                    }
                }
                p.add("clubs", clubs);
                return obj("user_profile", p);
            }
            case "get_channels": {
                State.User me = r.me();
                JsonArray a = new JsonArray();
                for (State.Room room : state.rooms.values()) {
                    // A private room is shown only to its creator, to invited users and to anyone
                    // in it. Rooms with nobody in them, and rooms this user hid, are never listed.
                    boolean allowed = !room.isPrivate || room.creatorId == me.id || room.invited.contains(me.id)
                            || room.person(me.id) != null;
                    if (allowed && !room.people.isEmpty() && !room.hiddenBy.contains(me.id)) {
                        a.add(channelJson(room));
                    }
                }
                return obj("channels", a);
            }
            case "get_channel":
                r.me();
                return channelJson(room(r));
            // Rooms get sequential numbers and the ids "room-<n>". When user_ids is a JSON array,
            // each element must be a number and becomes an invitation. The creator joins at once
            // as a speaker, which keeps the new room listed, since get_channels skips empty rooms.
            case "create_channel": {
                State.User me = r.me();
                State.Room room = new State.Room();
                room.number = state.nextRoom++;
                room.id = "room-" + room.number;
                room.topic = r.str("topic");
                room.isPrivate = r.bool("is_private");
                room.isSocialMode = r.bool("is_social_mode");
                room.creatorId = me.id;
                JsonElement ids = r.p.get("user_ids");
                if (ids != null && ids.isJsonArray()) {
                    for (JsonElement e : ids.getAsJsonArray()) {
                        room.invited.add(e.getAsInt());
                    }
                }
                joinRoom(room, me, true);
                state.rooms.put(room.id, room);
                return channelJson(room);
            }
            case "join_channel": {
                State.User me = r.me();
                State.Room room = room(r);
                // A private room admits only its creator and invited users. The creator rejoins as
                // a speaker and everyone else joins as audience. An earlier hide_channel is not
                // undone by joining.
                if (room.isPrivate && room.creatorId != me.id && !room.invited.contains(me.id)) {
                    throw new ApiError(403, "This room is private");
                }
                joinRoom(room, me, room.creatorId == me.id);
                return channelJson(room);
            }
            // Leaving a room one is not in is not an error. The room stays in State when it
            // empties, but get_channels stops listing it.
            case "leave_channel": {
                State.User me = r.me();
                State.Room room = room(r);
                State.Person p = room.person(me.id);
                if (p != null) {
                    room.people.remove(p);
                    room.left.add(me.id);
                }
                return new JsonObject();
            }
            case "hide_channel": {
                State.User me = r.me();
                room(r).hiddenBy.add(me.id);
                return new JsonObject();
            }
            // Makes the user named by user_id a listener, adding them as a non-speaker if they are
            // not in the room. The caller only needs to be signed in.
            case "make_audience": {
                r.me();
                State.Room room = room(r);
                State.User u = otherUser(r);
                State.Person p = room.person(u.id);
                if (p != null) {
                    p.speaker = false;
                } else {
                    joinRoom(room, u, false);
                }
                return new JsonObject();
            }
            case "invite_to_channel": {
                r.me();
                State.Room room = room(r);
                room.invited.add(otherUser(r).id);
                return new JsonObject();
            }
            // Suggests users for the user named by user_id, who need not be the caller. The list
            // is everyone that user does not follow yet, leaving out the user and anyone still
            // onboarding.
            case "get_suggested_users": {
                r.me();
                State.User u = otherUser(r);
                List<State.User> list = new ArrayList<>();
                for (State.User o : state.users.values()) {
                    if (o.id != u.id && !u.following.contains(o.id) && !o.isOnboarding()) {
                        list.add(o);
                    }
                }
                return obj("users", usersJson(list));
            }
            // With no query every user is returned. Otherwise the match is a case-insensitive
            // substring of name, username or bio, so "AN" matches "Ann".
            case "get_users": {
                r.me();
                String q = r.str("query");
                q = q == null ? null : q.toLowerCase(Locale.ROOT);
                List<State.User> list = new ArrayList<>();
                for (State.User u : state.users.values()) {
                    if (q == null || contains(u.name, q) || contains(u.username, q) || contains(u.bio, q)) {
                        list.add(u);
                    }
                }
                return obj("users", usersJson(list));
            }
            case "get_clubs": {
                r.me();
                String q = r.str("query");
                q = q == null ? null : q.toLowerCase(Locale.ROOT);
                JsonArray a = new JsonArray();
                for (State.Club c : state.clubs.values()) {
                    if (q == null || contains(c.name, q) || contains(c.description, q)) {
                        a.add(clubJson(c));
                    }
                }
                return obj("clubs", a);
            }
            // Users this caller follows; ids that match no user are skipped.
            case "get_friends": {
                List<State.User> list = new ArrayList<>();
                for (int id : r.me().following) {
                    if (state.user(id) != null) {
                        list.add(state.user(id));
                    }
                }
                return obj("users", usersJson(list));
            }
            case "get_club": {
                State.User me = r.me();
                State.Club c = club(r);
                JsonArray topics = new JsonArray();
                // Topic ids that match no topic are left out of the club's topics.
                for (int id : c.topics) {
                    State.Topic t = state.topic(id);
                    if (t != null) {
                        JsonObject to = new JsonObject();
                        to.addProperty("id", t.id);
                        to.addProperty("title", t.title);
                        topics.add(to);
                    }
                }
                JsonObject o = new JsonObject();
                o.add("club", clubJson(c));
                o.addProperty("is_follower", c.followers.contains(me.id));
                o.add("topics", topics);
                return o;
            }
            case "follow_club": {
                State.User me = r.me();
                State.Club c = club(r);
                // Following fails with 400 when the club does not allow follows. Unfollowing is
                // accepted even when the caller was not following.
                if (!c.followAllowed) {
                    throw bad("This club can't be followed");
                }
                c.followers.add(me.id);
                return new JsonObject();
            }
            case "unfollow_club": {
                State.User me = r.me();
                club(r).followers.remove(me.id);
                return new JsonObject();
            }
            // The two endpoints share one body. With no club_id (or club_id 0) the change goes to
            // the caller's own topics, otherwise to that club's topics. The topic must exist in
            // either case.
            case "add_topic_user":
            case "remove_topic_user": {
                State.User me = r.me();
                int topicId = r.num("topic_id");
                if (state.topic(topicId) == null) {
                    throw notFound("No such topic");
                }
                int clubId = r.num("club_id", 0);
                java.util.Set<Integer> topics = clubId == 0 ? me.topics : club(r).topics;
                if (name.equals("add_topic_user")) {
                    topics.add(topicId);
                } else {
                    topics.remove(topicId);
                }
                return new JsonObject();
            }
            // Each top-level topic is listed with its sub-topics one level below it.
            case "get_all_topics": {
                r.me();
                JsonArray a = new JsonArray();
                for (State.Topic t : state.topics) {
                    JsonObject o = topicJson(t);
                    JsonArray subs = new JsonArray();
                    for (State.Topic s : t.topics) {
                        subs.add(topicJson(s));
                    }
                    o.add("topics", subs);
                    a.add(o);
                }
                return obj("topics", a);
            }
            // Every upcoming event; the app asks get_events with page_size=1, which is not applied
            // so that its list shows them all.
            case "get_events":
            case "get_all_events":
                r.me();
                return eventsList(upcomingEvents());
            // The upcoming events that the caller owns or hosts.
            case "get_my_events": {
                State.User me = r.me();
                List<State.Event> list = new ArrayList<>();
                for (State.Event e : upcomingEvents()) {
                    if (e.ownerId == me.id || e.hosts.contains(me.id)) {
                        list.add(e);
                    }
                }
                return eventsList(list);
            }
            case "get_event": {
                r.me();
                State.Event e = state.events.get(r.num("event_id"));
                if (e == null) {
                    throw notFound("No such event");
                }
                return obj("event", eventJson(e));
            }
            // The start time is taken from timestamp in milliseconds when that is positive.
            // Otherwise time_start, in DATE_FORMAT, is required. The creator is always the first
            // host. Hosts from the body are objects with user_id, and unknown users and duplicates
            // are skipped. The answer puts the one event under the key events.
            case "create_event": {
                State.User me = r.me();
                State.Event e = new State.Event();
                // Values are URL-decoded again after query or JSON parsing, so "a%20b" becomes "a
                // b" and "+" becomes a space.
                e.name = decode(r.need("name"));
                e.description = r.str("description") == null ? "" : decode(r.str("description"));
                if (e.name.trim().isEmpty()) {
                    throw bad("The event needs a name");
                }
                long timestamp;
                try {
                    timestamp = r.str("timestamp") == null ? 0 : Long.parseLong(r.str("timestamp"));
                } catch (NumberFormatException ex) {
                    throw bad("Bad timestamp");
                }
                if (timestamp > 0) {
                    e.timeStart = timestamp;
                } else {
                    try {
                        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.US);
                        // The Z in DATE_FORMAT reads the offset from the text, such as +0300, so
                        // the instant does not depend on the JVM's zone.
                        e.timeStart = f.parse(r.need("time_start")).getTime();
                    } catch (ParseException ex) {
                        throw bad("Bad time_start");
                    }
                }
                e.id = state.nextEventId++;
                e.ownerId = me.id;
                e.url = baseUrl + "event/" + e.id;
                e.hosts.add(me.id);
                JsonElement hosts = r.p.get("hosts");
                if (hosts != null && hosts.isJsonArray()) {
                    for (JsonElement h : hosts.getAsJsonArray()) {
                        int id = h.getAsJsonObject().get("user_id").getAsInt();
                        if (state.user(id) != null && !e.hosts.contains(id)) {
                            e.hosts.add(id);
                        }
                    }
                }
                state.events.put(e.id, e);
                return obj("events", eventJson(e));
            }
            // An invite costs one of the caller's invites, and fails with 400 when none are left.
            // It takes the number off the waitlist now and also for a later first sign-in, since
            // invitedPhones is checked there.
            case "invite_to_app": {
                State.User me = r.me();
                String phone = State.normalizePhone(r.need("phone_number"));
                if (me.invitesLeft <= 0) {
                    throw bad("You have no invites left");
                }
                me.invitesLeft--;
                state.invitedPhones.add(phone);
                State.User invited = state.userByPhone(phone);
                if (invited != null) {
                    invited.waitlisted = false;
                }
                return new JsonObject();
            }
            case "get_notifications": {
                State.User me = r.me();
                // page_size defaults to 30 and page to 1.
                int pageSize = r.num("page_size", 30);
                int page = r.num("page", 1);
                List<State.Notification> mine = new ArrayList<>();
                // Walking the list backwards puts the newest notification for this user first.
                for (int i = state.notifications.size() - 1; i >= 0; i--) {
                    if (state.notifications.get(i).toUserId == me.id) {
                        mine.add(state.notifications.get(i));
                    }
                }
                JsonArray a = new JsonArray();
                // Pages start at 1: page 2 with page_size 30 covers positions 30 to 59. Page 0 or
                // below is treated like page 1, and page_size 0 lists nothing.
                int from = Math.max(0, (page - 1) * pageSize);
                for (int i = from; i < mine.size() && i < from + pageSize; i++) {
                    a.add(notificationJson(mine.get(i)));
                    // Read once listed: the next Me no longer counts it as unread.
                    mine.get(i).unread = false;
                }
                return obj("notifications", a);
            }
            default:
                throw notFound("No such endpoint: " + name);
        }
    }

    private static JsonObject topicJson(State.Topic t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("title", t.title);
        o.addProperty("abbreviated_title", t.abbreviatedTitle);
        return o;
    }

    /** The named file part of a multipart/form-data body. */
    private static State.Photo multipartFile(Req r, String field) {
        // Without a boundary= in Content-Type, the body cannot be split, so the request is refused
        // with 400.
        String ct = r.contentType == null ? "" : r.contentType;
        int b = ct.indexOf("boundary=");
        if (b < 0) {
            throw bad("Expected a multipart upload");
        }
        // The boundary is the text after boundary= up to any ";", with quotes removed, so
        // boundary="abc" gives abc.
        String boundary = ct.substring(b + 9).split(";")[0].trim().replace("\"", "");
        // ISO-8859-1 maps each character to one byte, so the boundary and header text compare
        // one-to-one with the raw body bytes.
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = r.body;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            // "--" directly after a boundary marks the final one, so the scan ends there without a
            // match.
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            // A part's headers end at the first blank line after its boundary. Its data runs up to
            // the CRLF before the next boundary, so that CRLF is not kept.
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            // A part is matched by name="<field>" anywhere in its header text.
            if (headers.contains("name=\"" + field + "\"")) {
                State.Photo p = new State.Photo();
                p.bytes = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
                // Used when the part's headers carry no Content-Type. 13 is the length of
                // "content-type:".
                p.contentType = "image/png";
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) {
                        p.contentType = line.substring(13).trim();
                    }
                }
                if (p.bytes.length == 0) {
                    throw bad("The picture is empty");
                }
                return p;
            }
            // Adding 2 skips the CRLF, so pos points at the next "--boundary".
            pos = next + 2;
        }
        throw bad("No " + field + " part in the upload");
    }

    /**
     * A plain byte search returning the first index at or after from where the pattern occurs, or
     * -1. If fewer bytes remain than the pattern's length, the loop does not run and -1 is
     * returned.
     */
    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- the app's own server: /service/<name> ----

    private JsonObject service(String name, Req r) {
        switch (name) {
            // Each key is State's value plus a fixed suffix, passed through State.encode. This
            // endpoint needs no sign-in.
            case "check_settings": {
                String marker = "_uYTGf2rewf5";
                JsonObject o = new JsonObject();
                o.addProperty("key1", State.encode(state.key1 + marker));
                o.addProperty("key2", State.encode(state.key2 + marker));
                o.addProperty("key3", State.encode(state.key3 + marker));
                o.addProperty("version", state.version);
                return o;
            }
            // Records the room settings sent by a signed-in user, with the topic URL-decoded and
            // stamped with the current time. The answer is only success.
            case "send_data_channels": {
                State.RoomData d = new State.RoomData();
                d.fromUserId = r.me().id;
                d.topic = r.str("topic") == null ? null : decode(r.str("topic"));
                d.isPrivate = r.bool("is_private");
                d.isSocialMode = r.bool("is_social_mode");
                d.time = System.currentTimeMillis();
                state.roomData.add(d);
                return new JsonObject();
            }
            case "notification_center": {
                State.User me = r.me();
                State.User to = otherUser(r);
                // Creates a notification from the caller to user_id. type defaults to 3 and kind
                // to 0 when they are absent, and the new id is returned.
                State.Notification n = state.addNotification(to.id, me.id, r.num("type", 3), r.str("channel"),
                        r.num("kind", 0), r.str("topic"), System.currentTimeMillis());
                JsonObject o = new JsonObject();
                o.addProperty("notification_id", n.id);
                return o;
            }
            // Stores the push token when one is given. It then looks for an event the caller owns
            // or hosts that starts within 30 minutes before or after now, such as one that began
            // 20 minutes ago or begins in 25. The first such event in the events map's iteration
            // order wins. With none, event_now_id is 0 and name is null.
            case "me_pub": {
                State.User me = r.me();
                if (r.str("token") != null) {
                    state.pushTokens.put(me.id, r.str("token"));
                }
                long now = System.currentTimeMillis();
                State.Event eventNow = null;
                for (State.Event e : state.events.values()) {
                    if ((e.ownerId == me.id || e.hosts.contains(me.id)) && Math.abs(e.timeStart - now) <= 30 * MINUTE) {
                        eventNow = e;
                        break;
                    }
                }
                JsonObject m = new JsonObject();
                m.addProperty("have_event", eventNow != null);
                m.addProperty("event_now_id", eventNow == null ? 0 : eventNow.id);
                m.addProperty("name", eventNow == null ? null : eventNow.name);
                return obj("message", m);
            }
            default:
                throw notFound("No such service: " + name);
        }
    }
}

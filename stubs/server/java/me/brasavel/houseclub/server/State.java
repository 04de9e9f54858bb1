/*
 * Stand-in for the data kept by the two servers the app talks to, which can't be had here: the
 * audio-room service (users, sign-in, clubs, topics, rooms, events, notifications, photos) and the
 * app's own server (settings, room data, notification relay, push tokens, border designs).
 * Everything lives in memory and is seeded from seed.json when the server starts; tests read the
 * public fields directly (synchronize on the State while the server runs).
 */
package me.brasavel.houseclub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Builds an in-memory picture of users, sessions, clubs, topics, rooms, events, notifications and
 * images, and fills it in one pass from a JSON resource. Every relative time in the seed is turned
 * into epoch milliseconds against a single reading of the clock, so all seeded times share one
 * reference. Each seeded user and club gets a 128-pixel solid-colour PNG stored under "user-N" or
 * "club-N", and each border design gets a ring PNG. The id counters are raised past the highest
 * seeded user, room and event ids, so objects created later do not reuse them. Seeded
 * notifications go through addNotification, which takes their ids from the counter and builds
 * URL-encoded text from the sender's name and the kind. Topic lookup searches only top-level
 * topics and their direct children.
 */
public class State {

    public static class User {
        public int id;
        public String phone, name, username, photoUrl, bio, twitter, instagram;
        public int invitesLeft;
        public boolean waitlisted;
        public long lastActive;
        public final Set<Integer> topics = new LinkedHashSet<>();
        public final Set<Integer> following = new LinkedHashSet<>();

        /** A new account is onboarding until it has a name and a username. */
        public boolean isOnboarding() {
            return name == null || name.isEmpty() || username == null || username.isEmpty();
        }
    }

    public static class Club {
        public int id;
        public String name, description, photoUrl;
        public boolean followAllowed;
        public final Set<Integer> members = new LinkedHashSet<>();
        public final Set<Integer> followers = new LinkedHashSet<>();
        public final Set<Integer> topics = new LinkedHashSet<>();
    }

    public static class Topic {
        public int id;
        public String title, abbreviatedTitle;
        public final List<Topic> topics = new ArrayList<>();
    }

    public static class Person {
        public int userId;
        public boolean speaker;
    }

    public static class Room {
        public String id;          // "room-N"
        public int number;         // N, sent as an event's channel_id
        public String topic;
        public boolean isPrivate, isSocialMode;
        public int creatorId;
        public final List<Person> people = new ArrayList<>();
        public final Set<Integer> invited = new LinkedHashSet<>();
        public final Set<Integer> hiddenBy = new LinkedHashSet<>();
        /** Everyone who left (in order). */
        public final List<Integer> left = new ArrayList<>();

        public Person person(int userId) {
            for (Person p : people) {
                if (p.userId == userId) {
                    return p;
                }
            }
            return null;
        }
    }

    public static class Event {
        public int id;
        public int ownerId;
        public String name, description, url;
        public long timeStart;
        public String channel;     // room id or null
        public final List<Integer> hosts = new ArrayList<>();
    }

    public static class Notification {
        public int id;
        public int toUserId, fromUserId, type, kind;
        public String channel;
        public int eventId;
        public String message;     // encoded, as the app decodes it
        public long timeCreated;
        public boolean unread = true;
    }

    public static class Photo {
        public byte[] bytes;
        public String contentType;
    }

    /** Room data kept from send_data_channels (topic decoded). */
    public static class RoomData {
        public int fromUserId;
        public String topic;
        public boolean isPrivate, isSocialMode;
        public long time;
    }

    public final String baseUrl;
    public final Map<Integer, User> users = new LinkedHashMap<>();
    /** token → user id */
    public final Map<String, Integer> sessions = new LinkedHashMap<>();
    /** phone → the sign-in code "texted" to it */
    public final Map<String, String> pendingCodes = new LinkedHashMap<>();
    /** phones invited with invite_to_app (they skip the waitlist) */
    public final Set<String> invitedPhones = new LinkedHashSet<>();
    public final Map<Integer, Club> clubs = new LinkedHashMap<>();
    public final List<Topic> topics = new ArrayList<>();
    public final Map<String, Room> rooms = new LinkedHashMap<>();
    public final Map<Integer, Event> events = new LinkedHashMap<>();
    public final List<Notification> notifications = new ArrayList<>();
    /** photo id → picture, served at baseUrl + "photos/<id>.png" */
    public final Map<String, Photo> photos = new LinkedHashMap<>();
    /** user id → push token (from me_pub) */
    public final Map<Integer, String> pushTokens = new LinkedHashMap<>();
    public final List<RoomData> roomData = new ArrayList<>();
    /** border design name → picture, served at baseUrl + "framer/<name>.png" */
    public final Map<String, Photo> borders = new LinkedHashMap<>();
    public String key1, key2, key3;
    public int version;
    public int newUserInvites;
    public int nextUserId = 1, nextRoom = 1, nextEventId = 1, nextNotificationId = 1, nextPhotoId = 1;

    public State(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public User user(int id) {
        return users.get(id);
    }

    public User userByPhone(String phone) {
        for (User u : users.values()) {
            if (phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    public Topic topic(int id) {
        for (Topic t : topics) {
            if (t.id == id) {
                return t;
            }
            for (Topic s : t.topics) {
                if (s.id == id) {
                    return s;
                }
            }
        }
        return null;
    }

    /** Phone numbers as the app types them, without spaces, dashes or brackets. */
    public static String normalizePhone(String phone) {
        return phone == null ? null : phone.replaceAll("[\\s\\-()]", "");
    }

    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Records a notification for toUserId from fromUserId; its message is made from kind. */
    public Notification addNotification(int toUserId, int fromUserId, int type, String channel, int kind, String topic, long time) {
        User from = users.get(fromUserId);
        String who = from != null && from.name != null ? from.name : "Someone";
        String text;
        switch (kind) {
            case 1:
                text = who + " invited you to " + (topic != null && !topic.isEmpty() ? topic : "a room");
                break;
            case 3:
                text = who + " accepted your raised hand" + (topic != null && !topic.isEmpty() ? " in " + topic : "");
                break;
            case 4:
                text = who + " invited you to a private room";
                break;
            default:
                text = who + " sent you a notification";
        }
        Notification n = new Notification();
        n.id = nextNotificationId++;
        n.toUserId = toUserId;
        n.fromUserId = fromUserId;
        n.type = type;
        n.kind = kind;
        n.channel = channel;
        n.message = encode(text);
        n.timeCreated = time;
        notifications.add(n);
        return n;
    }

    public String photoUrl(String photoId) {
        return baseUrl + "photos/" + photoId + ".png";
    }

    // ---- seed ----

    /** Fills the state from the seed file on the class path (times in it are relative to now). */
    public void loadSeed(String resource) throws IOException {
        JsonObject seed;
        try (InputStream in = State.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("seed not on the class path: " + resource);
            }
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        long now = System.currentTimeMillis();

        JsonObject settings = seed.getAsJsonObject("settings");
        key1 = settings.get("key1").getAsString();
        key2 = settings.get("key2").getAsString();
        key3 = settings.get("key3").getAsString();
        version = settings.get("version").getAsInt();
        newUserInvites = settings.get("new_user_invites").getAsInt();

        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("user_id").getAsInt();
            u.phone = o.get("phone").getAsString();
            u.name = o.get("name").getAsString();
            u.username = o.get("username").getAsString();
            u.bio = o.get("bio").getAsString();
            u.twitter = str(o, "twitter");
            u.invitesLeft = o.get("invites").getAsInt();
            u.lastActive = now - o.get("last_active_minutes_ago").getAsLong() * 60000L;
            String photoId = "user-" + u.id;
            photos.put(photoId, solidPng(o.get("color").getAsString()));
            u.photoUrl = photoUrl(photoId);
            addInts(u.following, o.getAsJsonArray("following"));
            addInts(u.topics, o.getAsJsonArray("topics"));
            if (o.has("token")) {
                sessions.put(o.get("token").getAsString(), u.id);
            }
            users.put(u.id, u);
            nextUserId = Math.max(nextUserId, u.id + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("invited_phones")) {
            invitedPhones.add(e.getAsString());
        }
        for (JsonElement e : seed.getAsJsonArray("topics")) {
            topics.add(topicFrom(e.getAsJsonObject()));
        }
        for (JsonElement e : seed.getAsJsonArray("clubs")) {
            JsonObject o = e.getAsJsonObject();
            Club c = new Club();
            c.id = o.get("club_id").getAsInt();
            c.name = o.get("name").getAsString();
            c.description = o.get("description").getAsString();
            c.followAllowed = o.get("is_follow_allowed").getAsBoolean();
            String photoId = "club-" + c.id;
            photos.put(photoId, solidPng(o.get("color").getAsString()));
            c.photoUrl = photoUrl(photoId);
            addInts(c.members, o.getAsJsonArray("members"));
            addInts(c.followers, o.getAsJsonArray("followers"));
            addInts(c.topics, o.getAsJsonArray("topics"));
            clubs.put(c.id, c);
        }
        for (JsonElement e : seed.getAsJsonArray("rooms")) {
            JsonObject o = e.getAsJsonObject();
            Room r = new Room();
            r.number = o.get("number").getAsInt();
            r.id = "room-" + r.number;
            r.topic = o.get("topic").getAsString();
            r.isPrivate = o.get("is_private").getAsBoolean();
            r.isSocialMode = o.get("is_social_mode").getAsBoolean();
            r.creatorId = o.get("creator").getAsInt();
            for (JsonElement pe : o.getAsJsonArray("people")) {
                Person p = new Person();
                p.userId = pe.getAsJsonObject().get("user_id").getAsInt();
                p.speaker = pe.getAsJsonObject().get("is_speaker").getAsBoolean();
                r.people.add(p);
            }
            rooms.put(r.id, r);
            nextRoom = Math.max(nextRoom, r.number + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("events")) {
            JsonObject o = e.getAsJsonObject();
            Event ev = new Event();
            ev.id = o.get("event_id").getAsInt();
            ev.ownerId = o.get("owner").getAsInt();
            ev.name = o.get("name").getAsString();
            ev.description = o.get("description").getAsString();
            ev.timeStart = now + o.get("start_in_minutes").getAsLong() * 60000L;
            ev.channel = str(o, "channel");
            ev.url = baseUrl + "event/" + ev.id;
            addInts(ev.hosts, o.getAsJsonArray("hosts"));
            events.put(ev.id, ev);
            nextEventId = Math.max(nextEventId, ev.id + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("notifications")) {
            JsonObject o = e.getAsJsonObject();
            addNotification(o.get("to").getAsInt(), o.get("from").getAsInt(), o.get("type").getAsInt(),
                    str(o, "channel"), o.get("kind").getAsInt(), str(o, "topic"),
                    now - o.get("minutes_ago").getAsLong() * 60000L);
        }
        for (JsonElement e : seed.getAsJsonArray("framer")) {
            JsonObject o = e.getAsJsonObject();
            borders.put(o.get("name").getAsString(), borderPng(o.get("color").getAsString()));
        }
    }

    private static Topic topicFrom(JsonObject o) {
        Topic t = new Topic();
        t.id = o.get("id").getAsInt();
        t.title = o.get("title").getAsString();
        t.abbreviatedTitle = o.get("abbreviated_title").getAsString();
        if (o.has("topics")) {
            for (JsonElement e : o.getAsJsonArray("topics")) {
                t.topics.add(topicFrom(e.getAsJsonObject()));
            }
        }
        return t;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static void addInts(Set<Integer> to, JsonArray from) {
        for (JsonElement e : from) {
            to.add(e.getAsInt());
        }
    }

    private static void addInts(List<Integer> to, JsonArray from) {
        for (JsonElement e : from) {
            to.add(e.getAsInt());
        }
    }

    /** A square picture of one colour, as PNG. */
    static Photo solidPng(String color) throws IOException {
        BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(color));
        g.fillRect(0, 0, 128, 128);
        g.dispose();
        return png(img);
    }

    /** A border design: a coloured ring on a transparent square, as PNG. */
    static Photo borderPng(String color) throws IOException {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.decode(color));
        g.setStroke(new BasicStroke(24));
        g.drawOval(12, 12, 232, 232);
        g.dispose();
        return png(img);
    }

    private static Photo png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        Photo p = new Photo();
        p.bytes = out.toByteArray();
        p.contentType = "image/png";
        return p;
    }
}

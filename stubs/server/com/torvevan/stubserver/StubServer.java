/*
 * StubServer: a stand-in for the app's REST API server, which cannot be had.
 * It implements the app <-> server contract (accounts, profiles, children, avatars, search,
 * chat with long polling, linking/blocking, social connect and a LinkedIn OAuth 2 stand-in)
 * with all data kept in memory, and listens on the loopback interface (127.0.0.1) only.
 * Built on the JDK's com.sun.net.httpserver and Jackson; used by tests and runnable by hand.
 */
package com.torvevan.stubserver;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Serves each request through handle, which turns an ApiException into an error reply (a 404
 * carries no error_id) and any other runtime failure into a 500. route sends GET /chat to longPoll
 * and runs every other path through dispatch while holding lock, so the maps and counters are only
 * touched under that one monitor. The long poll waits on the same lock and wakes when sendMessage
 * queues a message, when reset bumps generation, when stop clears running or when deleteUser
 * removes the polling user. A message is queued only for a recipient who has a poll pending or
 * whose last poll ended within the last minute; other recipients see it only through the
 * conversation list and message pages.
 */
public final class StubServer {

    static final long DEFAULT_LONG_POLL_MILLIS = 25_000;
    static final long ONLINE_WINDOW_MILLIS = 60_000;
    static final double DEFAULT_SEARCH_DISTANCE = 40233.6; // 25 miles in metres
    static final int SEARCH_PAGE_SIZE = 10;
    static final int MESSAGE_PAGE_SIZE = 20;
    static final long LINKEDIN_TOKEN_SECONDS = 5_184_000; // 60 days
    static final double EARTH_RADIUS_METRES = 6_371_000;

    private static final String[] PROFILE_FIELDS = {"first_name", "last_name", "headline", "description",
        "email", "dob", "gender", "last_name_private", "email_private", "home_private", "dob_private"};
    private static final String[] AGE_GROUPS = {
        "include_child_due", "include_child_0_6", "include_child_6_12", "include_child_12_24",
        "include_child_24_60", "include_child_60_108", "include_child_older"};
    private static final int[] AGE_GROUP_UPPER_MONTHS = {0, 6, 12, 24, 60, 108, Integer.MAX_VALUE};

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final DateTimeFormatter SENT_OUT =
            DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter SENT_IN = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss.SSS");
    private static final DateTimeFormatter DOB = DateTimeFormatter.ofPattern("uuuuMMdd");

    /** An error reply: {"result":"error","error_id":status,"description":...}. */
    static final class ApiException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiException(int status, String description) {
            super(description);
            this.status = status;
        }
    }

    static final class User {
        final long id;
        byte[] salt;
        byte[] passwordHash; // null for accounts made by social sign-in
        /** first_name ... gender, home_postcode and geo, exactly as the client sees them. */
        final ObjectNode fields = JSON.createObjectNode();
        final List<Child> children = new ArrayList<>();
        String pictureUrl;
        String facebookId;
        String linkedinId;
        final Set<Long> linked = new HashSet<>();
        final Set<Long> blocked = new HashSet<>();
        ObjectNode searchSettings = defaultSearchSettings();
        final Deque<Message> queue = new ArrayDeque<>(); // for the long poll
        int pendingPolls;
        long lastPollEnd;

        User(long id) {
            this.id = id;
        }
    }

    static final class Child {
        final int id;
        String name;
        String dob;
        String gender;
        boolean isPublic;

        Child(int id) {
            this.id = id;
        }
    }

    static final class Message {
        final long id;
        final long from;
        final long to;
        final String body;
        final long sent;
        boolean read; // delivered by the long poll or returned in a message page

        Message(long id, long from, long to, String body, long sent) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.body = body;
            this.sent = sent;
        }
    }

    record OAuthCode(String clientId, String redirectUri) {
    }

    record Reply(int status, String contentType, byte[] body, String location) {
        static Reply json(int status, JsonNode node) {
            try {
                return new Reply(status, "application/json; charset=utf-8", JSON.writeValueAsBytes(node), null);
            } catch (JsonProcessingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Postcodes postcodes = Postcodes.load();
    private final SecureRandom random = new SecureRandom();
    /** The one LinkedIn member of this server's OAuth stand-in. */
    private final String linkedinMember = "member-" + randomToken(4);
    private volatile long longPollMillis = DEFAULT_LONG_POLL_MILLIS;

    // Everything below is guarded by lock; the long poll waits on it.
    private final Object lock = new Object();
    private boolean running = true;
    private int generation; // bumped by reset() to end pending long polls
    private final Map<Long, User> users = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Long> emails = new HashMap<>(); // lower-case email -> user id
    private final List<Message> messages = new ArrayList<>(); // in sent order
    private final Map<String, byte[]> avatars = new HashMap<>();
    private final Map<String, OAuthCode> linkedinCodes = new HashMap<>();
    private final Map<String, Long> linkedinTokens = new HashMap<>(); // token -> expiry millis
    private long nextUserId;
    private int nextChildId;
    private long nextMessageId;
    private long nextAvatarId;
    private long lastSent; // never reset: sent times stay strictly increasing

    private StubServer(int port) throws IOException {
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        http = HttpServer.create(new InetSocketAddress(loopback, port), 50);
        AtomicInteger threads = new AtomicInteger();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server-" + threads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        reset();
        http.start();
    }

    // ---------------------------------------------------------------- public API

    /** Starts a server on 127.0.0.1 at the given port (0 = any free port). */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        synchronized (lock) {
            running = false;
            lock.notifyAll();
        }
        http.stop(0);
        executor.shutdownNow();
    }

    /** Drops all data: users, tokens, messages, avatars, LinkedIn codes and tokens. */
    public void reset() {
        synchronized (lock) {
            users.clear();
            tokens.clear();
            emails.clear();
            messages.clear();
            avatars.clear();
            linkedinCodes.clear();
            linkedinTokens.clear();
            nextUserId = 1;
            nextChildId = 1;
            nextMessageId = 1;
            nextAvatarId = 1;
            generation++;
            lock.notifyAll();
        }
    }

    /** How long GET /chat waits for a message before answering with none. */
    public void setLongPollTimeoutMillis(long millis) {
        longPollMillis = millis;
    }

    /** Port from args[0], else system property stub.port, else 8080; prints the base URL. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8080);
        StubServer server = start(port);
        System.out.println(server.baseUrl());
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            Reply reply;
            try {
                reply = route(ex);
            } catch (ApiException e) {
                ObjectNode err = JSON.createObjectNode().put("result", "error");
                if (e.status != 404) {
                    err.put("error_id", e.status);
                }
                reply = Reply.json(e.status, err.put("description", e.getMessage()));
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = Reply.json(500, JSON.createObjectNode().put("result", "error")
                        .put("error_id", 500).put("description", "Internal error: " + e));
            }
            if (reply.contentType() != null) {
                ex.getResponseHeaders().set("Content-Type", reply.contentType());
            }
            if (reply.location() != null) {
                ex.getResponseHeaders().set("Location", reply.location());
            }
            byte[] body = reply.body();
            ex.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        List<String> p = new ArrayList<>(Arrays.asList(ex.getRequestURI().getPath().split("/")));
        p.removeIf(String::isEmpty);
        byte[] raw = ex.getRequestBody().readAllBytes();
        if (method.equals("GET") && is(p, "chat")) {
            return longPoll(ex); // manages the lock itself: it waits on it
        }
        synchronized (lock) {
            return dispatch(ex, method, p, form(ex.getRequestURI().getRawQuery()), raw);
        }
    }

    private Reply dispatch(HttpExchange ex, String method, List<String> p, Map<String, String> query,
                           byte[] raw) {
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        boolean put = method.equals("PUT");
        if (get && is(p, "avatars", "*")) return avatar(p.get(1));
        if (get && is(p, "oauth", "v2", "authorization")) return linkedinAuthorize(query);
        if (post && is(p, "oauth", "v2", "accessToken")) return linkedinAccessToken(form(utf8(raw)));
        JsonNode body = post || put ? parseJson(raw) : JSON.createObjectNode();
        if (post && is(p, "chat")) return sendMessage(auth(ex, body), body);
        if (post && is(p, "api", "create-account")) return createAccount(body);
        if (post && is(p, "api", "login")) return login(body);
        if (post && is(p, "api", "request-reset-password")) return requestResetPassword(body);
        if (post && is(p, "api", "facebook-connect")) return socialConnect(ex, body, false);
        if (post && is(p, "api", "linkedin-connect")) return socialConnect(ex, body, true);
        // everything below needs a session; auth() runs only once the path is known
        Supplier<User> me = () -> auth(ex, body);
        String other = p.size() > 2 ? p.get(2) : null;
        if (get && is(p, "api", "profile")) return ok(ok().set("profile", ownProfile(me.get())));
        if (post && is(p, "api", "profile")) return updateProfile(me.get(), body);
        if (post && is(p, "api", "profile", "delete")) return deleteUser(me.get());
        if (post && is(p, "api", "profile", "child")) return addChild(me.get(), body);
        if (put && is(p, "api", "profile", "child")) return replaceChild(me.get(), body);
        if (post && is(p, "api", "profile-picture")) return uploadAvatar(me.get(), body);
        if (get && is(p, "api", "user", "*")) return ok(ok().set("user", publicProfile(me.get(), requireUser(other))));
        if (post && is(p, "api", "user", "*", "link")) return addTo(me.get().linked, requireUser(other));
        if (post && is(p, "api", "user", "*", "block")) return addTo(me.get().blocked, requireUser(other));
        if (get && is(p, "api", "search", "settings")) return ok(ok().set("settings", me.get().searchSettings));
        if (post && is(p, "api", "search", "settings")) return updateSearchSettings(me.get(), body);
        if (get && is(p, "api", "search")) return search(me.get(), query.get("page"));
        if (get && is(p, "api", "message", "conversations")) return conversations(me.get());
        if (get && is(p, "api", "message", "*", "before", "*")) return messagePage(me.get(), other, p.get(4), true);
        if (get && is(p, "api", "message", "*", "after", "*")) return messagePage(me.get(), other, p.get(4), false);
        throw new ApiException(404, "Unknown path: " + method + " /" + String.join("/", p));
    }

    private static Reply addTo(Set<Long> userIds, User user) {
        userIds.add(user.id);
        return ok(ok());
    }

    /** Path match: "*" matches any one segment. */
    private static boolean is(List<String> path, String... pattern) {
        for (int i = 0; i < pattern.length; i++) {
            if (i >= path.size() || !(pattern[i].equals("*") || pattern[i].equals(path.get(i)))) {
                return false;
            }
        }
        return path.size() == pattern.length;
    }

    private static ApiException invalid(String description) {
        return new ApiException(422, description);
    }

    private static ObjectNode ok() {
        return JSON.createObjectNode().put("result", "success");
    }

    private static Reply ok(ObjectNode body) {
        return Reply.json(200, body);
    }

    private static String utf8(byte[] raw) {
        return new String(raw, StandardCharsets.UTF_8);
    }

    private static JsonNode parseJson(byte[] raw) {
        String text = utf8(raw);
        if (text.isBlank()) {
            return JSON.createObjectNode();
        }
        try {
            JsonNode node = JSON.readTree(text);
            if (node != null && node.isObject()) {
                return node;
            }
        } catch (JsonProcessingException e) {
            // falls through
        }
        throw new ApiException(400, "The request body is not a JSON object");
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** A scalar field as text (numbers too), or null when missing, null or not a scalar. */
    private static String text(JsonNode node, String field) {
        JsonNode v = node.get(field);
        return v == null || !v.isValueNode() || v.isNull() ? null : v.asText();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    // ---------------------------------------------------------------- sessions and accounts

    /** The session token: body "token" when non-empty, else header auth_token; null when neither. */
    private static String sessionToken(HttpExchange ex, JsonNode body) {
        String token = text(body, "token");
        if (isEmpty(token)) {
            token = ex.getRequestHeaders().getFirst("auth_token");
        }
        return isEmpty(token) ? null : token;
    }

    private User auth(HttpExchange ex, JsonNode body) {
        String token = sessionToken(ex, body);
        Long id = token == null ? null : tokens.get(token);
        User user = id == null ? null : users.get(id);
        if (user == null) {
            throw new ApiException(401, "Your session has expired");
        }
        return user;
    }

    private User findUser(String id) {
        try {
            return id == null ? null : users.get(Long.parseLong(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private User requireUser(String id) {
        User user = findUser(id);
        if (user == null) {
            throw invalid("Unknown user");
        }
        return user;
    }

    private User newUser() {
        User user = new User(nextUserId++);
        for (String flag : List.of("last_name_private", "email_private", "home_private", "dob_private")) {
            user.fields.put(flag, false); // the app reads these flags as always present
        }
        users.put(user.id, user);
        return user;
    }

    private String newSession(User user) {
        String token = randomToken(32);
        tokens.put(token, user.id);
        return token;
    }

    private String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(salt);
            return sha.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String emailKey(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private Reply createAccount(JsonNode body) {
        String email = text(body, "user_name");
        String password = text(body, "password");
        if (isEmpty(email) || email.isBlank() || isEmpty(password)) {
            throw invalid("Email and password are required");
        }
        if (emails.containsKey(emailKey(email))) {
            throw invalid("This email is already registered");
        }
        User user = newUser();
        user.salt = new byte[16];
        random.nextBytes(user.salt);
        user.passwordHash = hash(user.salt, password);
        user.fields.put("email", email.trim());
        emails.put(emailKey(email), user.id);
        return ok(ok().put("auth_token", newSession(user)));
    }

    private Reply login(JsonNode body) {
        String email = text(body, "user_name");
        String password = text(body, "password");
        Long id = email == null ? null : emails.get(emailKey(email));
        User user = id == null ? null : users.get(id);
        if (user == null || user.passwordHash == null || password == null
                || !MessageDigest.isEqual(user.passwordHash, hash(user.salt, password))) {
            throw invalid("Wrong email or password");
        }
        return ok(ok().put("auth_token", newSession(user)));
    }

    private Reply requestResetPassword(JsonNode body) {
        String email = text(body, "email");
        if (email == null || !emails.containsKey(emailKey(email))) {
            throw invalid("No account is registered with this email");
        }
        return ok(ok()); // a real server would send a reset link by mail here
    }

    private Reply deleteUser(User user) {
        long id = user.id;
        users.remove(id);
        tokens.values().removeIf(owner -> owner == id);
        emails.values().removeIf(owner -> owner == id);
        messages.removeIf(m -> m.from == id || m.to == id);
        for (User other : users.values()) {
            other.linked.remove(id);
            other.blocked.remove(id);
            other.queue.removeIf(m -> m.from == id);
        }
        avatars.keySet().removeIf(name -> name.startsWith(id + "-"));
        lock.notifyAll(); // ends the deleted user's pending long polls
        return ok(ok());
    }

    // ---------------------------------------------------------------- profiles

    private static boolean flag(User user, String field) {
        return user.fields.path(field).asBoolean(false);
    }

    private static ObjectNode childJson(Child c, boolean showName) {
        ObjectNode n = JSON.createObjectNode().put("id", c.id);
        if (showName && c.name != null) {
            n.put("name", c.name);
        }
        if (c.dob != null) {
            n.put("dob", c.dob);
        }
        return n.put("is_public", c.isPublic).put("gender", c.gender);
    }

    private void putSocial(ObjectNode n, User user) {
        if (user.pictureUrl != null) {
            n.put("picture_url", user.pictureUrl);
        }
        n.put("has_facebook", user.facebookId != null).put("has_linkedin", user.linkedinId != null);
        if (user.facebookId != null) {
            n.put("facebook_url", "https://www.facebook.com/" + user.facebookId);
        }
        if (user.linkedinId != null) {
            n.put("linkedin_url", "https://www.linkedin.com/in/" + user.linkedinId);
        }
    }

    private ObjectNode ownProfile(User user) {
        ObjectNode n = JSON.createObjectNode().put("id", String.valueOf(user.id));
        n.setAll(user.fields.deepCopy());
        ArrayNode children = n.putArray("children");
        user.children.forEach(c -> children.add(childJson(c, true)));
        putSocial(n, user);
        return n.put("linked", false);
    }

    /**
     * user as viewer sees it. Private fields (last name, dob, home postcode, child names) are shown when
     * user has linked viewer (or is viewer); email only then.
     */
    private ObjectNode publicProfile(User viewer, User user) {
        boolean trusted = user == viewer || user.linked.contains(viewer.id);
        ObjectNode n = JSON.createObjectNode().put("id", String.valueOf(user.id));
        List<String> shown = new ArrayList<>(List.of("first_name", "headline", "description", "gender", "geo"));
        if (trusted || !flag(user, "last_name_private")) {
            shown.add("last_name");
        } else {
            n.put("last_name", ""); // hidden: the app shows the name as "first last"
        }
        if (trusted || !flag(user, "dob_private")) {
            shown.add("dob");
        }
        if (trusted || !flag(user, "home_private")) {
            shown.add("home_postcode");
        }
        if (trusted) {
            shown.add("email");
        }
        for (String field : shown) {
            if (user.fields.has(field)) {
                n.set(field, user.fields.get(field).deepCopy());
            }
        }
        ArrayNode children = n.putArray("children");
        user.children.forEach(c -> children.add(childJson(c, c.isPublic || trusted)));
        putSocial(n, user);
        Double distance = distance(viewer, user);
        if (distance != null) {
            n.put("distance", distance);
        }
        return n.put("linked", viewer.linked.contains(user.id));
    }

    private static ObjectNode chatUser(User user, User viewer) {
        boolean showLastName = user == viewer || user.linked.contains(viewer.id) || !flag(user, "last_name_private");
        ObjectNode n = JSON.createObjectNode().put("id", String.valueOf(user.id)).put("last_name", "");
        for (String field : showLastName ? List.of("first_name", "last_name") : List.of("first_name")) {
            if (user.fields.hasNonNull(field)) {
                n.set(field, user.fields.get(field));
            }
        }
        if (user.pictureUrl != null) {
            n.put("picture_url", user.pictureUrl);
        }
        return n;
    }

    /** Partial update: exactly the fields present; validated first so a failure changes nothing. */
    private Reply updateProfile(User user, JsonNode body) {
        ObjectNode changes = JSON.createObjectNode(); // field -> new value, null = clear
        for (String field : PROFILE_FIELDS) {
            JsonNode v = body.get(field);
            boolean isFlag = field.endsWith("_private");
            if (v != null && !v.isNull() && (isFlag ? !v.isBoolean() : !v.isTextual())) {
                throw invalid(field + (isFlag ? " must be true or false" : " must be text"));
            }
            if (v != null) {
                changes.set(field, v);
            }
        }
        if (body.has("geo")) {
            changes.set("geo", clientGeo(body.get("geo")));
        }
        if (body.has("home_postcode")) {
            String postcode = text(body, "home_postcode");
            postcode = postcode == null ? "" : Postcodes.normalise(postcode);
            changes.put("home_postcode", postcode.isEmpty() ? null : postcode);
            changes.set("geo", postcode.isEmpty() ? null : geocode(postcode));
        }
        if (changes.has("email")) { // the login name changes with it; "" or null removes it
            String email = changes.get("email").asText("").trim();
            Long owner = emails.get(emailKey(email));
            if (owner != null && owner != user.id) {
                throw invalid("This email is already registered");
            }
            changes.put("email", email.isEmpty() ? null : email);
            emails.values().removeIf(id -> id == user.id);
            if (!email.isEmpty()) {
                emails.put(emailKey(email), user.id);
            }
        }
        changes.fields().forEachRemaining(e -> {
            if (e.getValue().isNull()) {
                user.fields.remove(e.getKey());
            } else {
                user.fields.set(e.getKey(), e.getValue());
            }
        });
        return ok(ok());
    }

    private ObjectNode geocode(String postcode) {
        Postcodes.District d = postcodes.find(postcode);
        if (d == null) {
            throw invalid("Unknown postcode");
        }
        return JSON.createObjectNode()
                .put("display", d.district() + ", " + d.town())
                .put("display_full", postcode + ", " + d.area() + ", " + d.town() + ", United Kingdom")
                .put("display_short", d.district())
                .put("lat", d.lat())
                .put("lng", d.lng());
    }

    /** A geo sent by the client: null, or an object with numeric lat and lng. */
    private static JsonNode clientGeo(JsonNode geo) {
        if (geo.isNull()) {
            return geo;
        }
        if (!geo.isObject() || !geo.path("lat").isNumber() || !geo.path("lng").isNumber()
                || Math.abs(geo.get("lat").asDouble()) > 90 || Math.abs(geo.get("lng").asDouble()) > 180) {
            throw invalid("geo must have a numeric lat and lng");
        }
        ObjectNode n = JSON.createObjectNode();
        for (String field : List.of("display", "display_full", "display_short")) {
            if (geo.hasNonNull(field)) {
                n.put(field, geo.get(field).asText());
            }
        }
        return n.put("lat", geo.get("lat").asDouble()).put("lng", geo.get("lng").asDouble());
    }

    private static LocalDate parseDob(String dob) {
        try {
            return dob == null ? null : LocalDate.parse(dob, DOB);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static void readChild(Child child, JsonNode body) {
        String dob = text(body, "dob");
        if (!isEmpty(dob) && parseDob(dob) == null) {
            throw invalid("The date of birth must be yyyyMMdd");
        }
        String gender = text(body, "gender");
        child.name = text(body, "name");
        child.dob = isEmpty(dob) ? null : dob;
        child.isPublic = body.path("is_public").asBoolean(false);
        child.gender = "Male".equals(gender) || "Boy".equals(gender) ? "Male"
                : "Female".equals(gender) || "Girl".equals(gender) ? "Female" : "Unknown";
    }

    private Reply addChild(User user, JsonNode body) {
        Child child = new Child(nextChildId);
        readChild(child, body);
        nextChildId++;
        user.children.add(child);
        return ok(ok().put("child_id", child.id));
    }

    private Reply replaceChild(User user, JsonNode body) {
        int id = body.path("id").asInt(0);
        for (int i = 0; i < user.children.size(); i++) {
            if (user.children.get(i).id == id) {
                Child child = new Child(id);
                readChild(child, body);
                user.children.set(i, child);
                return ok(ok());
            }
        }
        throw invalid("You have no child with id " + id);
    }

    private Reply uploadAvatar(User user, JsonNode body) {
        String base64 = text(body, "avatar");
        byte[] bytes;
        try {
            bytes = isEmpty(base64) ? new byte[0] : Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw invalid("The picture is not valid base64");
        }
        if (bytes.length == 0) {
            throw invalid("The picture is empty");
        }
        String name = user.id + "-" + nextAvatarId++ + ".png";
        avatars.put(name, bytes);
        user.pictureUrl = baseUrl() + "/avatars/" + name;
        return ok(ok().put("url", user.pictureUrl));
    }

    private Reply avatar(String name) {
        byte[] bytes = avatars.get(name);
        if (bytes == null) {
            throw new ApiException(404, "No such picture: " + name);
        }
        return new Reply(200, "image/png", bytes, null);
    }

    // ---------------------------------------------------------------- search

    private static ObjectNode defaultSearchSettings() {
        ObjectNode n = JSON.createObjectNode().put("distance_from_me", DEFAULT_SEARCH_DISTANCE);
        for (String group : AGE_GROUPS) {
            n.put(group, true);
        }
        return n;
    }

    private Reply updateSearchSettings(User user, JsonNode body) {
        ObjectNode settings = user.searchSettings.deepCopy();
        JsonNode distance = body.get("distance_from_me");
        if (distance != null && !distance.isNull()) {
            if (!distance.isNumber() || distance.asDouble() < 0) {
                throw invalid("distance_from_me must be a number of metres");
            }
            settings.put("distance_from_me", distance.asDouble());
        }
        for (String group : AGE_GROUPS) {
            JsonNode v = body.get(group);
            if (v != null && !v.isNull()) {
                if (!v.isBoolean()) {
                    throw invalid(group + " must be true or false");
                }
                settings.put(group, v.asBoolean());
            }
        }
        user.searchSettings = settings;
        return ok(ok().set("settings", settings));
    }

    /** Great-circle (haversine) distance in metres, or null when either has no geo. */
    private static Double distance(User a, User b) {
        JsonNode g1 = a.fields.get("geo");
        JsonNode g2 = b.fields.get("geo");
        if (g1 == null || g2 == null) {
            return null;
        }
        double lat1 = Math.toRadians(g1.path("lat").asDouble());
        double lat2 = Math.toRadians(g2.path("lat").asDouble());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(g2.path("lng").asDouble() - g1.path("lng").asDouble());
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** The search setting naming the age group of a child born on dob. */
    static String ageGroup(LocalDate dob, LocalDate today) {
        if (dob.isAfter(today)) {
            return AGE_GROUPS[0];
        }
        long months = ChronoUnit.MONTHS.between(dob, today);
        int i = 1;
        while (months >= AGE_GROUP_UPPER_MONTHS[i]) {
            i++;
        }
        return AGE_GROUPS[i];
    }

    private boolean blockedEitherWay(User a, User b) {
        return a.blocked.contains(b.id) || b.blocked.contains(a.id);
    }

    private Reply search(User me, String pageParam) {
        long page = 1;
        try {
            page = pageParam == null ? 1 : Math.max(1, Long.parseLong(pageParam.trim()));
        } catch (NumberFormatException e) {
            throw invalid("page must be a number");
        }
        double maxDistance = me.searchSettings.path("distance_from_me").asDouble();
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        List<User> hits = new ArrayList<>();
        Map<Long, Double> distances = new HashMap<>();
        for (User other : users.values()) {
            Double d = other == me ? null : distance(me, other);
            if (d == null || d > maxDistance || blockedEitherWay(me, other)) {
                continue;
            }
            boolean hasChildInGroup = other.children.stream().map(c -> parseDob(c.dob)).anyMatch(dob ->
                    dob != null && me.searchSettings.path(ageGroup(dob, today)).asBoolean());
            if (hasChildInGroup) {
                hits.add(other);
                distances.put(other.id, d);
            }
        }
        hits.sort(Comparator.<User>comparingDouble(u -> distances.get(u.id)).thenComparingLong(u -> u.id));
        ObjectNode reply = ok();
        ArrayNode results = reply.putArray("results");
        long from = (page - 1) * SEARCH_PAGE_SIZE;
        for (long i = from; i < hits.size() && i < from + SEARCH_PAGE_SIZE; i++) {
            results.add(publicProfile(me, hits.get((int) i)));
        }
        if (results.size() > 0) { // the page after the last one comes back empty
            reply.put("next", baseUrl() + "/api/search?page=" + (page + 1));
        }
        return ok(reply);
    }

    // ---------------------------------------------------------------- chat

    private static String formatSent(long millis) {
        return SENT_OUT.format(Instant.ofEpochMilli(millis));
    }

    private ObjectNode messageJson(Message m, User viewer) {
        return JSON.createObjectNode()
                .put("id", String.valueOf(m.id))
                .<ObjectNode>set("from", chatUser(users.get(m.from), viewer))
                .put("body", m.body)
                .put("sent", formatSent(m.sent));
    }

    private static boolean between(Message m, User a, User b) {
        return (m.from == a.id && m.to == b.id) || (m.from == b.id && m.to == a.id);
    }

    private Reply sendMessage(User me, JsonNode body) {
        User to = findUser(text(body, "to"));
        if (to == null) {
            throw invalid("Unknown recipient");
        }
        if (to == me) {
            throw invalid("You cannot send a message to yourself");
        }
        if (blockedEitherWay(me, to)) {
            throw invalid("You cannot send messages to this user");
        }
        String text = text(body, "body");
        if (isEmpty(text)) {
            throw invalid("The message is empty");
        }
        long sent = Math.max(System.currentTimeMillis(), lastSent + 1);
        lastSent = sent;
        Message m = new Message(nextMessageId++, me.id, to.id, text, sent);
        messages.add(m);
        long now = System.currentTimeMillis();
        if (to.pendingPolls > 0 || (to.lastPollEnd > 0 && now - to.lastPollEnd <= ONLINE_WINDOW_MILLIS)) {
            to.queue.add(m);
            lock.notifyAll();
        }
        return ok(ok().put("id", String.valueOf(m.id)).put("sent", formatSent(sent)));
    }

    /** GET /chat: the caller's queued messages at once, else waits for one until the timeout. */
    private Reply longPoll(HttpExchange ex) {
        synchronized (lock) {
            User me = auth(ex, JSON.createObjectNode());
            int gen = generation;
            long deadline = System.currentTimeMillis() + longPollMillis;
            me.pendingPolls++;
            try {
                while (me.queue.isEmpty() && running && gen == generation && users.get(me.id) == me) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    lock.wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                me.pendingPolls--;
                me.lastPollEnd = System.currentTimeMillis();
            }
            ObjectNode reply = ok();
            ArrayNode out = reply.putArray("messages");
            if (gen == generation && users.get(me.id) == me) {
                while (!me.queue.isEmpty()) {
                    Message m = me.queue.poll();
                    m.read = true;
                    out.add(messageJson(m, me));
                }
            }
            return ok(reply);
        }
    }

    private Reply conversations(User me) {
        Map<Long, List<Message>> byPeer = new LinkedHashMap<>();
        for (Message m : messages) {
            if (m.from == me.id || m.to == me.id) {
                byPeer.computeIfAbsent(m.from == me.id ? m.to : m.from, k -> new ArrayList<>()).add(m);
            }
        }
        List<List<Message>> chats = new ArrayList<>(byPeer.values());
        chats.sort(Comparator.comparingLong((List<Message> c) -> c.get(c.size() - 1).sent).reversed());
        ObjectNode reply = ok();
        ArrayNode out = reply.putArray("chats");
        for (List<Message> chat : chats) {
            Message last = chat.get(chat.size() - 1);
            User peer = users.get(last.from == me.id ? last.to : last.from);
            if (peer == null || blockedEitherWay(me, peer)) {
                continue;
            }
            long unread = chat.stream().filter(m -> m.to == me.id && !m.read).count();
            out.addObject()
                    .<ObjectNode>set("user", chatUser(peer, me))
                    .put("lastMessage", last.body)
                    .put("last_message", formatSent(last.sent))
                    .put("message_count", chat.size())
                    .put("unreadedMessageCount", unread);
        }
        return ok(reply);
    }

    /**
     * A page of at most 20 messages between me and peer, newest first: before = the newest ones
     * sent before the timestamp, after = the ones right after it. "now" = after every message.
     */
    private Reply messagePage(User me, String peerId, String timestamp, boolean before) {
        User peer = requireUser(peerId);
        long ts;
        if (timestamp.equalsIgnoreCase("now")) {
            ts = Math.max(System.currentTimeMillis(), lastSent + 1);
        } else {
            try {
                ts = LocalDateTime.parse(timestamp.substring(0, Math.min(19, timestamp.length())), SENT_IN)
                        .toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (DateTimeParseException e) {
                throw invalid("The timestamp must be yyyyMMdd'T'HHmmss.SSS'Z' or now");
            }
        }
        List<Message> window = new ArrayList<>();
        for (Message m : messages) {
            if (between(m, me, peer) && (before ? m.sent < ts : m.sent > ts)) {
                window.add(m);
            }
        }
        boolean more = window.size() > MESSAGE_PAGE_SIZE;
        List<Message> page = before
                ? window.subList(Math.max(0, window.size() - MESSAGE_PAGE_SIZE), window.size())
                : window.subList(0, Math.min(MESSAGE_PAGE_SIZE, window.size()));
        ObjectNode reply = ok();
        ArrayNode out = reply.putArray("messages");
        for (int i = page.size() - 1; i >= 0; i--) {
            Message m = page.get(i);
            if (m.to == me.id) {
                m.read = true;
            }
            out.add(messageJson(m, me));
        }
        return ok(reply.put("more_messages", more));
    }

    // ---------------------------------------------------------------- social sign-in and OAuth

    private Reply socialConnect(HttpExchange ex, JsonNode body, boolean linkedin) {
        String accessToken = text(body, "auth_token");
        if (isEmpty(accessToken)) {
            throw invalid("The social access token is missing");
        }
        String identity = accessToken; // a Facebook token names its Facebook user
        if (linkedin) {
            Long expiry = linkedinTokens.get(accessToken);
            if (expiry == null || expiry < System.currentTimeMillis()) {
                throw invalid("Invalid LinkedIn access token");
            }
            // Every valid LinkedIn token maps to this one member. With LinkedIn, a token belongs
            // to whichever member signed in and granted access, so two different members never
            // share an identity there.
            identity = linkedinMember;
        }
        User owner = null;
        for (User u : users.values()) {
            if (identity.equals(linkedin ? u.linkedinId : u.facebookId)) {
                owner = u;
            }
        }
        String network = linkedin ? "LinkedIn" : "Facebook";
        if (sessionToken(ex, body) != null) {
            User me = auth(ex, body);
            if (owner != null && owner != me) {
                throw invalid("This " + network + " account is connected to another user");
            }
            setIdentity(me, identity, linkedin);
            return ok(ok().put("auth_token", sessionToken(ex, body)).put("is_new_user", false));
        }
        boolean isNew = owner == null;
        if (isNew) {
            owner = newUser();
            setIdentity(owner, identity, linkedin);
        }
        return ok(ok().put("auth_token", newSession(owner)).put("is_new_user", isNew));
    }

    private static void setIdentity(User user, String identity, boolean linkedin) {
        if (linkedin) {
            user.linkedinId = identity;
        } else {
            user.facebookId = identity;
        }
    }

    /**
     * LinkedIn's authorization endpoint shows a sign-in and consent page and requires
     * response_type=code and a scope. This stub reads neither parameter and answers at once with a
     * redirect that carries a new code.
     */
    private Reply linkedinAuthorize(Map<String, String> query) {
        String redirectUri = query.get("redirect_uri");
        String clientId = query.get("client_id");
        if (isEmpty(redirectUri) || isEmpty(clientId)) {
            return Reply.json(400, JSON.createObjectNode().put("error", "invalid_request")
                    .put("error_description", "redirect_uri and client_id are required"));
        }
        String code = randomToken(16);
        // Codes stay valid until they are exchanged or reset() runs. LinkedIn's authorization
        // codes expire about thirty minutes after they are issued.
        linkedinCodes.put(code, new OAuthCode(clientId, redirectUri));
        String state = query.get("state");
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + encode(code)
                + (state == null ? "" : "&state=" + encode(state));
        return new Reply(302, null, new byte[0], location);
    }

    private Reply linkedinAccessToken(Map<String, String> form) {
        String code = form.get("code");
        OAuthCode issued = code == null ? null : linkedinCodes.get(code);
        // LinkedIn's token endpoint requires both client_id and client_secret. This stub never
        // reads client_secret, and it checks client_id only when the form sends one.
        if (!"authorization_code".equals(form.get("grant_type")) || issued == null
                || !issued.redirectUri().equals(form.get("redirect_uri"))
                || (form.get("client_id") != null && !issued.clientId().equals(form.get("client_id")))) {
            return Reply.json(400, JSON.createObjectNode().put("error", "invalid_grant"));
        }
        linkedinCodes.remove(code);
        String token = randomToken(32);
        linkedinTokens.put(token, System.currentTimeMillis() + LINKEDIN_TOKEN_SECONDS * 1000);
        return Reply.json(200, JSON.createObjectNode().put("access_token", token)
                .put("expires_in", LINKEDIN_TOKEN_SECONDS));
    }
}

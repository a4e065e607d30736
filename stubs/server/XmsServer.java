// Stand-in for the app's chat backend, which can't be had: a small in-memory server that speaks the
// line protocol on a socket and the REST API over HTTP, both on 127.0.0.1 (see SocketGateway, RestApi).
// Start: java -cp <classes> server.XmsServer <restPort> <socketPort>
package server;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The store of users, tokens, numbers, contacts, outboxes, groups and media, shared by both sides.
 * Every access is synchronized on the server.
 */
public final class XmsServer {

    static final String HOST = "127.0.0.1";
    /** How often a device with push checks that its push messages still arrive, in seconds. */
    static final int HEARTBEAT_SECONDS = 900;
    private static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, User> users = new HashMap<>();
    final Map<String, User> byKey = new HashMap<>();
    final Map<String, User> byToken = new HashMap<>();
    final Map<String, User> byPhone = new HashMap<>();
    final Map<String, User> byHash = new HashMap<>();
    final Map<String, Group> groups = new HashMap<>();
    /** Verification codes by telephone number. */
    final Map<String, String> codes = new HashMap<>();
    final Map<String, Media> media = new HashMap<>();
    /** The operator's co-branding files (logo.png, splash_logo.png, ...) for users with SMS forwarding. */
    final Map<String, byte[]> cobranding = new LinkedHashMap<>();
    /** Google's side: the Google account id behind each access token, and the user each Google id is linked to. */
    final Map<String, String> googleIds = new HashMap<>();
    final Map<String, User> byGoogleId = new HashMap<>();
    /** Facebook's side: its accounts by access token ({id, name}), and the user each Facebook id is linked to. */
    final Map<String, String[]> facebookAccounts = new HashMap<>();
    final Map<String, User> byFacebookId = new HashMap<>();
    /** The mails the server sent, by address: what a mailbox would hold. */
    final Map<String, List<String>> mails = new HashMap<>();
    /** Ids run from 10000001 on: the app takes an id of 8 characters or fewer for a broken one. */
    private int nextId = 10000000;

    private final SocketGateway gateway;
    private final RestApi rest;

    private XmsServer(int restPort, int socketPort) throws IOException {
        gateway = new SocketGateway(this, socketPort);
        rest = new RestApi(this, restPort);
    }

    /** Starts both sides; a port of 0 picks a free one. */
    public static XmsServer start(int restPort, int socketPort) throws IOException {
        XmsServer server = new XmsServer(restPort, socketPort);
        server.gateway.start();
        server.rest.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        XmsServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("XMS stand-in server: REST http://" + HOST + ":" + server.getRestPort()
                + ", socket " + HOST + ":" + server.getSocketPort());
    }

    public int getRestPort() {
        return rest.getPort();
    }

    public int getSocketPort() {
        return gateway.getPort();
    }

    /** The last mail sent to the address, or null. */
    public synchronized String lastMailTo(String address) {
        List<String> box = mails.get(address);
        return box == null ? null : box.get(box.size() - 1);
    }

    /** The profile picture URL of the user with this number, or null. */
    public synchronized String pictureOf(String phone) {
        User u = byPhone.get(normalize(phone));
        return u == null ? null : u.pictureUrl;
    }

    /** The operator hands in a co-branding file; the server bundles them for the apps. */
    public synchronized void addCobranding(String fileName, byte[] data) {
        cobranding.put(fileName, data);
    }

    /** The virtual number of the user with this number, while SMS forwarding is on; or null. */
    public synchronized String virtualNumber(String phone) {
        User u = byPhone.get(normalize(phone));
        return u == null ? null : u.virtualNumber;
    }

    /** The web login code last given to the user with this number, or null. */
    public synchronized String webLoginCode(String phone) {
        User u = byPhone.get(normalize(phone));
        return u == null ? null : u.webCode;
    }

    /** The push destination registered by the user with this number, or null. */
    public synchronized String pushDestination(String phone) {
        User u = withNumber(phone);
        return u == null ? null : u.pushDestination;
    }

    /** The user whose verified number has the digits of phone. */
    private User withNumber(String phone) {
        for (User u : users.values()) {
            if (u.phone != null && u.phone.replaceAll("[^0-9]", "").equals(phone.replaceAll("[^0-9]", ""))) {
                return u;
            }
        }
        return null;
    }

    /** Whether the user with this number has a bound session. */
    public synchronized boolean online(String phone) {
        User u = withNumber(phone);
        return u != null && !u.conns.isEmpty();
    }

    /** The push messages (intent extras, as the push service delivers them) sent to this number's device. */
    public synchronized List<Map<String, String>> pushes(String phone) {
        User u = withNumber(phone);
        return u == null ? List.of() : new ArrayList<>(u.pushes);
    }

    public void stop() {
        rest.stop();
        gateway.stop();
    }

    // ---- model

    static final class User {
        final String id;
        final String key;
        String secret;
        String token;
        String phone;
        String name = "";
        final String pin;
        String pictureUrl;
        String email;
        boolean emailVerified;
        String emailCode;
        String webCode;
        /** The number whose SMS reach this user, while forwarding is on. */
        String virtualNumber;
        /** The SMS reported as received at the virtual number: "from: text". */
        final List<String> forwardedSms = new ArrayList<>();
        long pictureTime;
        /** The feature bits the user's app gave at its last bind. */
        String capabilities = "0";
        /** USER, or ANONYMOUS for an invitee who has no device here (see anonymous). */
        String type = "USER";
        final Set<String> contacts = new LinkedHashSet<>();
        final Set<String> muted = new LinkedHashSet<>();
        /** The users this one has blocked: their chat items are not delivered to it. */
        final Set<String> blocked = new LinkedHashSet<>();
        /** Numbers of the uploaded address books, with the names given there. */
        final Map<String, String> book = new HashMap<>();
        /** Numbers the user has invited by an SMS of its own (invite/client-sms.json). */
        final Set<String> invited = new LinkedHashSet<>();
        final Map<String, String> settings = new HashMap<>();
        final List<Event> outbox = new ArrayList<>();
        final List<SocketGateway.Conn> conns = new CopyOnWriteArrayList<>();
        long lastSeq;
        long lastSeen;
        double[] location;
        long locationUntil;
        /** The Google and Facebook access tokens uploaded for importing the user's friends there. */
        String googleToken;
        String facebookToken;
        /** The push destination (GCM registration id) the client registered. */
        String pushDestination;
        /** The push messages sent to the push destination: events that found no bound session, heartbeats. */
        final List<Map<String, String>> pushes = new ArrayList<>();

        User(String id, String key, String secret, String pin) {
            this.id = id;
            this.key = key;
            this.secret = secret;
            this.pin = pin;
        }
    }

    static final class Event {
        final long seq;
        final int type;
        final String line;
        boolean sent;

        Event(long seq, int type, String line) {
            this.seq = seq;
            this.type = type;
            this.line = line;
        }
    }

    static final class Group {
        final String id;
        final String conversation;
        String name;
        String topic;
        final String creator;
        final Set<String> members = new LinkedHashSet<>();
        /** The group's widgets by network id. */
        final Map<String, Widget> widgets = new LinkedHashMap<>();

        Group(String id, String conversation, String name, String topic, String creator) {
            this.id = id;
            this.conversation = conversation;
            this.name = name;
            this.topic = topic;
            this.creator = creator;
        }
    }

    /** A web widget in a group: its kind, the creator's id for it, the network id and its last text. */
    static final class Widget {
        final String networkId;
        final String id;
        final String type;
        String message = "";
        String caption = "";

        Widget(String networkId, String id, String type) {
            this.networkId = networkId;
            this.id = id;
            this.type = type;
        }
    }

    /** The kinds of widget that groups can create: type, name, description. */
    static final String[][] WIDGET_KINDS = {{"note", "Note", "A note that everyone in the group can read"}};

    static final class Media {
        final byte[] data;
        final String type;

        Media(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    // ---- store

    synchronized String nextId(String prefix) {
        return prefix + (++nextId);
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    synchronized User register(String key, String secret) {
        if (byKey.containsKey(key)) {
            return null;
        }
        User u = new User(nextId("u"), key, secret, digits(8));
        users.put(u.id, u);
        byKey.put(key, u);
        return u;
    }

    /**
     * Issues a new token "tokenId|base64url(userId)|40 hex" and drops the old one; null when key or
     * secret is wrong.
     */
    synchronized User authorize(String key, String secret) {
        User u = byKey.get(key);
        if (u == null || !u.secret.equals(secret)) {
            return null;
        }
        if (u.token != null) {
            byToken.remove(u.token);
        }
        u.token = random(8) + "|" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(u.id.getBytes(StandardCharsets.UTF_8)) + "|" + random(20);
        byToken.put(u.token, u);
        return u;
    }

    synchronized User byToken(String token) {
        return token == null ? null : byToken.get(token);
    }

    /** Keeps the leading '+' and the digits; "00" becomes '+'. */
    static String normalize(String phone) {
        if (phone == null) {
            return null;
        }
        String d = phone.replaceAll("[^0-9]", "");
        if (phone.trim().startsWith("+")) {
            return "+" + d;
        }
        return d.startsWith("00") ? "+" + d.substring(2) : d;
    }

    /**
     * Gives the number to the user. A former owner is told with 507; users whose address books
     * hold the number and the new owner find each other.
     */
    synchronized void verifyPhone(User u, String phone) {
        phone = normalize(phone);
        User old = byPhone.get(phone);
        if (old != null && old != u) {
            old.phone = null;
            post(old, 507, true, "errorType", "phone_purged", "errorCode", "phone_purged", "errorId", "507",
                    "errorMessage", "The number was verified by another account", "phone", phone);
        }
        if (u.phone != null) {
            byPhone.remove(u.phone);
        }
        u.phone = phone;
        byPhone.put(phone, u);
        for (User other : users.values()) {
            if (other != u && other.book.containsKey(phone)) {
                connect(other, u, null);
            }
        }
    }

    /**
     * Makes a and b contacts of each other and tells both with 100; cid goes to a's copy.
     */
    synchronized void connect(User a, User b, String cid) {
        a.contacts.add(b.id);
        b.contacts.add(a.id);
        post(a, 100, true, contactFields(b, a, cid));
        post(b, 100, true, contactFields(a, b, null));
    }

    /** The fields of contact c as viewer sees it, for events 100, 103 and 108. */
    synchronized String[] contactFields(User c, User viewer, String cid) {
        String bookName = c.phone == null ? null : viewer.book.get(c.phone);
        List<String> kv = new ArrayList<>(List.of("uid", c.id, "name", bookName != null ? bookName : c.name,
                "registered_name", c.name, "phone", c.phone == null ? "" : c.phone, "type", c.type,
                "blocked", "false", "account_deleted", "false", "contact_request", "false"));
        if (c.pictureUrl != null) {
            kv.addAll(List.of("dp_url", c.pictureUrl));
        }
        if (cid != null) {
            kv.addAll(List.of("cid", cid));
        }
        return kv.toArray(new String[0]);
    }

    /**
     * The invitee of an anonymous conversation: a user without a device, known by number, whom the
     * inviter gets as an ANONYMOUS contact (100). What is sent to it waits in its outbox.
     */
    synchronized User anonymous(User inviter, String phone, String name) {
        User a = null;
        for (String id : inviter.contacts) {
            User c = users.get(id);
            if ("ANONYMOUS".equals(c.type) && c.phone.equals(normalize(phone))) {
                a = c;
            }
        }
        if (a == null) {
            a = new User(nextId("a"), null, null, digits(8));
            a.type = "ANONYMOUS";
            a.phone = normalize(phone);
            a.name = name == null ? "" : name;
            users.put(a.id, a);
            inviter.contacts.add(a.id);
            a.contacts.add(inviter.id);
        }
        post(inviter, 100, true, contactFields(a, inviter, null));
        return a;
    }

    synchronized Group createGroup(User creator, String name, String topic, Iterable<String> members) {
        Group g = new Group(nextId("g"), nextId("c"), name, topic, creator.id);
        g.members.add(creator.id);
        for (String m : members) {
            if (users.containsKey(m)) {
                g.members.add(m);
            }
        }
        groups.put(g.id, g);
        return g;
    }

    synchronized String[] groupFields(Group g, String cid) {
        List<String> kv = new ArrayList<>(List.of("from", g.id, "topic", g.topic == null ? "" : g.topic,
                "group_name", g.name == null ? "" : g.name, "conversationid", g.conversation,
                "originalsender", g.creator, "participants", String.join(",", g.members),
                "timestamp", String.valueOf(System.currentTimeMillis())));
        if (cid != null) {
            kv.addAll(List.of("cid", cid));
        }
        return kv.toArray(new String[0]);
    }

    // ---- events

    /**
     * Sends event type to every bound session of u as "type:seq:::k=v;..." with a per-user
     * increasing seq. A kept event stays in u's outbox until acked and is resent on the next bind.
     */
    synchronized void post(User u, int type, boolean keep, String... kv) {
        u.lastSeq = Math.max(System.currentTimeMillis(), u.lastSeq + 1);
        StringBuilder line = new StringBuilder().append(type).append(':').append(u.lastSeq).append(":::");
        for (int i = 0; i + 1 < kv.length; i += 2) {
            line.append(kv[i]).append('=').append(encode(kv[i + 1])).append(';');
        }
        Event e = new Event(u.lastSeq, type, line.toString());
        for (SocketGateway.Conn c : u.conns) {
            e.sent |= c.write(e.line);
        }
        if (keep) {
            u.outbox.add(e);
        }
        if (!e.sent && keep && u.pushDestination != null) {
            Map<String, String> push = new LinkedHashMap<>();
            push.put("e_type", String.valueOf(type));
            for (int i = 0; i + 1 < kv.length; i += 2) {
                String extra = PUSH_EXTRAS.get(kv[i]);
                if (extra != null) {
                    push.put(extra, kv[i + 1]);
                }
            }
            u.pushes.add(push);
        }
    }

    /** Event fields by the push extra that carries each of them. */
    private static final Map<String, String> PUSH_EXTRAS = Map.of("from", "e_user", "name", "e_name", "msgid", "e_msgid",
            "message", "e_message", "contenttype", "e_content_type", "url", "e_url", "originalsender", "e_originalsender",
            "conversationid", "e_conversationid", "topic", "e_topic", "group_name", "e_groupname");

    /** Sends the outbox to a session that has just bound. */
    synchronized void flush(User u, SocketGateway.Conn c) {
        for (Event e : u.outbox) {
            e.sent |= c.write(e.line);
        }
    }

    synchronized void ack(User u, long seq) {
        for (Iterator<Event> it = u.outbox.iterator(); it.hasNext(); ) {
            if (it.next().seq <= seq) {
                it.remove();
            }
        }
    }

    /** Counts of the queued events by type, split into never sent and sent but not acked. */
    synchronized Map<String, Object> waitingCounts(User u) {
        Map<String, Object> unsent = new LinkedHashMap<>();
        Map<String, Object> unacked = new LinkedHashMap<>();
        for (Event e : u.outbox) {
            Map<String, Object> m = e.sent ? unacked : unsent;
            String k = String.valueOf(e.type);
            m.put(k, String.valueOf(Integer.parseInt((String) m.getOrDefault(k, "0")) + 1));
        }
        Map<String, Object> counts = new LinkedHashMap<>();
        counts.put("unsent", unsent);
        counts.put("unacked", unacked);
        return counts;
    }

    /** Values go on the wire percent-encoded in UTF-8, so each line stays ASCII. */
    static String encode(String v) {
        return URLEncoder.encode(v == null ? "" : v, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String decode(String v) {
        try {
            return URLDecoder.decode(v, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return v;
        }
    }
}

// Stand-in for the app's chat backend: the socket side. One line per message: actions
// "k=v;...;" from the client, "#k=v;...;" results matched on e_cid, and events
// "type:seq:account:network:k=v;..." kept per user until acked.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class SocketGateway {

    private final XmsServer store;
    private final ServerSocket serverSocket;

    SocketGateway(XmsServer store, int port) throws IOException {
        this.store = store;
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName(XmsServer.HOST));
    }

    int getPort() {
        return serverSocket.getLocalPort();
    }

    void start() {
        Thread t = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Conn c = new Conn(serverSocket.accept());
                    Thread reader = new Thread(c, "xms-conn");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "xms-accept");
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignore) {
        }
        synchronized (store) {
            for (XmsServer.User u : store.users.values()) {
                for (Conn c : u.conns) {
                    c.close();
                }
            }
        }
    }

    /** One client connection: reads action lines and answers each with a result line. */
    final class Conn implements Runnable {
        private final Socket socket;
        private final OutputStream out;
        private String challenge;
        XmsServer.User user;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized boolean write(String line) {
            try {
                out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }

        @Override
        public void run() {
            try (InputStream in = socket.getInputStream()) {
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                for (int b; (b = in.read()) != -1; ) {
                    if (b != '\n') {
                        line.write(b);
                        continue;
                    }
                    String text = line.toString(StandardCharsets.ISO_8859_1).trim();
                    line.reset();
                    if (!text.isEmpty()) {
                        Map<String, String> a = parse(text);
                        try {
                            handle(a);
                        } catch (RuntimeException e) {
                            error(a, 400, "bad-request", String.valueOf(e));
                        }
                    }
                }
            } catch (IOException e) {
                // connection dropped
            } finally {
                close();
                synchronized (store) {
                    if (user != null) {
                        user.conns.remove(this);
                        user.lastSeen = System.currentTimeMillis();
                    }
                }
            }
        }

        private void result(Map<String, String> a, String... kv) {
            StringBuilder sb = new StringBuilder("#e_cid=").append(XmsServer.encode(a.get("e_cid")))
                    .append(";e_result=OK;");
            for (int i = 0; i + 1 < kv.length; i += 2) {
                sb.append(kv[i]).append('=').append(XmsServer.encode(kv[i + 1])).append(';');
            }
            write(sb.toString());
        }

        private void error(Map<String, String> a, int id, String code, String message) {
            write("#e_cid=" + XmsServer.encode(a.get("e_cid")) + ";e_result=KO;e_errorid=" + id + ";e_errorcode="
                    + code + ";e_errortype=" + code + ";e_errormessage=" + XmsServer.encode(message) + ";");
        }

        private void handle(Map<String, String> a) {
            String action = String.valueOf(a.get("e_action"));
            synchronized (store) {
                switch (action) {
                    case "handshake":
                    case "auth":
                        challenge = XmsServer.random(16);
                        result(a, "e_time", String.valueOf(System.currentTimeMillis()), "e_challenge", challenge,
                                "e_streamcompression", "0");
                        return;
                    case "challenge_response_bind":
                    case "challenge_response":
                    case "bind":
                        bind(a);
                        return;
                    case "ping":
                        result(a);
                        return;
                    default:
                        break;
                }
                if (user == null) {
                    error(a, 109, "unknown-token", "Not bound");
                } else {
                    act(action, a);
                }
            }
        }

        /** Finds the user whose token answers the challenge, or whose session hash is given. */
        private void bind(Map<String, String> a) {
            String response = a.get("e_response");
            XmsServer.User found = null;
            for (XmsServer.User u : store.byToken.values()) {
                if (u.token.equals(response) || challenge != null && respond(challenge, u.token).equals(response)) {
                    found = u;
                }
            }
            if (found == null && a.get("e_hash") != null) {
                found = store.byHash.get(a.get("e_hash"));
            }
            if (found == null) {
                error(a, 109, "unknown-token", "Unknown or expired token");
                return;
            }
            String hash = XmsServer.random(12);
            store.byHash.put(hash, found);
            user = found;
            if (a.get("e_capabilities") != null) {
                user.capabilities = a.get("e_capabilities");
            }
            user.conns.add(this);
            // A user whose SMS are forwarded learns the virtual number with each bind.
            // The settings name the push heartbeat interval, in seconds.
            String settings = "{\"push_heartbeat_interval\":\"" + XmsServer.HEARTBEAT_SECONDS + "\"}";
            result(a, user.virtualNumber == null ? new String[] {"e_hash", hash, "e_settings", settings}
                    : new String[] {"e_hash", hash, "e_settings", settings, "e_virtual_number", user.virtualNumber});
            store.flush(user, this);
        }

        private void act(String action, Map<String, String> a) {
            String cid = a.get("e_cid");
            XmsServer.User peer = store.users.get(a.get("e_user"));
            XmsServer.Group group = store.groups.get(a.get("e_user") != null ? a.get("e_user") : a.get("e_groupid"));
            switch (action) {
                case "ack":
                    store.ack(user, Long.parseLong(a.get("e_msgseq")));
                    break;
                case "unbind":
                    result(a);
                    close();
                    return;
                case "send_message":
                case "send_media":
                case "send_location":
                case "send_sticker":
                case "forward_contact":
                    if (!deliver(action, a, peer, group)) {
                        error(a, 404, "unknown-recipient", "No such user or group: " + a.get("e_user"));
                        return;
                    }
                    break;
                case "read_message":
                    if (peer != null) {
                        String ids = a.get("e_msgids");
                        store.post(peer, 202, true, "from", user.id, ids != null ? "msgids" : "msgid",
                                ids != null ? ids : a.get("e_msgid"), "timestamp", now());
                    }
                    break;
                case "typing":
                    if (peer != null) {
                        store.post(peer, 203, false, "from", user.id, "mode", a.get("e_mode"), "ttl",
                                String.valueOf(a.get("e_ttl")), "timestamp", now());
                    }
                    break;
                case "retrieve_contacts":
                    for (String id : user.contacts) {
                        store.post(user, 100, false, store.contactFields(store.users.get(id), user, cid));
                    }
                    for (XmsServer.Group g : store.groups.values()) {
                        if (g.members.contains(user.id)) {
                            store.post(user, 600, false, store.groupFields(g, cid));
                        }
                    }
                    break;
                case "univ_search":
                    XmsServer.User hit = search(a.get("e_searchval"));
                    if (hit != null && hit != user) {
                        result(a, "e_user", hit.id, "e_type", "USER");
                        return;
                    }
                    break;
                case "request_contact":
                case "accept_contact":
                case "undelete_contact":
                    if (peer == null) {
                        error(a, 404, "unknown-user", "No such user");
                        return;
                    }
                    if ("request_contact".equals(action)) {
                        store.connect(user, peer, cid);
                    } else {
                        user.contacts.add(peer.id);
                        store.post(user, "accept_contact".equals(action) ? 103 : 108, true,
                                store.contactFields(peer, user, cid));
                    }
                    break;
                case "reject_contact":
                case "block_contact":
                case "unblock_contact":
                case "delete_contact":
                    int code = Arrays.asList("delete_contact", "block_contact", "unblock_contact", "reject_contact")
                            .indexOf(action) + 104;
                    if ("delete_contact".equals(action)) {
                        user.contacts.remove(a.get("e_user"));
                    } else if ("block_contact".equals(action)) {
                        user.blocked.add(a.get("e_user"));
                    } else if ("unblock_contact".equals(action)) {
                        user.blocked.remove(a.get("e_user"));
                    }
                    store.post(user, code, true, "uid", a.get("e_user"), "cid", cid);
                    break;
                case "session_info":
                    if (peer != null) {
                        boolean online = !peer.conns.isEmpty();
                        store.post(user, 300, false, "uid", peer.id, "connected", String.valueOf(online),
                                "active", String.valueOf(online), "push_enabled", String.valueOf(peer.pushDestination != null), "capabilities", peer.capabilities,
                                "last_seen", String.valueOf(online ? System.currentTimeMillis() : peer.lastSeen),
                                "last_updated", now(), "cid", cid);
                    }
                    break;
                case "contact_push_settings":
                    if ("true".equals(a.get("e_mute"))) {
                        user.muted.add(a.get("e_user"));
                    } else {
                        user.muted.remove(a.get("e_user"));
                    }
                    break;
                case "push_settings":
                    user.pushDestination = a.get("e_pushdestination");
                    break;
                case "mark_invited":
                case "change_display_name":
                    break;
                case "create_group_conversation":
                    XmsServer.Group g = store.createGroup(user, a.get("e_groupname"), a.get("e_topic"),
                            split(a.get("e_participants")));
                    // the creator has its answer before the group's 600: the app opens the new chat on the 600 that follows it
                    result(a, "e_groupid", g.id, "e_conversationid", g.conversation);
                    for (String m : g.members) {
                        store.post(store.users.get(m), 600, true, store.groupFields(g, m.equals(user.id) ? cid : null));
                    }
                    return;
                case "create_widget":
                case "widget_notification":
                    if (group == null || !group.members.contains(user.id) || !widget(action, a, group)) {
                        error(a, 404, "unknown-widget", "No such group or widget");
                        return;
                    }
                    break;
                case "add_participants":
                case "leave_conversation":
                case "add_conversation":
                case "group_info":
                    if (group == null || !group.members.contains(user.id)) {
                        error(a, 404, "unknown-group", "No such group");
                        return;
                    }
                    changeGroup(action, a, group);
                    break;
                default:
                    error(a, 400, "unsupported", "Unsupported action " + action);
                    return;
            }
            result(a);
        }

        /** Sends a chat item to a peer (in event + echo) or to every member of a group. */
        private boolean deliver(String action, Map<String, String> a, XmsServer.User peer, XmsServer.Group group) {
            boolean video = String.valueOf(a.get("e_contenttype")).startsWith("video");
            int in = action.equals("send_message") ? 200 : action.equals("send_media") ? (video ? 230 : 210)
                    : action.equals("send_location") ? 240 : action.equals("send_sticker") ? 250 : 290;
            List<String> kv = new ArrayList<>(List.of("msgid", String.valueOf(a.get("e_msgid")),
                    "timestamp", now(), "read", "0"));
            String[][] names = {{"e_message", "message"}, {"e_mediaurl", "url"}, {"e_contenttype", "contenttype"},
                    {"e_filesize", "filesize"}, {"e_lat", "lat"}, {"e_lng", "lng"}, {"e_bundleid", "bundle_id"},
                    {"e_stickerid", "sticker_id"}, {"e_forwarded_contact", "forwarded_contact_user"}};
            for (String[] n : names) {
                if (a.get(n[0]) != null) {
                    kv.addAll(List.of(n[1], a.get(n[0])));
                }
            }
            XmsServer.User forwarded = store.users.get(a.get("e_forwarded_contact"));
            if (forwarded != null) {
                kv.addAll(List.of("forwarded_contact_name", forwarded.name, "forwarded_contact_pin", forwarded.pin));
            }
            if (group != null && group.members.contains(user.id)) {
                // group items are 205, 215/235, 245, 255, 295
                int code = in == 200 ? 205 : in + 5;
                kv.addAll(List.of("from", group.id, "originalsender", user.id, "conversationid", group.conversation));
                for (String m : group.members) {
                    store.post(store.users.get(m), code, true, kv.toArray(new String[0]));
                }
                return true;
            }
            if (peer == null) {
                return false;
            }
            if (peer.blocked.contains(user.id)) {
                // the peer has blocked the sender: the item is undeliverable
                store.post(user, 504, true, "errorType", "undeliverable", "errorCode", "undeliverable", "errorId", "504",
                        "errorMessage", "The message could not be delivered", "msgid", a.get("e_msgid"), "cid", a.get("e_cid"));
                return true;
            }
            String conversation = a.get("e_conversationid") != null ? a.get("e_conversationid") : "";
            kv.addAll(List.of("conversationid", conversation));
            List<String> in1 = new ArrayList<>(kv);
            in1.addAll(List.of("from", user.id));
            store.post(peer, in, true, in1.toArray(new String[0]));
            kv.addAll(List.of("to", peer.id, "cid", a.get("e_cid")));
            store.post(user, in + 1, true, kv.toArray(new String[0]));
            return true;
        }

        /**
         * Creates a widget in the group, or takes a widget's new text: the creator gets 271 (281 for
         * a change) with to=group, the other members 275 (285) with from=group.
         */
        private boolean widget(String action, Map<String, String> a, XmsServer.Group g) {
            boolean create = action.equals("create_widget");
            XmsServer.Widget w = create ? new XmsServer.Widget(store.nextId("w"), a.get("e_widget_id"), a.get("e_widget_type"))
                    : g.widgets.get(a.get("e_widget_network_id"));
            String[] kind = w == null ? null : RestApi.widgetKind(w.type);
            if (kind == null) {
                return false;
            }
            g.widgets.put(w.networkId, w);
            w.message = a.get("e_message") != null ? a.get("e_message") : w.message;
            w.caption = a.get("e_widget_wall_caption") != null ? a.get("e_widget_wall_caption") : w.caption;
            String base = "http://" + XmsServer.HOST + ":" + store.getRestPort() + "/widget/" + w.type;
            List<String> kv = new ArrayList<>(List.of("widget_id", w.id, "widget_network_id", w.networkId,
                    "widget_type", w.type, "widget_type_name", kind[1], "widget_icon_url", base + "/icon",
                    "widget_render_url", base + "/view", "message", w.message, "msgid", String.valueOf(a.get("e_msgid")),
                    "conversationid", g.conversation, "originalsender", user.id, "timestamp", now(), "read", "0"));
            for (String m : g.members) {
                List<String> event = new ArrayList<>(kv);
                event.addAll(List.of(m.equals(user.id) ? "to" : "from", g.id));
                store.post(store.users.get(m), (create ? 271 : 281) + (m.equals(user.id) ? 0 : 4), true,
                        event.toArray(new String[0]));
            }
            return true;
        }

        private void changeGroup(String action, Map<String, String> a, XmsServer.Group g) {
            String cid = a.get("e_cid");
            if (action.equals("group_info")) {
                store.post(user, 600, false, store.groupFields(g, cid));
            } else if (action.equals("add_conversation")) {
                g.topic = a.get("e_topic");
                for (String m : g.members) {
                    store.post(store.users.get(m), 600, true, store.groupFields(g, m.equals(user.id) ? cid : null));
                }
            } else if (action.equals("add_participants")) {
                List<String> added = new ArrayList<>();
                for (String id : split(a.get("e_participants"))) {
                    if (store.users.containsKey(id) && g.members.add(id)) {
                        added.add(id);
                    }
                }
                String[] kv = {"from", g.id, "conversationid", g.conversation, "originalsender", user.id,
                        "participants", String.join(",", added), "timestamp", now(), "cid", cid};
                for (String m : g.members) {
                    store.post(store.users.get(m), added.contains(m) ? 600 : 601, true,
                            added.contains(m) ? store.groupFields(g, null) : kv);
                }
            } else {
                g.members.remove(user.id);
                for (String m : g.members) {
                    store.post(store.users.get(m), 602, true, "from", g.id, "conversationid", g.conversation,
                            "originalsender", user.id, "participants", user.id, "timestamp", now());
                }
                store.post(user, 104, true, "uid", g.id, "type", "GROUP", "cid", cid);
            }
        }

        /** A user by PIN or by telephone number. */
        private XmsServer.User search(String value) {
            if (value == null) {
                return null;
            }
            for (XmsServer.User u : store.users.values()) {
                if (value.equalsIgnoreCase(u.pin)) {
                    return u;
                }
            }
            String phone = XmsServer.normalize(value);
            for (Map.Entry<String, XmsServer.User> e : store.byPhone.entrySet()) {
                if (e.getKey().equals(phone) || phone.length() > 5 && e.getKey().endsWith(phone.replaceFirst("^0+", ""))) {
                    return e.getValue();
                }
            }
            return null;
        }
    }

    /**
     * The answer to a bind challenge: hex HMAC-SHA1 of the challenge, keyed by the hex last part
     * of the access token.
     */
    static String respond(String challenge, String token) {
        try {
            String key = token.substring(token.lastIndexOf('|') + 1);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(fromHex(key), "HmacSHA1"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(challenge.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] fromHex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static Map<String, String> parse(String line) {
        Map<String, String> a = new HashMap<>();
        for (String pair : line.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                a.put(pair.substring(0, eq), XmsServer.decode(pair.substring(eq + 1)));
            }
        }
        return a;
    }

    static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        if (list != null) {
            for (String s : list.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis());
    }
}

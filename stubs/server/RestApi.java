// Stand-in for the app's chat backend: the REST side (identity, numbers, address books, profile,
// settings, location, invitations) and the media server. Answers are JSON objects; an error is an
// object with errorCode, errorType, errorId and errorMessage.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class RestApi {

    private static final Pattern VCARD = Pattern.compile("<vcard>(.*?)</vcard>", Pattern.DOTALL);
    private static final Pattern FN = Pattern.compile("<fn>\\s*<text>(.*?)</text>", Pattern.DOTALL);
    private static final Pattern TEL = Pattern.compile("<uri>tel:(.*?)</uri>", Pattern.DOTALL);

    private final XmsServer store;
    private final HttpServer http;
    /** Resumable uploads by token_id|signature: the bytes so far. */
    private final Map<String, ByteArrayOutputStream> transfers = new HashMap<>();
    private final Map<String, String[]> invitations = new HashMap<>();

    RestApi(XmsServer store, int port) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(XmsServer.HOST), port), 50);
        http.createContext("/", this::serve);
    }

    int getPort() {
        return http.getAddress().getPort();
    }

    void start() {
        http.start();
    }

    void stop() {
        http.stop(0);
    }

    /** A request: its path without "/api/N/" or "/sms/N/", and the query, form and multipart parameters. */
    private static final class Request {
        final HttpExchange exchange;
        final String path;
        final Map<String, String> params = new HashMap<>();
        byte[] body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.path = exchange.getRequestURI().getRawPath().replaceAll("^/+", "")
                    .replaceFirst("^(api|sms)/[^/]+/", "").replaceAll("/+", "/");
            addForm(exchange.getRequestURI().getRawQuery());
            body = exchange.getRequestBody().readAllBytes();
            if ("deflate".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                // zlib, as the client's ByteUtils.deflate writes it
                body = new InflaterInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                addForm(new String(body, StandardCharsets.ISO_8859_1));
            } else if (type.startsWith("multipart/form-data")) {
                addParts(type.substring(type.indexOf("boundary=") + 9));
            }
        }

        String get(String name) {
            return params.get(name);
        }

        private void addForm(String form) {
            if (form != null) {
                for (String pair : form.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        params.put(pair.substring(0, eq), XmsServer.decode(pair.substring(eq + 1)));
                    }
                }
            }
        }

        /** Form-data parts become parameters; the file part becomes the body. */
        private void addParts(String boundary) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            body = new byte[0];
            for (String part : all.split("--" + Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, split));
                String value = part.substring(split + 4);
                value = value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value;
                if (!name.find()) {
                    continue;
                }
                if (name.group(1).equals("multipartFile")) {
                    body = value.getBytes(StandardCharsets.ISO_8859_1);
                } else {
                    params.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Request r = new Request(exchange);
            Object answer;
            synchronized (store) {
                answer = route(r);
            }
            if (answer != null) {
                send(exchange, 200, "application/json; charset=UTF-8", json(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 200, "application/json; charset=UTF-8",
                    json(error(400, "bad-request", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** The address the client used for this server, e.g. "127.0.0.1:8080". */
    /** A number that the client verifies comes as country code and number, with or without '+'. */
    private static String fullNumber(String phone) {
        String n = XmsServer.normalize(phone);
        return n == null || n.isEmpty() || n.startsWith("+") ? n : "+" + n;
    }

    private static String host(Request r) {
        String host = r.exchange.getRequestHeaders().getFirst("Host");
        return host != null ? host : XmsServer.HOST + ":" + r.exchange.getLocalAddress().getPort();
    }

    /** Answers the request; null when the answer was written already. */
    private Object route(Request r) throws IOException {
        String p = r.path;
        switch (p) {
            case "register/client-generated.json": {
                XmsServer.User u = store.register(r.get("key"), r.get("secret"));
                return u == null ? error(112, "credentials-exist", "The key is already registered") : map("userId", u.id);
            }
            case "authorize/client-generated.json": {
                XmsServer.User u = store.authorize(r.get("key"), r.get("secret"));
                return u == null ? error(108, "user-unknown", "Wrong key or secret")
                        : map("access_token", u.token, "expires_in", "31536000");
            }
            case "check.json":
                return map("server", host(r).replaceFirst(":\\d+$", "") + ":" + store.getSocketPort());
            case "check":
                return map("server", "http://" + host(r));
            case "getMessage.json": {
                String code = store.codes.get(fullNumber(r.get("telephoneNumber")));
                return code == null ? error(404, "no-message", "No message for this number")
                        : map("message", "Your verification code is " + code);
            }
            case "download":
            case "thumb":
                download(r);
                return null;
            case "authorize/facebook.json": {
                // a Facebook account that no user has linked is not registered here
                String[] account = store.facebookAccounts.get(r.get("secret"));
                XmsServer.User u = account == null || !account[0].equals(r.get("key")) ? null : store.byFacebookId.get(account[0]);
                return u == null ? error(108, "not-registered", "No user has this Facebook account")
                        : map("access_token", u.token, "expires_in", "31536000");
            }
            case "oauth2/v1/userinfo":
                // Stand-in for Google's user info: each token that a device's account manager hands out
                // stands for one Google account.
                return map("id", store.googleIds.computeIfAbsent(r.get("access_token"), t -> XmsServer.digits(21)));
            default:
                if (p.startsWith("graph/")) {
                    return graph(r, p.replaceFirst("^graph/(v[0-9.]+/)?", ""));
                }
                if (p.matches("widget/[^/]+/(create|view)")) {
                    send(r.exchange, 200, "text/html; charset=UTF-8", widgetPage(r, p).getBytes(StandardCharsets.UTF_8));
                    return null;
                }
                if (p.startsWith("anonymous/") && invitations.containsKey(p.substring(10))) {
                    String[] i = invitations.get(p.substring(10));
                    StringBuilder page = new StringBuilder("Conversation invitation from " + store.users.get(i[0]).name
                            + " to " + i[2] + " (" + i[1] + ")");
                    // the messages the inviter has sent so far
                    for (XmsServer.Event e : store.users.get(i[3]).outbox) {
                        if (e.type == 200) {
                            page.append('\n').append(SocketGateway.parse(e.line.substring(e.line.indexOf(":::") + 3)).get("message"));
                        }
                    }
                    send(r.exchange, 200, "text/plain; charset=UTF-8", page.toString().getBytes(StandardCharsets.UTF_8));
                    return null;
                }
                break;
        }
        XmsServer.User u = store.byToken(r.get("access_token"));
        if (u == null) {
            return error(109, "unknown-token", "Unknown or expired access token");
        }
        if (p.startsWith("profilePicture/download/")) {
            return picture(r, store.users.get(p.substring(p.lastIndexOf('/') + 1)));
        }
        switch (p) {
            case "telephoneNumber/requestVerificationCode.json":
            case "telephoneNumber/requestClientVerificationCode.json": {
                XmsServer.User holder = store.byPhone.get(fullNumber(r.get("telephoneNumber")));
                if (holder != null && holder != u && store.byFacebookId.containsValue(holder)) {
                    // the number's account logs in with Facebook: its owner is to log in there, not take the number over
                    return map("errorCode", "other-credentials", "errorType", "other-credentials", "errorMessage",
                            "The number belongs to an account with other credentials",
                            "errorParameters", map("errorId", 320, "credentialTypes", "facebook"));
                }
                String code = XmsServer.digits(6);
                store.codes.put(fullNumber(r.get("telephoneNumber")), code);
                return p.contains("Client") ? map("code", code) : map();
            }
            case "telephoneNumber/verify.json": {
                String phone = fullNumber(r.get("telephoneNumber"));
                String code = phone == null ? null : store.codes.get(phone);
                // The code itself (sent by SMS) or, for a code the client sent itself, its MAC keyed
                // by the access token (SmsCodeListener).
                String given = String.valueOf(r.get("verificationCode"));
                if (code == null || !given.equals(code) && !given.equals(SocketGateway.respond(code, u.token))) {
                    return error(313, "invalid-code", "Wrong verification code");
                }
                store.codes.remove(phone);
                store.verifyPhone(u, phone);
                return map();
            }
            case "telephoneNumber/directVerification.json": {
                String phone = fullNumber(r.get("telephoneNumber"));
                XmsServer.User owner = store.byPhone.get(phone);
                if (phone == null || phone.isEmpty() || owner != null && owner != u) {
                    return error(342, "direct-verification-impossible", "Verify this number by SMS");
                }
                store.verifyPhone(u, phone);
                return map();
            }
            case "telephoneNumber/verifiedNumbers.json":
                return map("tel", u.phone == null ? List.of() : List.of(u.phone));
            case "services/validatePhoneNumbers.json": {
                Map<String, Object> valid = new LinkedHashMap<>();
                for (String n : SocketGateway.split(r.get("telephoneNumbers"))) {
                    String e164 = XmsServer.normalize(n);
                    // At least seven digits, as the shortest numbers have: a PIN such as 00386029 is no number.
                    if (e164.startsWith("+") && e164.length() > 7) {
                        valid.put(n, e164);
                    }
                }
                return map("validatedNumbers", valid);
            }
            case "addressBook/upload.json":
                return uploadBook(r, u);
            case "google/googleParams.json":
                return map("scopes", "https://www.google.com/m8/feeds,https://www.googleapis.com/auth/userinfo.profile");
            case "register/google.json": {
                // The Google account is linked to the caller's account, unless another account holds it.
                XmsServer.User owner = store.byGoogleId.putIfAbsent(r.get("key"), u);
                return owner != null && owner != u ? error(112, "credentials-exist", "The Google account is linked to another user")
                        : map("userId", u.id);
            }
            case "register/facebook.json": {
                // The Facebook account of the token is linked to the caller's account, unless another account holds it.
                String[] account = store.facebookAccounts.get(r.get("secret"));
                if (account == null || !account[0].equals(r.get("key"))) {
                    return error(401, "invalid-credentials", "Not a Facebook access token of this account");
                }
                XmsServer.User owner = store.byFacebookId.putIfAbsent(account[0], u);
                return owner != null && owner != u ? error(112, "credentials-exist", "The Facebook account is linked to another user")
                        : map("userId", u.id);
            }
            case "facebook/upload.json":
                u.facebookToken = r.get("facebookAccessToken");
                return map();
            case "google/upload.json":
                u.googleToken = r.get("googleAccessToken");
                return map();
            case "waitingMessageCount.json":
                return map("messageCount", store.waitingCounts(u));
            case "weblogin/getcode.json": {
                u.webCode = XmsServer.random(3).toUpperCase();
                return map("code", u.webCode, "ttl", 5);
            }
            case "push/heartbeat.json":
                if (u.pushDestination == null || !u.pushDestination.equals(r.get("pushDestination"))) {
                    return error(309, "unknown-push-destination", "The push destination is not registered");
                }
                // The payload comes back to the device as a push message.
                u.pushes.add(Map.of("payload", String.valueOf(r.get("payload"))));
                return map();
            case "push/settings/contacts.json":
                return map("contents", List.of(map("muted", u.muted.contains(r.get("networkId")))));
            case "me/demographics.json":
                if ("POST".equals(r.exchange.getRequestMethod())) {
                    u.name = r.get("name") != null ? r.get("name") : u.name;
                    return map();
                }
                String[] names = u.name.split(" ", 2);
                return map("name", u.name, "first_name", names[0], "last_name", names.length > 1 ? names[1] : "",
                        "pin", u.pin);
            case "me/clientsettings/shared.json":
                if ("POST".equals(r.exchange.getRequestMethod())) {
                    r.params.keySet().removeAll(List.of("cid", "client_id", "access_token", "clientSessionHash", "eserverhash"));
                    u.settings.putAll(r.params);
                    return map();
                }
                return new LinkedHashMap<String, Object>(u.settings);
            case "location/share.json":
                return shareLocation(r, u);
            case "me/secondDegree.json":
                return secondDegree(u);
            case "emailAddress/requestVerificationCode.json":
                return sendEmailCode(r, u);
            case "emailAddress/verify.json": {
                String email = r.get("emailAddress");
                if (u.emailVerified && email.equals(u.email)) {
                    return error(319, "already-verified", "The address is verified already");
                }
                if (!email.equals(u.email) || !String.valueOf(r.get("verificationCode")).equals(u.emailCode)) {
                    return error(313, "invalid-code", "Wrong verification code");
                }
                u.emailVerified = true;
                u.emailCode = null;
                return map();
            }
            case "emailAddress/latest.json":
                return u.email == null ? map() : map("emailAddress", u.email, "verified", String.valueOf(u.emailVerified));
            case "cobranding/sms/download.json": {
                if (u.virtualNumber == null || store.cobranding.isEmpty()) {
                    send(r.exchange, 404, "text/plain", "No co-branding".getBytes(StandardCharsets.UTF_8));
                    return null;
                }
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                try (ZipOutputStream out = new ZipOutputStream(zip)) {
                    for (Map.Entry<String, byte[]> file : store.cobranding.entrySet()) {
                        out.putNextEntry(new ZipEntry("cobranding/" + file.getKey()));
                        out.write(file.getValue());
                    }
                }
                send(r.exchange, 200, "application/zip", zip.toByteArray());
                return null;
            }
            case "smstest/36/registration.json":
                // "XMS ON" from a number gives the user a virtual number that forwards to it; "XMS OFF" ends it.
                u.virtualNumber = "XMS ON".equals(r.get("body")) ? "+3197" + XmsServer.digits(8) : null;
                return map();
            case "smstest/36/smsReceived.json":
                if (u.virtualNumber == null || !u.virtualNumber.equals(r.get("to"))) {
                    return error(404, "no-virtual-number", "No SMS forwarding to this number");
                }
                u.forwardedSms.add(r.get("from") + ": " + r.get("body"));
                return map();
            case "profilePicture/upload.json":
                u.pictureUrl = r.get("url");
                u.pictureTime = System.currentTimeMillis();
                return map();
            case "profilePicture/delete.json":
                u.pictureUrl = null;
                return map();
            case "invite/sms-credit.json":
                // No SMS gateway stands behind this server, so it sends no SMS: the client sends its own.
                return map("smsCredits", "0");
            case "invite/client-sms.json":
                for (String n : SocketGateway.split(r.get("inviteeTelephoneNumbers"))) {
                    u.invited.add(XmsServer.normalize(n));
                }
                return map();
            case "anonymous/session_url.json": {
                String token = XmsServer.random(8);
                XmsServer.User invitee = store.anonymous(u, r.get("inviteeTelephoneNumber"), r.get("inviteeName"));
                invitations.put(token, new String[] {u.id, r.get("inviteeTelephoneNumber"), r.get("inviteeName"), invitee.id});
                return map("url", "http://" + host(r) + "/anonymous/" + token);
            }
            case "widgets": {
                List<Object> kinds = new ArrayList<>();
                for (String[] k : XmsServer.WIDGET_KINDS) {
                    String base = "http://" + host(r) + "/widget/" + k[0];
                    kinds.add(map("widget_type", k[0], "name", k[1], "description", k[2], "icon_url", base + "/icon",
                            "create_url", base + "/create"));
                }
                return map("contents", map("widgets", kinds));
            }
            case "upload":
                return map("mediaUrl", storeMedia(r, r.body, mediaType(r)));
            case "resumable-upload":
                return resumable(r);
            default:
                if (p.startsWith("widgetsForGroup/") && store.groups.containsKey(p.substring(16))) {
                    List<Object> widgets = new ArrayList<>();
                    for (XmsServer.Widget w : store.groups.get(p.substring(16)).widgets.values()) {
                        String base = "http://" + host(r) + "/widget/" + w.type;
                        widgets.add(map("widget_id", w.id, "widget_network_id", w.networkId, "name", widgetKind(w.type)[1],
                                "widget_type", w.type, "description", w.caption, "icon_url", base + "/icon",
                                "render_url", base + "/view"));
                    }
                    return map("contents", widgets);
                }
                send(r.exchange, 404, "text/plain", ("No such service: " + p).getBytes(StandardCharsets.UTF_8));
                return null;
        }
    }

    static String[] widgetKind(String type) {
        for (String[] k : XmsServer.WIDGET_KINDS) {
            if (k[0].equals(type)) {
                return k;
            }
        }
        return null;
    }

    /**
     * The widget's web page in the app: "create" asks for a title and a text and hands them to the
     * app's jsinterface; "view" shows the widget's title and text.
     */
    private String widgetPage(Request r, String p) {
        if (p.endsWith("/create")) {
            return "<html><body><input id='t' placeholder='Title'><br><textarea id='d'></textarea><br><button onclick=\""
                    + "jsinterface.groupWidgetCreate(document.getElementById('t').value,document.getElementById('d').value)"
                    + "\">Create</button></body></html>";
        }
        XmsServer.Group g = store.groups.get(r.get("groupId"));
        for (XmsServer.Widget w : g == null ? List.<XmsServer.Widget>of() : g.widgets.values()) {
            if (w.id.equals(r.get("widgetId"))) {
                return "<html><body><h3>" + html(w.message) + "</h3><p>" + html(w.caption) + "</p></body></html>";
            }
        }
        return "<html><body>No such widget</body></html>";
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Matches each tel: of the uploaded vCards with the verified numbers: the uploader and each
     * match become contacts (100 to both), then the uploader gets 301 with the upload's cid.
     */
    private Object uploadBook(Request r, XmsServer.User u) {
        if (u.name.isEmpty() && r.get("name") != null) {
            u.name = r.get("name");
        }
        List<XmsServer.User> found = new ArrayList<>();
        Matcher card = VCARD.matcher(String.valueOf(r.get("xmlAddressBook")));
        while (card.find()) {
            Matcher fn = FN.matcher(card.group(1));
            String name = fn.find() ? fn.group(1) : "";
            Matcher tel = TEL.matcher(card.group(1));
            while (tel.find()) {
                String phone = XmsServer.normalize(tel.group(1));
                u.book.put(phone, name);
                XmsServer.User match = store.byPhone.get(phone);
                if (match != null && match != u && !found.contains(match)) {
                    found.add(match);
                }
            }
        }
        for (XmsServer.User match : found) {
            store.connect(u, match, null);
        }
        store.post(u, 301, true, "cid", String.valueOf(r.get("cid")), "source_network", "tel",
                "added_to_user", String.valueOf(found.size()));
        return map("message", XmsServer.random(6));
    }

    /** Keeps the address as the user's, unverified, and mails it a code with the app's link. */
    private Object sendEmailCode(Request r, XmsServer.User u) {
        String email = r.get("emailAddress");
        if (u.emailVerified && email.equals(u.email)) {
            return error(319, "already-verified", "The address is verified already");
        }
        u.email = email;
        u.emailVerified = false;
        u.emailCode = XmsServer.digits(6);
        store.mails.computeIfAbsent(email, k -> new ArrayList<>()).add("Your verification code is " + u.emailCode
                + ". Open xms://verify_email?verificationCode=" + u.emailCode + "&emailAddress=" + XmsServer.encode(email));
        return map();
    }

    /** Contacts of the user's contacts who are not the user's own, ranked by their mutual friends. */
    private Object secondDegree(XmsServer.User u) {
        Map<String, List<String>> mutual = new LinkedHashMap<>();
        for (String friend : u.contacts) {
            for (String other : store.users.get(friend).contacts) {
                if (!other.equals(u.id) && !u.contacts.contains(other)) {
                    mutual.computeIfAbsent(other, k -> new ArrayList<>()).add(friend);
                }
            }
        }
        List<Object> suggestions = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : mutual.entrySet()) {
            suggestions.add(map("networkId", e.getKey(), "registeredName", store.users.get(e.getKey()).name,
                    "rank", e.getValue().size(), "mutualFriends", e.getValue()));
        }
        return map("suggestions", suggestions);
    }

    private Object shareLocation(Request r, XmsServer.User u) {
        boolean visible = !"false".equals(r.get("visible"));
        double lat = Double.parseDouble(r.get("lat"));
        double lng = Double.parseDouble(r.get("lng"));
        int maxDistance = Integer.parseInt(r.get("maxDistance"));
        boolean friendsOnly = "true".equals(r.get("friendsOnly"));
        long now = System.currentTimeMillis();
        u.location = visible ? new double[] {lat, lng, now} : null;
        u.locationUntil = now + 600_000;
        List<Object> matching = new ArrayList<>();
        for (XmsServer.User o : store.users.values()) {
            if (o == u || o.location == null || o.locationUntil < now || friendsOnly && !u.contacts.contains(o.id)) {
                continue;
            }
            int distance = (int) distance(lat, lng, o.location[0], o.location[1]);
            if (distance > maxDistance) {
                continue;
            }
            int ttl = (int) ((o.locationUntil - now) / 1000);
            matching.add(map("distance", distance, "ttlInSeconds", ttl, "user", map("name", o.name, "userId", o.id,
                    "lat", o.location[0], "lng", o.location[1], "timestamp", (long) o.location[2])));
            if (visible) {
                store.post(o, 390, false, "uid", u.id, "lat", String.valueOf(lat), "lng", String.valueOf(lng),
                        "name", u.name, "distance", String.valueOf(distance), "ttl", "600", "timestamp", String.valueOf(now));
            }
        }
        return map("matchingUsers", matching);
    }

    /** Metres between two points on a sphere the size of the earth. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }

    /**
     * Stand-in for Facebook's Graph API, which the tests reach in place of its https address: the
     * account of the access token ("me") and the permissions the app was given.
     */
    private Object graph(Request r, String path) {
        String[] account = store.facebookAccounts.get(r.get("access_token"));
        if (account == null) {
            return map("error", map("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190));
        }
        switch (path) {
            case "me":
                String[] names = account[1].split(" ", 2);
                return map("id", account[0], "name", account[1], "first_name", names[0], "last_name", names.length > 1 ? names[1] : "");
            case "me/permissions":
                return map("data", List.of(map("public_profile", 1)));
            default:
                return map("error", map("message", "Unknown path " + path, "type", "GraphMethodException", "code", 100));
        }
    }

    /** 302 to the picture with its type and date; a user with no picture gets an empty object. */
    private Object picture(Request r, XmsServer.User owner) throws IOException {
        if (owner == null || owner.pictureUrl == null) {
            return map();
        }
        r.exchange.getResponseHeaders().set("Location", owner.pictureUrl);
        r.exchange.getResponseHeaders().set("X-Profile-Picture-Type", "ralnerex");
        r.exchange.getResponseHeaders().set("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
                .format(java.time.Instant.ofEpochMilli(owner.pictureTime).atZone(java.time.ZoneOffset.UTC)));
        r.exchange.sendResponseHeaders(302, -1);
        return null;
    }

    /** The content type: whichever of mediaProfile and mediaType is one, else one guessed from the file name. */
    private static String mediaType(Request r) {
        for (String k : new String[] {"mediaProfile", "mediaType"}) {
            if (r.get(k) != null && r.get(k).contains("/")) {
                return r.get(k);
            }
        }
        String guess = URLConnection.guessContentTypeFromName(String.valueOf(r.get("mediaType")));
        return guess != null ? guess : "application/octet-stream";
    }

    private String storeMedia(Request r, byte[] data, String type) {
        try {
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                md5.append(String.format("%02x", b & 0xff));
            }
            String key = md5 + "_" + store.nextId("");
            store.media.put(key, new XmsServer.Media(data, type));
            return "http://" + host(r) + "/api/2/download?token_id=" + XmsServer.encode(r.get("token_id")) + "&m=" + key + "&h=local";
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A request with size starts a transfer (or, with resume, reports what is held); one with
     * blockingChunkSize or without size adds its body. Complete transfers give the mediaUrl.
     */
    private Object resumable(Request r) throws IOException {
        String key = r.get("token_id") + "|" + r.get("signature");
        ByteArrayOutputStream held = transfers.get(key);
        boolean first = r.get("size") != null && r.get("blockingChunkSize") == null;
        if (first && (held == null || r.get("resume") == null)) {
            held = new ByteArrayOutputStream();
            held.write(r.body);
            transfers.put(key, held);
        } else if (held == null) {
            return error(410, "unknown-transfer", "No such upload");
        } else if (!first) {
            held.write(r.body);
        }
        Map<String, Object> answer = map("uploadedBytes", String.valueOf(held.size()));
        if (r.get("size") == null || held.size() >= Integer.parseInt(r.get("size"))) {
            transfers.remove(key);
            answer.put("mediaUrl", storeMedia(r, held.toByteArray(), mediaType(r)));
        }
        return answer;
    }

    /** The stored bytes; a Range "bytes=N-" gets 200 with the bytes from N on. */
    private void download(Request r) throws IOException {
        XmsServer.Media m;
        synchronized (store) {
            m = store.media.get(r.get("m"));
        }
        if (m == null) {
            send(r.exchange, 404, "text/plain", "No such media".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int from = 0;
        String range = r.exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-.*")) {
            from = Math.min(m.data.length, Integer.parseInt(range.substring(6, range.indexOf('-'))));
        }
        byte[] data = new byte[m.data.length - from];
        System.arraycopy(m.data, from, data, 0, data.length);
        send(r.exchange, 200, m.type, data);
    }

    // ---- JSON

    private static Map<String, Object> error(int id, String code, String message) {
        return map("errorCode", code, "errorType", code, "errorId", id, "errorMessage", message);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static String json(Object o) {
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (o instanceof Collection) {
            StringBuilder sb = new StringBuilder("[");
            for (Object e : (Collection<?>) o) {
                sb.append(sb.length() > 1 ? "," : "").append(json(e));
            }
            return sb.append(']').toString();
        }
        if (o instanceof Number || o instanceof Boolean) {
            return String.valueOf(o);
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : String.valueOf(o).toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}

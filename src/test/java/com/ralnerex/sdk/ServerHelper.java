package com.ralnerex.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.ralnerex.android.xms.TestServer;
import com.ralnerex.android.xms.TestUsers;
import com.ralnerex.android.xms.XmsControl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared set-up of the server tests: the stand-in server (TestServer, at the ports of the test
 * config-info.properties); the app's client, registered, connected and verified the way the app's
 * registration does it; and the second device, a registered user with a verified number that
 * speaks the wire protocol and acks each event.
 */
final class ServerHelper {

    static final int REST_PORT = URI.create(ConfigInfo.getProperty("ralnerex.restfulservices.url")).getPort();
    static final String APP_PHONE = "+31600000001";
    private static Client app;
    /** The phone's address book: rows of name and number. */
    static final List<String[]> CONTACTS = new CopyOnWriteArrayList<>();

    private ServerHelper() {
    }

    /** The app's client as XmsControl builds it, registered, bound and with a verified number. */
    static synchronized Client app() throws Exception {
        TestServer.start();
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(AddressBook.class).create(info);
        if (app == null) {
            TestUsers.newProcess();
            Client c = XmsControl.initialize(RuntimeEnvironment.getApplication()).getClient();
            c.ensureRegistered();
            c.logOut();
            c.connectSynchronously();
            assertTrue(c.verifyDirectly(APP_PHONE));
            app = c;
        }
        return app;
    }

    /** Waits up to 10 s for the condition, running the main looper meanwhile. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The phone's contacts provider, answering the data rows of CONTACTS. */
    public static final class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[] {ContactsContract.Data.MIMETYPE, ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.DATA1, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA2});
            int id = 0;
            for (String[] row : CONTACTS) {
                rows.addRow(new Object[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ++id, row[1], row[0],
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** POSTs form values (deflated if asked) and reads the JSON answer. */
    static JSONObject rest(String path, String token, boolean deflate, String... kv) throws Exception {
        StringBuilder form = new StringBuilder("access_token=").append(URLEncoder.encode(String.valueOf(token), "UTF-8"));
        for (int i = 0; i + 1 < kv.length; i += 2) {
            form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + REST_PORT + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
        if (deflate) {
            c.setRequestProperty("Content-Encoding", "deflate");
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
                z.write(body);
            }
            body = zipped.toByteArray();
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A one-card address book in the client's vCard form. */
    static String book(String name, String phone) {
        return "<vcards xmlns=\"urn:ietf:params:xml:ns:vcard-4.0\"><vcard><fn><text>" + name + "</text></fn><tel>"
                + "<parameters><type>voice</type></parameters><uri>tel:" + phone + "</uri></tel></vcard></vcards>";
    }

    /** The other device: registers (or logs in again with its key), binds and verifies its number. */
    static final class Peer {
        final String id;
        final String phone;
        final String token;
        private final Socket socket;
        private final OutputStream out;
        private final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
        private int cids;

        Peer(String key, String phone, boolean register) throws Exception {
            TestServer.start();
            if (register) {
                rest("/api/1/register/client-generated.json", null, false, "key", key, "secret", "s");
            }
            JSONObject auth = rest("/api/1/authorize/client-generated.json", null, false, "key", key, "secret", "s");
            token = auth.getString("access_token");
            String[] address = rest("/api/1/check.json", token, false).getString("server").split(":");
            socket = new Socket(address[0], Integer.parseInt(address[1]));
            out = socket.getOutputStream();
            Thread reader = new Thread(this::read, "peer-" + key);
            reader.setDaemon(true);
            reader.start();
            String challenge = act("handshake", "e_mechanism", "X-RALNEREX-PLATFORM").get("e_challenge");
            act("challenge_response_bind", "e_response", respond(challenge), "e_clientid", "test", "e_protocol", "40");
            rest("/api/10/telephoneNumber/directVerification.json", token, false, "telephoneNumber", phone);
            this.phone = phone;
            this.id = new String(java.util.Base64.getUrlDecoder().decode(token.split("\\|")[1]), StandardCharsets.UTF_8);
        }

        private String respond(String challenge) throws Exception {
            String key = token.substring(token.lastIndexOf('|') + 1);
            byte[] k = new byte[key.length() / 2];
            for (int i = 0; i < k.length; i++) {
                k[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
            }
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(k, "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(challenge.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        }

        /** Results are queued with "#" as type; events with their type, after an ack. */
        private void read() {
            try (InputStream in = socket.getInputStream()) {
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                for (int b; (b = in.read()) != -1; ) {
                    if (b != '\n') {
                        line.write(b);
                        continue;
                    }
                    String text = line.toString(StandardCharsets.US_ASCII.name());
                    line.reset();
                    Map<String, String> m = new HashMap<>();
                    String[] fields = text.startsWith("#") ? new String[] {"#", "", "", "", text.substring(1)} : text.split(":", 5);
                    m.put("#type", fields[0]);
                    for (String pair : fields[4].split(";")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) {
                            m.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                        }
                    }
                    if (!text.startsWith("#")) {
                        send("ack", "e_msgseq", fields[1]);
                    }
                    received.add(m);
                }
            } catch (IOException e) {
                // closed
            }
        }

        private synchronized String send(String action, String... kv) throws IOException {
            String cid = "peer" + (++cids);
            StringBuilder line = new StringBuilder("e_action=" + action + ";e_cid=" + cid + ";");
            for (int i = 0; i + 1 < kv.length; i += 2) {
                line.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8").replace("+", "%20")).append(';');
            }
            out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return cid;
        }

        /** Sends an action and waits for its OK result. */
        Map<String, String> act(String action, String... kv) throws Exception {
            String cid = send(action, kv);
            Map<String, String> r = await("#", cid);
            if (!"OK".equals(r.get("e_result"))) {
                throw new AssertionError(action + " failed: " + r);
            }
            return r;
        }

        /** A line of the given type ("#" for results) whose values include match, waited for up to 10 s. */
        Map<String, String> await(String type, String match) throws InterruptedException {
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                for (Map<String, String> m : received) {
                    if (m.get("#type").equals(type) && (match == null || m.containsValue(match))) {
                        return m;
                    }
                }
            }
            throw new AssertionError("no " + type + " with " + match + " in " + received);
        }

        void close() throws IOException {
            socket.close();
        }
    }
}

/*
 * Creates the SDK's network connections on Android in two forms: raw TCP or TLS socket
 * connections, and HTTP connections built on HttpURLConnection. createConnection opens a socket at
 * once and remembers it, and getConnection returns that connection until it is closed. HTTP
 * connections are not remembered: each call makes a new one, whose type number selects timeouts
 * and whether its streams are buffered. Both nested connection types become inactive by nulling
 * their underlying socket or connection in close.
 */
package com.ralnerex.android.network;

import com.ralnerex.sdk.ConfigInfo;
import com.ralnerex.sdk.network.ConnectionFactory;
import com.ralnerex.sdk.network.HttpConnection;
import com.ralnerex.sdk.network.StreamConnection;
import com.ralnerex.util.Log;
import com.ralnerex.util.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Android implementation of {@link com.ralnerex.sdk.network.ConnectionFactory}
 */
public class AndroidConnectionFactory extends ConnectionFactory {
    private static final String TAG = AndroidConnectionFactory.class.getSimpleName();
    /**
     * Only the most recent socket connection is held; replacing it does not close the previous
     * one, so callers close each connection themselves.
     */
    private StreamConnection currentConnection;
    
    public AndroidConnectionFactory() {
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final StreamConnection createConnection(final String url, final boolean secure)
        throws IOException {
        // The constructor connects before this assignment runs, so if connecting fails the
        // IOException propagates and the previous current connection is kept.
        currentConnection = new AndroidStreamConnection(url, secure);
        return currentConnection;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final StreamConnection getConnection() throws IOException {
        // Fails before any createConnection call and also after the current connection was closed,
        // because close nulls its socket and isActive then returns false.
        if (currentConnection == null || !currentConnection.isActive()) {
            throw new IOException("Connection not open. createConnection(String url) must be called first.");
        }
        return currentConnection;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final HttpConnection createHttpConnection(final String url) throws IOException {
        // Type 0 is the configuration with 15 second timeouts and no added buffering.
        return createHttpConnection(url, 0);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public HttpConnection createHttpConnection(
        final String url,
        final int connectionType) throws IOException {
        return new AndroidHttpConnection(url, connectionType);
    }
    
    /**
     * Android implementation of {@link com.ralnerex.sdk.network.HttpConnection}.
     */
    private static final class AndroidHttpConnection
        implements HttpConnection, HttpConnection.Configurator {
        private URL url;
        private HttpURLConnection connection;
        /**
         * Last value passed to configure; getInputStream and getOutputStream consult it to decide
         * whether to buffer newly opened streams.
         */
        private int type;
        /**
         * Both streams are opened on first request and then cached, so later calls return the same
         * object.
         */
        private OutputStream outputStream;
        private InputStream inputStream;
        
        private AndroidHttpConnection(final String urlStr, final int type) throws IOException {
            try {
                this.url = new URL(urlStr);
                // openConnection only creates the connection object; the network connection is
                // made later, when a stream or response data is first requested.
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                configure(type);
            } catch (IOException ioe) {
                Log.e(TAG, "Exception creating HTTP connection", ioe);
                // connection is still null if URL parsing or openConnection failed; otherwise it
                // is disconnected before the exception is rethrown.
                if (connection != null) {
                    connection.disconnect();
                }
                throw ioe;
            }
        }
        
        @Override
        public void configure(final int connType) {
            type = connType;
            // Type 0 sets 15 second connect and read timeouts. Type 1 sets 60 second timeouts,
            // enables chunked streaming with the default chunk size and buffers any streams
            // already opened. Any other value leaves the connection unchanged but is still stored
            // in type.
            switch (type) {
                case 0:
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    break;
                case 1:
                    connection.setConnectTimeout(60000);
                    connection.setReadTimeout(60000);
                    connection.setChunkedStreamingMode(0);
                    // Streams opened before this call are wrapped here, and streams opened later
                    // are wrapped by the getters; the helpers skip streams that are already
                    // buffered, so repeated calls add no extra layers.
                    if (inputStream != null) {
                        inputStream = createdBufferedInputStream(inputStream);
                    }
                    if (outputStream != null) {
                        outputStream = createdBufferedOutputStream(outputStream);
                    }
                    break;
            }
        }
        
        @Override
        public InputStream getInputStream() throws IOException {
            if (inputStream == null) {
                inputStream = connection.getInputStream();
                if (type == 1) {
                    inputStream = createdBufferedInputStream(inputStream);
                }
            }
            return inputStream;
        }
        
        @Override
        public OutputStream getOutputStream() throws IOException {
            if (outputStream == null) {
                // doOutput has to be enabled before getOutputStream, which fails on a connection
                // without it.
                connection.setDoOutput(true);
                outputStream = connection.getOutputStream();
                if (type == 1) {
                    outputStream = createdBufferedOutputStream(outputStream);
                }
            }
            return outputStream;
        }
        
        @Override
        public void close() throws IOException {
            // The connection is copied and the fields are nulled first, so isActive turns false
            // and a second close does nothing. The finally block disconnects even if the flush
            // throws.
            HttpURLConnection currentConnection = this.connection;
            if (currentConnection != null) {
                // After close, the URL getters and the request and response methods throw
                // NullPointerException, because both fields are null.
                url = null;
                connection = null;
                try {
                    if (outputStream != null) {
                        outputStream.flush();
                    }
                } finally {
                    currentConnection.disconnect();
                }
            }
        }
        
        @Override
        public boolean isActive() {
            return connection != null;
        }
        
        @Override
        public String getURL() {
            // The URL getters read the parsed URL and not the connection, so they make no network
            // traffic.
            return url.toExternalForm();
        }
        
        @Override
        public String getProtocol() {
            return url.getProtocol();
        }
        
        @Override
        public String getHost() {
            return url.getHost();
        }
        
        @Override
        public String getFile() {
            return url.getFile();
        }
        
        @Override
        public String getRef() {
            return url.getRef();
        }
        
        @Override
        public String getQuery() {
            return url.getQuery();
        }
        
        @Override
        public int getPort() {
            // Returns -1 when the URL string named no explicit port, as java.net.URL does; the
            // scheme's default port is not substituted.
            return url.getPort();
        }
        
        @Override
        public String getRequestMethod() {
            return connection.getRequestMethod();
        }
        
        @Override
        public void setRequestMethod(final String method) throws IOException {
            connection.setRequestMethod(method);
        }
        
        @Override
        public String getRequestProperty(final String field) {
            return connection.getRequestProperty(field);
        }
        
        @Override
        public void setRequestProperty(final String field, final String newValue)
            throws IOException {
            connection.setRequestProperty(field, newValue);
        }
        
        @Override
        public int getResponseCode() throws IOException {
            // This and the other response methods connect and send the request if that has not
            // happened yet, so the request method and properties must be set before the first such
            // call.
            return connection.getResponseCode();
        }
        
        @Override
        public String getResponseMessage() throws IOException {
            return connection.getResponseMessage();
        }
        
        @Override
        public long getExpiration() throws IOException {
            return connection.getExpiration();
        }
        
        @Override
        public long getDate() throws IOException {
            return connection.getDate();
        }
        
        @Override
        public long getLastModified() throws IOException {
            return connection.getLastModified();
        }
        
        @Override
        public String getHeaderField(final String name) throws IOException {
            return connection.getHeaderField(name);
        }
        
        @Override
        public int getHeaderFieldInt(final String name, final int def) throws IOException {
            return connection.getHeaderFieldInt(name, def);
        }
        
        @Override
        public long getHeaderFieldDate(final String name, final long def) throws IOException {
            return connection.getHeaderFieldDate(name, def);
        }
        
        @Override
        public String getHeaderField(final int index) throws IOException {
            return connection.getHeaderField(index);
        }
        
        @Override
        public String getHeaderFieldKey(final int index) throws IOException {
            return connection.getHeaderFieldKey(index);
        }
        
        @Override
        public String getType() {
            return connection.getContentType();
        }
        
        @Override
        public String getEncoding() {
            return connection.getContentEncoding();
        }
        
        @Override
        public int getLength() {
            // HttpURLConnection reports -1 when the length is unknown.
            return connection.getContentLength();
        }
    }
    
    /**
     * Android implementation of {@link com.ralnerex.sdk.network.StreamConnection}
     */
    private static final class AndroidStreamConnection implements StreamConnection {
        /**
         * Non-null exactly while connected: init sets it, close clears it, and isActive reports
         * it.
         */
        private Socket socket;
        private InputStream inputStream;
        private OutputStream outputStream;
        
        private AndroidStreamConnection(final String url, final boolean secure) throws IOException {
            // A null or blank address is rejected before any parsing or connecting.
            if (url == null || url.trim().length() == 0) {
                throw new IllegalArgumentException("The URL must be provided!");
            }
            // Accepts "host" or "host:port". For example, "myhost:8443" gives host "myhost" and
            // port 8443. Without a port, one is read from ralnerex.server.ssl.port or
            // ralnerex.server.port. A non-numeric port throws NumberFormatException.
            String[] url2tokens = Utilities.split(url, ":");
            // Only the first two tokens are read.
            String host = url2tokens[0];
            // The secure flag selects both the fallback port property and, in init, the socket
            // kind; an explicit port in the address overrides either property.
            init(host, url2tokens.length > 1 ? Integer.parseInt(url2tokens[1])
                    : secure ? Integer.parseInt(ConfigInfo.getProperty("ralnerex.server.ssl.port"))
                            : Integer.parseInt(ConfigInfo.getProperty("ralnerex.server.port")),
                    secure);
        }
        
        private void init(final String host, final int port, final boolean secure)
            throws IOException {
            try {
                // Both branches connect immediately and throw IOException on failure. With TLS,
                // the handshake runs when the session is fetched for the host name check.
                socket = secure ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
                // Creating the socket does not check that the certificate names this host, so the
                // platform's default HTTPS host name verifier is applied to the session. A
                // mismatch is raised as an IOException subclass and handled by the catch below.
                if (secure && !HttpsURLConnection.getDefaultHostnameVerifier()
                        .verify(host, ((SSLSocket) socket).getSession())) {
                    throw new SSLPeerUnverifiedException("Host name not verified: " + host);
                }
                // Streams are fetched once while connecting; the getters return these same objects
                // for the connection's lifetime.
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                Log.d(TAG, (secure ? "SECURE " : "") + "Connection established with: " + host + ":" + port);
            } catch (IOException ioe) {
                Log.e(TAG, "Exception creating connection on " + host + ":" + port, ioe);
                // socket is non-null here only when it connected but the host name check or
                // getting a stream failed. It is closed so the socket is not left open.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ioe1) {
                        Log.e(TAG, "Exception closing not finished connection", ioe1);
                    }
                }
                // Nulled so isActive reports false for a connection that never finished, then the
                // original exception is rethrown to the caller.
                socket = null;
                throw ioe;
            }
        }
        
        @Override
        public InputStream getInputStream() throws IOException {
            return inputStream;
        }
        
        @Override
        public OutputStream getOutputStream() throws IOException {
            return outputStream;
        }
        
        @Override
        public void close() throws IOException {
            // The field is cleared before closing, so close runs once and isActive turns false
            // even if socket.close throws. Closing the socket also closes the streams taken from
            // it.
            Socket currentSocket = this.socket;
            if (currentSocket != null) {
                socket = null;
                currentSocket.close();
            }
        }
        
        @Override
        public boolean isActive() {
            return socket != null;
        }
    }
    
    private static InputStream createdBufferedInputStream(final InputStream stream) {
        InputStream is = stream;
        // The instanceof check covers subclasses too, so a stream wrapped once by configure or a
        // getter is not wrapped again.
        if (!(stream instanceof BufferedInputStream)) {
            is = new BufferedInputStream(stream);
        }
        return is;
    }
    
    private static OutputStream createdBufferedOutputStream(final OutputStream os) {
        OutputStream out = os;
        // Same rule as the input side: an already buffered stream is returned unchanged.
        if (!(os instanceof BufferedOutputStream)) {
            out = new BufferedOutputStream(os);
        }
        return out;
    }
}

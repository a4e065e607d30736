package com.ralnerex.sdk.network;

import com.ralnerex.http.Connection;
import com.ralnerex.http.HttpConnection;
import com.ralnerex.sdk.ServiceLocator;

import java.io.IOException;

/**
 * ConnectionFactory default implementation.
 */
public class ConnectionFactory extends com.ralnerex.http.ConnectionFactory {

    static final String TAG = ConnectionFactory.class.getSimpleName();
    private static com.ralnerex.http.ConnectionFactory instance;

    private Connection connection;

    protected ConnectionFactory() {
    }

    public static com.ralnerex.http.ConnectionFactory getInstance() {
        // Resolved from ServiceLocator on first use and then cached. The factory returned need not
        // be this class.
        if(instance==null) instance = ServiceLocator.getService().getStorage();
        return instance;
    }

    @Override
    public final Connection openCached( String url, boolean secure ) throws IOException{
        // Every call opens a new socket and replaces the cached one that openDefault returns.
        connection = new SocketConnection(url, secure);
        return connection;
    }

    @Override
    public final Connection openDefault() throws IOException{
        // openCached must have succeeded first, and the socket must not have been disconnected
        // since.
        if(connection==null || !connection.isConnected())
            throw new IOException("Connection not open. createConnection(String url) must be called first."); //$NON-NLS-1$
        return connection;
    }

    @Override
    public final HttpConnection open(String url) throws IOException {
        // A length of 0 selects the 15 s timeout mode of HttpConnection.
        return openWithLength(url,0);
    }

    @Override
    public final HttpConnection openWithLength(String url, int length) throws IOException {
        return new com.ralnerex.sdk.network.HttpConnection(url,length);
    }
}

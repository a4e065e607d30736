package com.ralnerex.sdk.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Defines a Stream-based connection.
 * 
 * The method isActive() indicates whether the connection is still up,
 * and is used to find out whether the connection was broken.
 * 
 */
public interface StreamConnection {

    /**
     * Return the InputStream used to read the stream.
     * 
     * @return InputStream
     * @throws IOException
     */
    InputStream getInputStream() throws IOException;

    /**
     * Return the OutputStream used to write the stream.
     * 
     * @return OutputStream
     * @throws IOException
     */
    OutputStream getOutputStream() throws IOException;

    /**
     * Indicates whether this connection is still active (as in still
     * connected).
     * 
     * @return TRUE when the connection is still up, otherwise FALSE
     */
    boolean isActive();

    /**
     * This closes the connection
     * 
     * @throws IOException
     */
    void close() throws IOException;

}

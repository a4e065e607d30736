package com.ralnerex.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Forwards OutputStream calls to the wrapped stream, the output counterpart of
 * {@link WrappedInputStream}. Array writes go through write(int), so a subclass sees every byte.
 */
public class WrappedOutputStream extends OutputStream {

    protected volatile OutputStream wrapped;

    protected WrappedOutputStream(OutputStream wrapped) {
        this.wrapped = wrapped;
    }

    public void write(int b) throws IOException {
        this.wrapped.write(b);
    }

    public void flush() throws IOException {
        this.wrapped.flush();
    }

    public void close() throws IOException {
        this.wrapped.close();
    }
}

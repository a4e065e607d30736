/*
 * InputStream that passes each call on to a wrapped stream; it is meant for subclassing, as its
 * constructor and field are protected.
 */
package com.ralnerex.http;

import java.io.IOException;
import java.io.InputStream;

public class WrappedInputStream extends InputStream {
    
    /**
     * Volatile, so a replacement stream assigned by one thread is seen by reads on another.
     */
    protected volatile InputStream wrapped;

    protected WrappedInputStream(InputStream wrapped) {
    	this.wrapped = wrapped;
    }

    public int available() throws IOException {
    	return this.wrapped.available();
    }
    
    public void close() throws IOException {
    	this.wrapped.close();
    }

    /**
     * mark and reset synchronize on the wrapper, as InputStream declares them, before delegating.
     */
    public synchronized void mark(int readlimit) {
    	this.wrapped.mark(readlimit);
    }

    public boolean markSupported() {
    	return this.wrapped.markSupported();
    }

    public int read() throws IOException {
    	return this.wrapped.read();
    }

    public int read(byte[] b) throws IOException {
    	// Goes through this.read(b, off, len) and not the wrapped stream directly, so a subclass
    	// that overrides only the three-argument read also changes this one.
    	return this.read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
    	return this.wrapped.read(b, off, len);
    }
    
    public synchronized void reset() throws IOException {
    	this.wrapped.reset();
    }

    public long skip(long n) throws IOException {
    	return this.wrapped.skip(n);
    }
    
}

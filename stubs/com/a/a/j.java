package com.a.a;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Stand-in for an obfuscated buffered input stream of an unknown library, read only by
 * LineReader.enableBuffering (which nothing calls): a java.io.BufferedInputStream. What its
 * setting a(int) tuned is not known, so it changes nothing.
 */
public class j extends BufferedInputStream {

    public j(InputStream in) {
        super(in);
    }

    public void a(int setting) {
    }
}

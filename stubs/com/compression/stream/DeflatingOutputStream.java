package com.compression.stream;

import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Adapter: java.util.zip's DeflaterOutputStream (zlib format) at a given compression level, under
 * the renamed package the code uses.
 */
public class DeflatingOutputStream extends DeflaterOutputStream {

    public DeflatingOutputStream(OutputStream out, int level) {
        super(out, new Deflater(level));
    }

    @Override
    public void close() throws java.io.IOException {
        super.close();
        def.end();
    }
}

/*
 * Splits a Vector into consecutive slices of at most chunkSize items and returns the chunker's
 * buildChunk result for each slice. The position index moves past every item taken, so each item
 * lands in exactly one chunk.
 */
package com.ralnerex.sdk;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

final public class ChunkEnumeration implements Enumeration {

    final DigestChunker chunker;
    final Vector items;
    final int chunkSize;
    int position;

    public ChunkEnumeration(DigestChunker chunker, Vector items, int chunkSize) {
        this.chunker = chunker;
        this.items = items;
        this.chunkSize = chunkSize;
    }

    public final boolean hasMoreElements() {
        return position < items.size();
    }

    public final Object nextElement() {
        final Vector chunk;

        if (position >= items.size()) {
            throw new NoSuchElementException();
        }

        chunk = new Vector();

        while (hasMoreElements()) {
            chunk.addElement(items.elementAt(position));
            position++;
            // The size check comes after the add, so with 450 items and size 200 the chunks hold
            // 200, 200 and 50.
            if (chunk.size() >= chunkSize) {
                break;
            }
        }

        return this.chunker.buildChunk(chunk);
    }
}

package com.ralnerex.sdk;

import com.ralnerex.util.Digest;

import java.util.Enumeration;
import java.util.Vector;

/** Base for creating enumerations that group entries into chunks and digest them */
public abstract class DigestChunker {

    private String lastDigest;

    protected abstract String buildChunk(Vector chunk);

    public abstract Vector getEntries();

    /**
     * Computes the digest of all entries and enumerates them in chunks of
     * 200 entries.
     *
     * @return enumeration of built chunks
     */
    public final Enumeration enumerateChunks() {
        // Entries are fetched once, so the digest and the chunks cover the same Vector.
        Vector items = this.getEntries();
        this.computeDigest(items);
        // Chunks hold at most 200 entries: 450 entries give chunks of 200, 200 and 50.
        return new ChunkEnumeration(this, items, 200);
    }

    /**
     * Throws until enumerateChunks has run at least once.
     */
    public final synchronized String getLastDigest() {
        if (this.lastDigest == null) {
            throw new IllegalStateException("Call getVCards before getLastDigest");
        }
        return this.lastDigest;
    }

    /**
     * @param vCards cards whose names, typed values and labels are digested
     */
    private void computeDigest(Vector vCards) {
        // Digests are chained: each flush hashes the previous digest plus the buffered text.
        String chunkDigest = "";
        final StringBuffer sb = new StringBuffer(512);

        final int size = vCards.size();
        for (int j = 0; j < size; j++) {
            // Every entry must be a VCard, or the cast throws ClassCastException.
            final VCard vcard = (VCard) vCards.elementAt(j);

            sb.append(vcard.getName());
            final int numNumbers = vcard.getTypedValues().size();
            for (int i = 0; i < numNumbers; i++) {
                TypedValue2 phoneNumber = vcard.getTypedValues().elementAt(i);
                sb.append(phoneNumber.getValue());
            }

            final int numLabels = vcard.getLabels().size();
            for (int i = 0; i < numLabels; i++) {
                sb.append((String) vcard.getLabels().elementAt(i));
            }

            // Flushes at j = 0, 20, 40 and so on, so the first card is hashed alone and each later
            // group holds 20 cards.
            if (j % 20 == 0) {
                chunkDigest = Digest.hash(chunkDigest + sb.toString());
                sb.setLength(0);
            }
        }
        // Text buffered after the last flush is folded in here; with no entries only this hash
        // runs.
        final String cbDigest = Digest.hash(chunkDigest + sb.toString());
        synchronized (this) {
            lastDigest = cbDigest;
        }
    }

}

/*
 * Minimal cursor: move to the first or next row, then close.
 */
package com.ralnerex.db;

public interface Cursor2 {
    void close();
    boolean moveToFirst();
    boolean moveToNext();
}

/*
 * Walks a ring buffer's items backwards, starting from its tail index and stopping when the index
 * meets the head. Each step decrements before reading, so the first item returned sits just before
 * the tail.
 */
package com.ralnerex.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class RingBufferEnumerator implements Enumeration {
    final RingBuffer buffer;

    private int index;

    RingBufferEnumerator(RingBuffer ringBuffer) {
        buffer = ringBuffer;
        index = buffer.tail;
    }

    @Override
    public final boolean hasMoreElements() {
        return index != buffer.head;
    }

    @Override
    public final Object nextElement() {
        if (index == buffer.head) {
            throw new NoSuchElementException();
        }
        index--;
        if (index < 0) {
            // Wraps below zero to the array's end: -1 becomes length - 1.
            index = index + buffer.items.length;
        }
        return buffer.items[index];
    }
}

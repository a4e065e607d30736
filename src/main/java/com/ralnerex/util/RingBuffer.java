package com.ralnerex.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Ring buffer. A ring buffer that holds any kind of object. The buffer
 * doubles its capacity when it is full.
 *
 */
public final class RingBuffer {
    /**
     * One slot always stays empty, because head == tail means empty. An array of n slots therefore
     * holds at most n-1 items before growing.
     */
    Object[] items;

    int head;
    int tail;

    /**
     * Creates a new ring buffer with a certain <code>initialCapacity</code>.
     *
     * @param initialCapacity the initial size of the ring buffer.
     */
    public RingBuffer(int initialCapacity) {
        if (initialCapacity < 2) {
            throw new IllegalArgumentException("initialCapacity should be >= 2");
        }
        items = new Object[initialCapacity];
    }

    /**
     * Creates a new RingBuffer with the default size.
     */
    public RingBuffer() {
        // Holds 24 items before the first grow.
        this(25);
    }

    /**
     * Adds the specified item to the end of the ring buffer.
     *
     * @param obj the object to add.
     */
    public final synchronized void addLast(Object obj) {
        // Null is rejected, so a slot between head and tail never holds null as a stored item.
        if (obj == null) {
            throw new NullPointerException();
        }

        // grow buffer if needed
        grow();

        items[tail] = obj;
        if (tail == items.length-1) {
            tail = 0;
        } else {
            tail++;
        }
    }

    /**
     * Adds the specified item to the beginning of the ring buffer.
     *
     * @param obj the object to add.
     */
    public final synchronized void addFirst(Object obj) {
        if (obj == null) {
            throw new NullPointerException();
        }

        // grow buffer if needed
        grow();

        // grow runs first, so there is always a free slot before head. After a grow, head is 0 and
        // wraps to the last index.
        head--;
        if (head < 0) {
            head = items.length + head;
        }
        items[head] = obj;
    }

    /**
     * Removes the item at the head of the buffer
     *
     * @return the head object of the buffer.
     * @throws NoSuchElementException if the buffer is empty.
     */
    public final synchronized Object removeFirst() {
        if (head == tail) {
            throw new NoSuchElementException();
        }
        Object obj = items[head];
        // let gc do its work
        items[head] = null;

        if (head == (items.length-1)) {
            head = 0;
        } else {
            head++;
        }
        return obj;
    }

    /**
     * Removes the first occurrence of the specified object from this buffer.
     *
     * @param obj the object to remove from the buffer.
     * @return boolean indicating whether the object was found and removed.
     */
    public final synchronized boolean remove(Object obj) {
        boolean found = false;

        if (obj != null && head != tail) {
            final int size = size();
            // i runs past the array end and is wrapped with the modulus. After the match, every
            // later item moves back one slot, which keeps the items contiguous up to the new tail.
            for (int i = head; i < head + size; i++) {
                final int idx = i % items.length;
                if (!found) {
                    if (items[idx].equals(obj)) {
                        items[idx] = null;
                        found = true;
                    }
                } else {
                    items[(i-1) % items.length] = items[idx];
                    items[idx] = null;
                }
            }
            if (found) {
                tail--;
                if (tail < 0) {
                    tail = items.length + tail;
                }
            }
        }
        return found;
    }

    /**
     * Removes the item at the end of the buffer
     *
     * @return the last object of the buffer.
     * @throws NoSuchElementException if the buffer is empty.
     */
    public final synchronized Object removeLast() {
        if (head == tail) {
            throw new NoSuchElementException();
        }

        tail--;
        if (tail < 0) {
            tail = items.length + tail;
        }
        Object obj = items[tail];
        // let gc do its work
        items[tail] = null;
        return obj;
    }

    /**
     * Reads the item at the end of the buffer, but leaves the object on the buffer.
     *
     * @return the last object of the buffer.
     * @throws NoSuchElementException if the buffer is empty.
     */
    public final synchronized Object peekLast() {
        if (head == tail) {
            throw new NoSuchElementException();
        }
        int t = tail-1;
        if (t < 0) {
            t += items.length;
        }
        return items[t];
    }

    /**
     * Removes all items in the buffer.
     */
    public final synchronized void clear() {
        head = 0;
        tail = 0;

        // Every slot is nulled, not only the used ones, so no references are kept.
        for (int i=0; i<items.length; i++) {
            items[i] = null;
        }
    }

    /**
     * Returns the number of objects in the buffer.
     *
     * @return the number of objects in the buffer.
     */
    public final synchronized int size() {
        // Example: length 25, head 20, tail 3 gives -17 + 25 = 8 items.
        final int size = tail-head;
        return (size < 0)?size + items.length:size;
    }

    /**
     * Gets an <tt>Enumeration</tt> with all the items in the ring buffer.
     *
     * @return an <tt>Enumeration</tt> with all the items in the ring buffer.
     */
    public final synchronized Enumeration elements() {
        return new RingBufferEnumerator(this);
    }

    /**
     * Returns true if the buffer contains no items.
     *
     * @return true if the buffer contains no items,
     */
    public final synchronized boolean isEmpty() {
        return head == tail;
    }

    private void grow() {
        // Full means tail is one slot behind head. Example: length 4, head 2, tail 1 holds slots
        // 2, 3 and 0. They move to slots 0, 1 and 2 of an array of 8, tail becomes 3 and head
        // becomes 0.
        if (head == ((tail + 1) % items.length)) {
            // buffer is full, so lets grow
            Object[] oldItems = items;
            // double size
            items = new Object[oldItems.length << 1];
            // Here head must be 0, so the items already start at slot 0 and tail keeps its value.
            if (tail == (oldItems.length - 1)) {
                System.arraycopy(oldItems, head, items, 0, tail);
            } else {
                System.arraycopy(oldItems, head, items, 0, oldItems.length - head);
                System.arraycopy(oldItems, 0, items, oldItems.length - head, tail);
                tail += oldItems.length - head;
            }
            head = 0;
        }
    }
}

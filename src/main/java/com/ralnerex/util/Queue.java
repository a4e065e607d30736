package com.ralnerex.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Simple queue implemented using a resizeable circular array.
 * 
 * IMPORTANT: This implementation does not support null elements
 *
 */
public final class Queue {
	/**
	 * Default initial queue capacity 25
	 */
	private static final int DEFAULT_INITIAL_CAPACITY = 25;
	
	/**
	 * Queue contents (static array)
	 */
	private Object[] contents;
	
	/**
	 * Index of the head of this queue, equal to tail when empty
	 */
	private int head;
	
	/**
	 * Index of the next free slot after the tail of this queue
	 */
	private int tail;
	
	/**
	 * Creates new instance of this queue using provided initial capacity
	 * @param initalCapacity - initial queue capacity
	 */
	public Queue(int initalCapacity) {
		// One slot always stays empty to tell full from empty, so a capacity below 2 leaves no
		// room.
		if (initalCapacity < 2) {
			throw new IllegalArgumentException("initialCapacity should be >= 2");
		}
		contents = new Object[initalCapacity];
	}
	
	/**
	 * Creates new instance of this queue using default initial capacity
	 * The default initial capacity is 25
	 */
	public Queue() {
		this(DEFAULT_INITIAL_CAPACITY);
	}
	
	/**
	 * Adds the specified element at the tail of this queue
	 * @param e - element to add
	 */
	public synchronized void add(Object e) {
		if (e == null) {
			throw new NullPointerException();
		}
		
		// Grows before writing, so tail never lands on head after an add.
		ensureCapacity();

		contents[tail] = e;

		if (tail == (contents.length - 1)) {
			tail = 0;
		} else {
			tail++;
		}
	}

	/**
	 * Adds the specified element at the head of this queue
	 * @param e - element to add
	 */
	public synchronized void addAtHead(Object e) {
		if (e == null) {
			throw new NullPointerException();
		}
		
		ensureCapacity();

		// Moves head back one slot, wrapping from 0 to the last index.
		head--;

		if (head < 0) {
			head = contents.length + head;
		}

		contents[head] = e;
	}

	/**
	 * Removes and returns the object from the head of this queue
	 * @return the retrieved object
	 */
	public synchronized Object remove() {
		if (head == tail) {
			throw new NoSuchElementException();
		}

		Object element = contents[head];
		// Cleared so the queue holds no reference to removed elements.
		contents[head] = null;

		if (head == (contents.length - 1)) {
			head = 0;
		} else {
			head++;
		}

		return element;
	}

	/**
	 * Removes specified object from this queue if it exists, subsequent elements are shifted to preserve
	 * queue order
	 * @param element - element to remove
	 * @return true if a match was found
	 */
	public synchronized boolean remove(Object element) {
		boolean removed = false;

		if (element == null) {
			return removed;
		}

		if (head != tail) {
			// Walks live slots in order. After a match, each later element moves back one slot,
			// and tail then steps back. size() stays fixed during the walk because tail changes
			// only afterwards.
			for (int i = head; i < head + size(); i++) {
				int index = i % contents.length;

				if (removed == false) {
					// Live slots are never null, since add and addAtHead reject null.
					if (contents[index].equals(element)) {
						contents[index] = null;
						removed = true;
					}
				} else {
					contents[(i - 1) % contents.length] = contents[index];
					contents[index] = null;
				}
			}

			if (removed) {
				tail--;

				if (tail < 0) {
					tail = contents.length + tail;
				}
			}
		}

		return removed;
	}
	
	/**
	 * Removes and returns the last added element from this queue
	 * @return the retrieved object
	 */
	public synchronized Object removeTail() {
		if (head == tail) {
			throw new NoSuchElementException();
		}
		
		tail--;
		
		if (tail < 0) {
			tail = contents.length + tail;
		}
		
		Object element = contents[tail];
		
		contents[tail] = null;
		
		return element;
	}

	/**
	 * Returns the head of this queue without removing it
	 * @return the retrieved object
	 */
	public synchronized Object head() {
		if (head == tail) {
			throw new NoSuchElementException();
		}

		return contents[head];
	}
	
	/**
	 * Returns the tail (last added element) of this queue without removing it
	 * @return the retrieved object
	 */
	public synchronized Object tail() {
		if (head == tail) {
			throw new NoSuchElementException();
		}
		
		int t = tail - 1;
		
		if (t < 0) {
			t += contents.length;
		}

		return contents[t];
	}
	
	/**
	 * Removes all objects from this queue
	 */
	public synchronized void clear() {
		head = 0;
		tail = 0;
		
		for (int i = 0; i < contents.length; i++) {
			contents[i] = null;
		}
	}

	/**
	 * Returns the size of this queue
	 * @return the size of this queue
	 */
	public synchronized int size() {
		// Negative when wrapped. With length 25, head 20 and tail 3, this gives -17 + 25 = 8.
		int s = tail - head;

		return s < 0 ? (contents.length + s) : s;
	}

	/**
	 * Returns an enumeration of the objects in this queue, from tail to head
	 * @return an enumeration of the objects in this queue
	 */
	public synchronized Enumeration elements() {
		// Yields newest first, starting at tail and stepping back to head. The enumeration's
		// methods are not synchronized on this queue.
		return new Enumeration() {
			private int index = tail;

			public boolean hasMoreElements() {
				return index == head ? false : true;
			}

			public Object nextElement() {
				if (index == head) {
					throw new NoSuchElementException();
				}

				index--;

				if (index < 0) {
					index = contents.length + index;
				}

				return contents[index];
			}
		};
	}

	/**
	 * Checks queue contains an instance of the specified object
	 * @param element - object to check
	 * @return true if queue contains instance of the object
	 */
	public synchronized boolean contains(Object element) {
		boolean contains = false;

		Enumeration e = elements();

		while (e.hasMoreElements()) {
			// Matches with the stored element's equals, not by identity.
			if (e.nextElement().equals(element)) {
				contains = true;

				break;
			}
		}

		return contains;
	}

	/**
	 * Returns true if this queue is empty
	 * @return true if this queue is empty
	 */
	public synchronized boolean isEmpty() {
		return head == tail ? true : false;
	}
	
	/**
	 * Resizes contents array to double size when it's full
	 */
	private void ensureCapacity() {
		// Full when one more add would make tail equal head, so capacity n holds n - 1 elements.
		// The array then doubles.
		if ((head) == ((tail + 1) % contents.length)) {
			Object[] nc = new Object[(contents.length << 1)];

			if (tail == contents.length - 1) {
				// tail at the last index means head is 0, so the elements already sit in order at
				// 0..tail-1.
				System.arraycopy(contents, head, nc, 0, tail);
			} else {
				// Wrapped case: copy head..end, then 0..tail-1 after it. With length 4, head 2 and
				// tail 1, slots 2, 3 and 0 move to 0, 1 and 2, and tail becomes 3.
				System.arraycopy(contents, head, nc, 0, contents.length - head);
				System.arraycopy(contents, 0, nc, contents.length - head, tail);

				tail = contents.length - head + tail;
			}

			head = 0;
			contents = nc;
		}
	}
}

/*
 * Routes each message to the callback registered for its integer type and falls back to a single
 * next callback. When neither exists, the message is dropped. Errors take a separate path, through
 * onError, to the client's listener.
 */
package com.ralnerex.sdk;

import android.util.SparseArray;

import com.ralnerex.util.Log2;

public class MessageRouter implements OutputStreamCallback {


    private static final String TAG = MessageRouter.class.getSimpleName();
    final private SparseArray<OutputStreamCallback> handlers = new SparseArray<OutputStreamCallback>();
    private OutputStreamCallback next;
    private Client client;

    public MessageRouter() {
		super();
	}

	public final void setClient(final com.ralnerex.sdk.Client client) {
        this.client = client;
    }

    /**
     * Passes the message to the handler registered for its type, else to the next callback.
     */
    @Override
    public final void accept(final com.ralnerex.sdk.Message2 message) {
        Log2.debug(TAG, "message: " + message);
        OutputStreamCallback callback;
        // Only the lookup is locked. The chosen callback runs after the lock is released, so
        // addHandler is not blocked while a handler works.
        synchronized (this) {
            callback = this.handlers.get(message.getType());

        }
        if (callback != null) {
            callback.accept(message);
        } else if (next != null) {
            next.accept(message);
        }
    }

    public final void setNext(final OutputStreamCallback next) {
        this.next = next;
    }

    public final synchronized void addHandler(final int type, final OutputStreamCallback callback) {
        // SparseArray.put replaces any handler already registered for the same type.
        this.handlers.put(type, callback);
    }


    public final void onError(final ProtocolException2 e) {

        // Does nothing unless a client is set, the error is non-null and the client has a
        // listener.
        if (client != null && e != null && client.getListener() != null) {

            client.getListener().accept(e);
        }
    }
}

package com.ralnerex.android.commons.loader;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;

import com.ralnerex.android.commons.PausableThreadPoolExecutor;
import com.ralnerex.util.Log2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Synchronous and asynchronous handling of cursor query results including a cache of the created items and adapter notification logic.
 * <p>
 * The cursor is loaded using {@link AbstractCursorLoader#startLoading}; the items can be created on demand, either synchronously or by queued load tasks.
 * <p>
 * If the data has already been transformed and is stored in the cache, use {@link AbstractCursorLoader#getCachedItem(int)} to get the data without actually going through a transformation.
 * </p>
 *
 * @param <T> the generic type
 */
public abstract class AbstractCursorLoader<T> implements LoaderManager.LoaderCallbacks {
    private static final String TAG = AbstractCursorLoader.class.getSimpleName();
    /**
     * Runs the queued LoadCursorTasks; it is built with 1.
     */
    private final PausableThreadPoolExecutor executor;
    /**
     * The lock is used to synchronize access to the {@link AbstractCursorLoader#cache}.
     */
    protected final byte[] lock = new byte[0];
    private final CursorAdapter adapter;
    private final Map<Integer, T> cache;
    private final FragmentActivity activity;

    /**
     * Constructs this loader.
     *
     * @param activity the activity
     * @param adapter the adapter to load the data into
     */
    public AbstractCursorLoader(final FragmentActivity activity, final CursorAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
        // TreeMap keeps entries ordered by cursor position.
        this.cache = Collections.synchronizedMap(new TreeMap<Integer, T>());
        this.executor = new PausableThreadPoolExecutor(1);
    }

    /**
     * Returns the adapter set in the constructor.
     *
     * @return the adapter
     */
    protected final CursorAdapter getAdapter() {
        return this.adapter;
    }

    /**
     * Returns the activity set in the constructor.
     *
     * @return the activity
     */
    protected final FragmentActivity getActivity() {
        return this.activity;
    }

    /**
     * Initializes the loader, using the hash code of {@link AbstractCursorLoader#getNotificationUri} as loader id.
     *
     * @param savedInstanceState the saved instance state
     */
    public final void startLoading(final Bundle savedInstanceState) {
        Log2.debug(TAG, "initLoader called!");
        final LoaderManager mgr = this.activity.getSupportLoaderManager();
        if(mgr != null) {
            // Loader id is the notification uri's hash, so two loaders on the same uri in one
            // activity share an id.
            mgr.initLoader(getNotificationUri().hashCode(), null, this);
        }
    }

    /**
     * Resets this loader by clearing the data cache and restarting the loader.
     *
     * @param exclusive not used
     */
    public final void reset(final boolean exclusive) {
        Log2.debug(TAG, "reset called!");
        synchronized(this.lock) {
            // Cleared before the restart so items built from the old cursor are not served for the
            // new one.
            this.cache.clear();
        }
        final LoaderManager mgr = this.activity.getSupportLoaderManager();
        if(mgr != null) {
            mgr.restartLoader(getNotificationUri().hashCode(), null, this);
        }
    }

    /**
     * Returns a {@link CursorLoader} that queries using {@link AbstractCursorLoader#queryCursor()}.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        return new CursorLoader(this, this.activity.getApplicationContext());
    }

    /**
     * Swaps the loaded cursor into the adapter.
     */
    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        // The cast assumes the loader produced a Cursor, as CursorLoader does.
        swapCursor(loader, (Cursor) data);
    }

    /**
     * Does nothing else than clearing the adapters cursor.
     */
    @Override
    public void onLoaderReset(final Loader loader) {
        Log2.debug(TAG, "onLoaderReset called!");
        synchronized(this.lock) {
            this.adapter.swapCursor(null);
        }
    }

    /**
     * Synchronizes access to the adapter's swapCursor(Cursor).
     *
     * @param loader the loader
     * @param cursor the cursor instance
     */
    protected void swapCursor(final Loader<Cursor> loader, final Cursor cursor) {
        // Holds the same lock as item creation, so the cursor is not swapped while createItem
        // runs.
        synchronized(this.lock) {
            Log2.debug(TAG, "swapCursor on " + this.adapter + ", cursor: " + cursor);
            this.adapter.swapCursor(cursor);
        }
    }

    /**
     * Returns the cached item at the given position of the cursor. If not cached, a load task for the item is queued and null is returned.
     *
     * @param cursor the result cursor
     * @param position the position of the cursor, should be equal to the position in the list adapter
     * @return the item
     */
    public final T getItem(final Cursor cursor, final int position) {
        // On a miss this returns null and queues a load. The task then notifies the adapter, and
        // the next call hits the cache.
        T object = getCachedItem(position);
        if(object == null) {
            loadItem(cursor, position, true);
        }
        return object;
    }

    /**
     * Loads the items from the specified starting position down to the specified end parameter.
     *
     * @param cursor the cursor
     * @param start the start position
     * @param end the minimum position
     * @param clearQueue if true, the items are loaded by queued load tasks, else synchronously
     */
    public final void loadRange(final Cursor cursor, int start, final int end, final boolean clearQueue) {
        // Counts down inclusively and never below 0. For example, start 5 and end 2 loads 5, 4, 3
        // and 2, while end -3 stops at 0.
        int i = start;
        while(i >= end && i >= 0) {
            loadItem(cursor, i--, clearQueue);
        }
    }

    private void loadItem(final Cursor cursor, final int position, final boolean clearQueue) {
        if(clearQueue) {
            // After shutdown, queued requests are dropped without any notice.
            if(!this.executor.isShutdown()) {
                this.executor.execute(new LoadCursorTask(this, cursor, position));
            }
        } else {
            fetchItem(cursor, position);
        }
    }

    /**
     * Package-private for LoadCursorTask. A null item is not cached, so that position is created
     * again on each request.
     */
    T fetchItem(final Cursor cursor, final int position) {
        T object = getCachedItem(position);
        if(object == null) {
            synchronized(this.lock) {
                object = createItem(cursor, position);
                if(object != null) {
                    putItem(position, object);
                }
            }
        }
        return object;
    }

    /**
     * Invokes notifyDataSetChanged() on the adapter on the UI thread.
     */
    public void notifyDataChanged() {
        // Adapter notification must happen on the UI thread.
        this.activity.runOnUiThread(new NotifyAdapterTask(this));
    }

    /**
     * Stores the item to the cache at the given position, while synchronizing on the {@link AbstractCursorLoader#lock}.
     *
     * @param position the position
     * @param item the item
     */
    public void putItem(final int position, final T item) {
        synchronized(this.lock) {
            this.cache.put(Integer.valueOf(position), item);
        }
    }

    /**
     * Returns a copy of the entries stored in the cache.
     *
     * @return the map
     */
    protected final Map<Integer, T> snapshot() {
        synchronized(this.lock) {
            // The copy is a HashMap, so it does not keep position order.
            return new HashMap<Integer, T>(this.cache);
        }
    }

    /**
     * Clears the cache, leading to all cursor data being re-transformed.
     */
    public void clearItems() {
        synchronized(this.lock) {
            this.cache.clear();
        }
    }

    /**
     * Retrieves a cached item or null, while synchronizing on the {@link AbstractCursorLoader#lock}.
     *
     * @param position the position
     * @return the cached item
     */
    protected T getCachedItem(final int position) {
        synchronized(this.lock) {
            return this.cache.get(Integer.valueOf(position));
        }
    }

    /**
     * Returns the lock instance used to synchronize operations in this loader.
     *
     * @return the lock
     */
    public final Object getLock() {
        return this.lock;
    }

    /**
     * Pauses the execution of queued load tasks.
     */
    public final void pauseLoading() {
        this.executor.pause();
    }

    /**
     * Resumes the load tasks paused using {@link AbstractCursorLoader#pauseLoading()}.
     */
    public final void resumeLoading() {
        this.executor.resume();
    }

    /**
     * Cancels all outstanding load tasks for this loader.
     */
    public final void shutdown() {
        // Interrupts running tasks and discards queued ones; later queued loads are ignored.
        this.executor.shutdownNow();
    }

    /**
     * Queries the cursor. This method should be executed on the background thread in order to maximize UI rendering.
     *
     * @return the cursor
     */
    protected abstract Cursor queryCursor();

    /**
     * The returned value will be used as loader id and specified as argument in the cursor-change listener registration.
     *
     * @return the notification uri
     */
    protected abstract Uri getNotificationUri();

    /**
     * Creates the item to be cached at the given position. A common example is unmarshalling the values of all columns as specified by the projection.
     *
     * @param cursor the cursor
     * @param position the position
     * @return the item
     */
    protected abstract T createItem(Cursor cursor, int position);

}

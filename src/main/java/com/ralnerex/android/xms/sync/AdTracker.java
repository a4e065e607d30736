/*
 * Keeps one shared tracker holding the application context and submits two conversion-reporting
 * tasks to a TaskExecutor; the tasks read that context through the tracker, so
 * getInstance(Context) must come before track().
 */
package com.ralnerex.android.xms.sync;

import android.content.Context;

import com.ralnerex.util.Log2;
import com.ralnerex.util.TaskExecutor;

public class AdTracker {
	protected static final String TAG = AdTracker.class.getSimpleName();
	
	private final TaskExecutor taskQueue = TaskExecutor.getInstance();
	
	private static final AdTracker instance = new AdTracker();

	Context context;

	private AdTracker() {
	}
	
	public static AdTracker getInstance(Context context) {
	    if (context == null) {
	        throw new IllegalArgumentException("context cannot be null");
	    }
	    instance.context = context.getApplicationContext();
        return instance;
    }

	public final void track() {
		try {
			Log2.debug(TAG, "Tracking InMobi");
			taskQueue.submit(new InMobiTrackTask(this));
			
			Log2.debug(TAG, "Tracking JumpTap");
			taskQueue.submit(new JumpTapTrackTask(this));
		} catch (Exception e) {
			Log2.debug(TAG, "Exception in AdTracker: " + e.getMessage());
		}
	}
}

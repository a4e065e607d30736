/*
 * Runs AsyncTask work behind one shared progress dialog: onPreExecute queues the task and shows or
 * updates the dialog, and onPostExecute removes it and either shows the next task's message or
 * dismisses the dialog. All state is static, so attachActivity must supply an activity before
 * anything appears and detach drops it; queued tasks survive that gap and reappear on the next
 * attach. Cancellation goes through cancelTask, usually from BackKeyListener.
 */
package com.ralnerex.android.xms.helpers;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.Window;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.gambiarras.SafeProgressDialog;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class DialogTask <Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	// Running dialog tasks share one progress dialog; it shows the message of the task at the head of this queue.
	final static ConcurrentLinkedQueue<DialogTask<?, ?, ?>> queue = new ConcurrentLinkedQueue<DialogTask<?, ?, ?>>();
	volatile static Activity currentActivity;
	volatile static SafeProgressDialog dialog;
	/**
	 * DismissDialogTask does nothing while this is true. Example: task A finishes and posts a
	 * dismissal, then task B's onPreExecute sets this true, so that dismissal leaves B's dialog
	 * open.
	 */
	volatile static boolean showing = false;
	static DialogFactory defaultDialogFactory = new DefaultDialogFactory();

	private static Runnable dismissDialogTask = new DismissDialogTask();

	private static Runnable showNextDialogTask = new ShowNextDialogTask();

	private String message;

	boolean cancellable = false;

	private DialogFactory dialogFactory = defaultDialogFactory;

	public static ActivityHolder createActivityHolder(Activity activity) {
		return new ActivityHolder(activity);
	}

	public DialogTask(ActivityHolder activityHolder, String message) {
		this.message = message;
	}

	public DialogTask(ActivityHolder activityHolder) {
	}

	public final void setCancellable(boolean cancellable) {
		this.cancellable = cancellable;
	}

	protected static Activity getActivity() {
		return currentActivity;
	}

	protected static boolean isActivityAlive() {
		return currentActivity != null && !currentActivity.isFinishing();
	}

	public static void attach(Activity activity) {
		attachActivity(activity);
	}
	public static void attachActivity(Activity activity) {
		if (currentActivity != activity) {
			currentActivity = activity;
		}
		DialogTask.showNextDialog();
	}

	/**
	 * showing is cleared first because DismissDialogTask skips while it is set; the dismissal then
	 * runs on the calling thread.
	 */
	public static void detach() {
		if (dialog != null) {
			showing = false;
			dismissDialogTask.run();
		}
		currentActivity = null;
	}

	/**
	 * AsyncTask skips onPostExecute for a cancelled task, so the task leaves the queue here;
	 * showNextDialog is posted afterwards so any remaining task gets a fresh dialog.
	 */
	public final void cancelTask() {
		cancel(true);
		queue.remove(this);
		DialogTask.dismissCurrent();
		Activity activity = currentActivity;
		if (activity != null) {
			AndroidUtils.runOnMainThread(activity, showNextDialogTask);
		}
		onTaskCancelled();
	}

	protected void onTaskCancelled() {
	}

	/**
	 * Only the head task's factory is used, and only when no dialog exists; otherwise just the
	 * message changes.
	 */
	static void showNextDialog() {
		if (DialogTask.queue.isEmpty()) {
			dismissCurrent();
		} else if (currentActivity != null){
			showing = true;
			if (dialog == null) {
				dialog = DialogTask.queue.peek().dialogFactory.createDialog();
				dialog.setMessage(getCurrentMessage());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setOnKeyListener(new BackKeyListener());
				dialog.show();
			} else {
				dialog.setMessage(getCurrentMessage());
			}
		}
	}

	/**
	 * A null message falls back to a string resource of the attached activity, or to an empty
	 * string when none is attached.
	 */
	private static String getCurrentMessage() {
		DialogTask<?, ?, ?> dt = DialogTask.queue.peek();
		String message = dt != null ? dt.message : null;
		if (message == null) {
			Activity activity = currentActivity;
			if (activity != null) {
				message = activity.getString(2131165772);
			} else {
				message = "";
			}
		}
		return message;
	}

	private static void dismissCurrent() {
		showing = false;
		Activity activity = currentActivity;
		if (activity != null) {
			AndroidUtils.runOnMainThread(activity, dismissDialogTask);
		} else {
			dismissDialogTask.run();
		}
	}

	@Override
	protected void onPreExecute() {
		if (!queue.contains(this)) {
			queue.add(this);
		}
		showNextDialog();
	}

	@Override
	protected void onPostExecute(Result result) {
		queue.remove(this);
		showNextDialog();
	}
}

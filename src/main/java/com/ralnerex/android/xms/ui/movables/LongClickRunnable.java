/*
 * Runnable that TouchMovableView posts on touch-down; if not cancelled in time, it delivers a long
 * click to that view's listener.
 */
package com.ralnerex.android.xms.ui.movables;

final class LongClickRunnable implements Runnable {

	final TouchMovableView view;

	LongClickRunnable(final TouchMovableView view) {
		this.view = view;
	}

	@Override
	public void run() {
		if (view.longClickListener != null) {
			view.longClickListener.onLongClick(view);
		}
	}
}

/*
 * Moves through links in message text while showing the pressed state, and when a long press has
 * opened a context menu it swallows the touch-up that ends it, so the link under the finger is not
 * followed.
 */
package com.ralnerex.android.xms.helpers;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

final class ContextMenuLinkMovementMethod extends LinkMovementMethod implements View.OnCreateContextMenuListener {
	final ChatMessageViewFactory owner;

	/**
	 * onCreateContextMenu sets this only if this object is registered as the view's
	 * OnCreateContextMenuListener; the first following up or cancel event clears it, so just one
	 * touch end is swallowed.
	 */
	private boolean contextMenuShown = false;

	ContextMenuLinkMovementMethod(ChatMessageViewFactory owner) {
		this.owner = owner;
	}
	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN :
				widget.setPressed(true);
				break;
			case MotionEvent.ACTION_CANCEL :
			case MotionEvent.ACTION_UP :
				widget.setPressed(false);
				// swallow the touch that ends a long press which opened the context menu
				if (contextMenuShown) {
					contextMenuShown = false;
					return true;
				}
				break;
		}
		return super.onTouchEvent(widget, buffer, event);
	}
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
		contextMenuShown = true;
	}
}

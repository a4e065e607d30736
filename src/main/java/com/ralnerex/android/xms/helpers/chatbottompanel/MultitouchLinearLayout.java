/*
 * Linear layout that claims any touch gesture with more than one pointer, so its child option
 * views do not receive it; single-pointer events get the default handling.
 */
package com.ralnerex.android.xms.helpers.chatbottompanel;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;

final class MultitouchLinearLayout extends LinearLayout {
	final AttachmentPanel attachmentPanel;

	MultitouchLinearLayout(AttachmentPanel attachmentPanel, Context context) {
		super(context);
		this.attachmentPanel = attachmentPanel;
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getPointerCount() > 1) {
			System.out.println("Multitouch detected!");
			return true;
		}
		return super.onInterceptTouchEvent(event);
	}
}

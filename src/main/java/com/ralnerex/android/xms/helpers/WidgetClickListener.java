/*
 * Opens one message's widget on click through ActivityHelper, passing the owner's activity and
 * that activity's contact id.
 */
package com.ralnerex.android.xms.helpers;

import android.view.View;

import com.ralnerex.sdk.model.Widget;

final class WidgetClickListener implements View.OnClickListener {
	final ChatMessageViewFactory owner;
	final Widget widget;

	WidgetClickListener(ChatMessageViewFactory owner, Widget widget) {
		this.owner = owner;
		this.widget = widget;
	}

	@Override
	public final void onClick(View v) {
		ActivityHelper.openWidget(owner.activity, widget, owner.activity.getContactId() );
	}
}

/*
 * Immutable event posted on the bus to announce panel or keyboard visibility changes; the panel
 * type is null when the one-argument constructor is used, as it is for keyboard events from
 * ChatBottomPanelHelper.
 */
package com.ralnerex.android.xms.helpers.chatbottompanel;

public final class ChatBottomPanelEvent {
	private final Type                           type;
	private final ChatBottomPanelHelper.PanelType panelType; // might be NULL

	public ChatBottomPanelEvent (Type type) {
		this (type, null);
	}
	public ChatBottomPanelEvent (Type type, ChatBottomPanelHelper.PanelType panelType) {
		this.type = type;
		this.panelType = panelType;
	}

	public final Type getType () {
		return type;
	}
	public final ChatBottomPanelHelper.PanelType getPanelType () {
		return panelType;
	}
	public enum Type {
		HIDE_PANEL, SHOW_PANEL, HIDE_KEYBOARD, SHOW_KEYBOARD;
	}
}

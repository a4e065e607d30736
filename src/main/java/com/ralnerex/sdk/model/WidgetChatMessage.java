/*
 * Chat message that carries a Widget and whether that widget was CREATED or UPDATED. It can be
 * built from values, copied from another instance, or built from a keyed object whose entries are
 * fetched by name. toJson writes the same key names back out, so both places must stay in step
 * when keys change.
 */
package com.ralnerex.sdk.model;

import java.util.Hashtable;

public final class WidgetChatMessage extends ChatMessage {

	private final MessageType messageType;
	private final Widget widget;

	public WidgetChatMessage(long timestamp, String id, String from, String to, Widget widget,
	                         MessageType messageType) {
		this("", timestamp, id, from, to, widget, 0, messageType);
	}

	public WidgetChatMessage(String message, long timestamp, String id, String from, String to, Widget widget, int status, MessageType messageType) {
		super(message, timestamp, id, from, to, status);
		this.messageType = messageType;
		this.widget = widget;
	}

	/**
	 * The message text is also passed in as the widget's messageId. widgetIconUrl is fetched only
	 * when jsonObject.h returns true for it and stays null otherwise, while every other key is
	 * fetched unconditionally. A messageType value that is neither CREATED nor UPDATED makes
	 * valueOf throw IllegalArgumentException.
	 */
	public WidgetChatMessage(String message, long timestamp, String id, String from, String to,int status, a.b.a.c jsonObject) {
		super(message, timestamp, id, from, to, status);
		try {
			messageType = MessageType.valueOf(jsonObject.g("messageType"));
			String widgetId = jsonObject.g("widgetId");
			String networkWidgetId = jsonObject.g("networkWidgetId");
			String widgetType = jsonObject.g("widgetType");
			String widgetUrl = jsonObject.g("widgetRenderUrl");
			String groupId = jsonObject.g("groupId");
			String widgetName = jsonObject.g("widgetName");

			String widgetIconUrl = null;
			if(jsonObject.h("widgetIconUrl"))
				widgetIconUrl = jsonObject.g("widgetIconUrl");

			widget = new Widget(widgetId, networkWidgetId, widgetType, widgetUrl, groupId, widgetName, widgetIconUrl, message);
		}
		catch (a.b.a.b e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Shares the same Widget instance rather than copying it. It also carries over the group
	 * original sender id and the note, which the chained constructor does not set.
	 */
	public WidgetChatMessage(WidgetChatMessage widgetChatMessage) {
		this(widgetChatMessage.getMessage(), widgetChatMessage.getTimestamp(),
		     widgetChatMessage.getId(), widgetChatMessage.getFrom(),
		     widgetChatMessage.getTo(), widgetChatMessage.widget, widgetChatMessage.getStatus(),
		     widgetChatMessage.messageType);

		setGroupOrigSenderId(widgetChatMessage.getGroupOrigSenderId());
		setNote(widgetChatMessage.getNote());
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("WidgetChatMessage ");
		builder.append("(");
		builder.append(messageType);
		builder.append("|");
		builder.append(widget.getWidgetId());
		builder.append("|");
		builder.append(widget.getWidgetType());
		builder.append("|");
		builder.append(widget.getRenderUrl());
		builder.append("|");
		builder.append(widget.getGroupId());
		builder.append(")");
		return builder.toString();
	}
	
	/**
	 * messageType is stored as the enum itself, and widgetIconUrl only when it is non-null.
	 * Hashtable rejects null values, so a null id, type, render url, group id, name or messageType
	 * makes put throw NullPointerException.
	 */
	public final String toJson() {
		final Hashtable data = new Hashtable();
		data.put("widgetId", widget.getWidgetId());
		data.put("networkWidgetId", widget.getNetworkWidgetId());
		data.put("widgetType", widget.getWidgetType());
		data.put("widgetRenderUrl", widget.getRenderUrl());
		data.put("messageType", messageType);
		data.put("groupId", widget.getGroupId());
		data.put("widgetName", widget.getName());
		if(widget.getIconUrl() != null) {
			data.put("widgetIconUrl", widget.getIconUrl());
		}

		final a.b.a.c o = new a.b.a.c(data);
		return o.toString();
	}

	public final Widget getWidget() {
		return widget;
	}

	public final MessageType getMessageType() {
		return messageType;
	}

	public enum MessageType {
		CREATED,
		UPDATED;
	}
}

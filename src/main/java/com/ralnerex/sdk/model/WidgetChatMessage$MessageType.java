package com.ralnerex.sdk.model;

/**
 * Parsed by name through valueOf, so renaming a constant changes which JSON values are accepted.
 */
public enum WidgetChatMessage$MessageType {
	CREATED,
	UPDATED;
}

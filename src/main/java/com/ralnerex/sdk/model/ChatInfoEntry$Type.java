package com.ralnerex.sdk.model;

/**
 * The fields each constant requires are checked in the ChatInfoEntry constructor. A new constant
 * falls into the branch needing both ids.
 */
public enum ChatInfoEntry$Type {
	NEW_CONVERSATION,
	JOIN,
	LEAVE,
	MUTE,
	UNMUTE,
	CONTACT_SENT,
	CONTACT_RECEIVED,
	WIDGET_UPDATED;
}

package com.ralnerex.sdk.model;

/**
 * This is the only kind, and GroupChat equality ignores it.
 */
public enum GroupChat$Type {
	TOPIC;
}

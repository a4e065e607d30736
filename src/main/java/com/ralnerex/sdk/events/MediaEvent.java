/*
 * Media upload results: the media key is Event data, and at most one of a failure exception or a
 * resulting media URL is set, depending on the constructor.
 */
package com.ralnerex.sdk.events;

public final class MediaEvent extends Event<MediaEvent.Type> {

	public enum Type {
		UPLOAD_SUCCESSFUL, UPLOAD_FAILED;
	}

	private final Exception exception;
	private final String mediaUrl;

	/**
	 * Leaves both exception and mediaUrl null.
	 */
	public MediaEvent(final Type type, final String mediaKey) {
		// The cast selects the String overload.
		this(type, mediaKey, (String) null);
	}

	public MediaEvent(final Type type, final String mediaKey, final Exception exception) {
		super(type, mediaKey);
		this.exception = exception;
		this.mediaUrl = null;
	}

	public MediaEvent(final Type type, final String mediaKey, final String mediaUrl) {
		super(type, mediaKey);
		this.mediaUrl = mediaUrl;
		this.exception = null;
	}

	public Exception getException() {
		return exception;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}
	
	/**
	 * Returns the mediaKey given to the constructor.
	 */
	public String getMedia() {
		return (String) super.getData();
	}

	public String toString() {
		return "MediaEvent: " + getType() + " for " + (String) super.getData();
	}

}

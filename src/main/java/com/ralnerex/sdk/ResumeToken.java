package com.ralnerex.sdk;

/**
 * Holds the resume token
 */
public final class ResumeToken {
	/**
	 * Typed as Object although it holds a String.
	 */
	public static final Object RESUME = "resume";

	private ResumeToken() {
	}
}

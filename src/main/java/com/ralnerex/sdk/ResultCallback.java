package com.ralnerex.sdk;

/**
 * The interface to implement to be notified about the result of the request.
 */
public interface ResultCallback {
	
	/**
	 * Check isOk() or getError() before relying on the result's values.
	 */
	void onResult(final ActionResult result);
}

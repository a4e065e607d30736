/*
 * Wraps the key/value results of one request together with the Action that produced it. The
 * constructor rejects a null map or a map without e_result, and isOk holds only when e_result
 * equals "OK".
 */
package com.ralnerex.sdk;

import java.util.Hashtable;

/**
 * Contains the results of an action and the error they describe, if any.
 */
public final class ActionResult {
	private final Hashtable results;
	private final Action action;
	private final ProtocolException2 error;

	public ActionResult(final Hashtable results, final Action action) {
		if (results == null) {
			throw new IllegalArgumentException("results cannot be null");
		}
		if (results.get("e_result") == null) {
			throw new IllegalArgumentException("results map should contain e_result key");
		}

		this.results = results;
		this.action = action;
		// This runs after results is assigned, because isOk reads that field. An OK result keeps
		// error null.
		this.error = isOk() ? null : ProtocolExceptions.fromResults(results);
	}

	public final ProtocolException2 getError() {
		return error;
	}

	public final boolean isOk() {
		return "OK".equals(results.get("e_result"));
	}

	public final Hashtable getResults() {
		return results;
	}
	
	public final String getValue( final String key ){
		return (String)results.get( key );
	}

	@Override
	public final String toString() {
		return String.valueOf(results);
	}
}

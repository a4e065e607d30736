package com.ralnerex.sdk;

/**
 * Filter for protocol errors
 */
public interface ErrorFilter {
	
	/**
	 * Decides whether the exception is accepted.
	 * 
	 * @return true if the exception is accepted
	 */
	boolean accept(final ProtocolException2 exception);

}

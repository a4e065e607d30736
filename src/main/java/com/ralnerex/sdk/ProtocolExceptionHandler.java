package com.ralnerex.sdk;

/**
 * Interface to implement when someone wants to handle a protocol exception.
 */
public interface ProtocolExceptionHandler
{
	/**
	 * Called when a protocol exception occurs.
	 * @param protocolException ProtocolException The protocol exception.
	 * @return boolean <code>true</code> if the exception has been handled, <code>false</code> if it has not.
	 */
	boolean handleProtocolException(ProtocolException protocolException);
}

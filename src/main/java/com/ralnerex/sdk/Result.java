/*
 * Wraps a response parameter table whose e_result entry decides success, keeping the Action it
 * belongs to and, on failure, a ProtocolException built from the same table.
 */
package com.ralnerex.sdk;

import java.util.Hashtable;

public class Result
{
	private final Hashtable result;
	private final Action action;
	private final ProtocolException protocolException;

	public Result(Hashtable result, Action action)
	{
		if (result == null)
		{
			throw new IllegalArgumentException("results cannot be null");
		}
		if (result.get(ProtocolParameters.PARAM_E_RESULT) == null)
		{
			throw new IllegalArgumentException("results map should contain e_result key");
		}
		this.result = result;
		this.action = action;
		// Built once at construction; any e_result other than exactly "OK", such as "ok" or
		// "ERROR", yields a non-null exception.
		this.protocolException = isOk() ? null : ProtocolException.Builder.create(result);
	}

	public ProtocolException getProtocolException()
	{
		return protocolException;
	}

	public final boolean isOk()
	{
		return "OK".equals(result.get(ProtocolParameters.PARAM_E_RESULT));
	}

	public final Hashtable getParameters()
	{
		return this.result;
	}

	public final String getParameterValue(String name)
	{
		return (String) result.get(name);
	}

	public final Action getAction()
	{
		return action;
	}

	public final String toString()
	{
		return String.valueOf(result);
	}

}

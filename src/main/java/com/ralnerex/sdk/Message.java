/*
 * Models one protocol message as an integer type, a table of named string parameters, a table of
 * properties, an optional data string and an Action. The static parse method reads a
 * colon-separated line laid out as type:time:account:network:params. It stores account, network
 * and time as properties and each name=value pair of the semicolon-separated params field as a
 * parameter. parseMultipleLines runs parse on each newline-separated line, and any parse failure
 * is logged and rethrown as MalformedMessageException.
 */
package com.ralnerex.sdk;

import com.ralnerex.util.Log;
import com.ralnerex.util.Utilities;

import java.util.Enumeration;
import java.util.Hashtable;

public class Message
{
	/**
	 * Keys of the properties table, which only parse fills; CID instead keys the parameters table.
	 */
	public static final String ACCOUNT = "account";
	public static final String NETWORK = "network";
	public static final String CID = "cid";
	public static final String TIME = "time";

	private int type;

	private Hashtable params;

	private Hashtable properties;

	private String data;

	private Action action;

	public Message()
	{
		this(null);
	}

	public Message(Action action)
	{
		this.action = action;
		properties = new Hashtable();
		params = new Hashtable();
	}

	/**
	 * Stores the given table itself rather than a copy, so the caller and this message see each
	 * other's later changes.
	 */
	public Message(int type, Hashtable params, Action action)
	{
		this.action = action;

		this.type = type;
		properties = new Hashtable();
		this.params = params;
	}

	public static Message parse(final String message) throws MalformedMessageException
	{

		try
		{
			String strAccount;
			String strNetwork;
			String strParams;

			int curIdx;
			int nextIdx;

			curIdx = 0;

			int EMF_PARTS = 5;

			String[] values = new String[EMF_PARTS];

			// Splits into exactly five fields: missing fields become empty strings and text after
			// a fifth colon is dropped, so "12:1000" gives "12", "1000", "", "", "".
			for (int i = 0; i < EMF_PARTS; i++)
			{
				nextIdx = message.indexOf(':', curIdx);

				if (nextIdx < 0)
				{
					nextIdx = message.length();
				}

				values[i] = (curIdx < nextIdx) ? message.substring(curIdx, nextIdx) : "";

				curIdx = nextIdx + 1;
			}

			int index = 0;

			// An empty or non-numeric type or time throws NumberFormatException, an
			// IllegalArgumentException, which becomes MalformedMessageException.
			int type = Integer.parseInt(values[index++]);

			String strCreateTime = values[index++];

			long time = Long.parseLong(strCreateTime);

			String account = null;

			String network = null;

			if (values.length > index)
			{
				strAccount = values[index++];

				if (strAccount.length() > 0)
				{
					account = Utilities.urlDecode(strAccount);
				}
			}

			if (values.length > index)
			{
				strNetwork = values[index++];

				if (strNetwork.length() > 0)
				{
					network = strNetwork;
				}
			}

			Message msg = new Message();

			if (account != null)
			{
				msg.properties.put(ACCOUNT, account);
			}

			if (network != null)
			{
				msg.properties.put(NETWORK, network);
			}

			// Time is stored re-formatted from the parsed long, so "007" becomes "7".
			msg.properties.put(TIME, String.valueOf(time));

			msg.setType(type);

			strParams = values[index];

			curIdx = 0;

			int paramNameEnd;
			int valueEnd;

			// Stops when fewer than three characters remain, so a trailing pair such as "a=" is
			// not stored; "cid=x;k=1" stores cid with x, then k with 1, each value passed through
			// Utilities.urlDecode.
			while (curIdx < strParams.length() - 2)
			{
				valueEnd = strParams.indexOf(';', curIdx);

				if (valueEnd < 0)
				{
					valueEnd = values[index].length();
				}

				paramNameEnd = strParams.indexOf('=', curIdx);

				// A pair with no '=' at or after curIdx makes indexOf return -1 and substring
				// throw, which also surfaces as MalformedMessageException.
				String paramName = strParams.substring(curIdx, paramNameEnd);

				String value = (paramNameEnd < valueEnd) ? strParams.substring(paramNameEnd + 1, valueEnd) : "";

				value = Utilities.urlDecode(value);

				// A repeated name overwrites the earlier value, so the last occurrence wins.
				msg.addParameter(paramName, value);

				curIdx = valueEnd + 1;
			}

			return msg;
		}
		catch (IllegalArgumentException e)
		{
			Log.e("Message", "Message parsing error", e);
			throw new MalformedMessageException(message, e);
		}
		catch (Exception e)
		{
			Log.e("Message", "Message parsing error", e);
			throw new MalformedMessageException(message, e);
		}
	}

	/**
	 * Parses the lines in order; the first line that fails aborts the call with its exception, and
	 * no partial array is returned.
	 */
	public static Message[] parseMultipleLines(String multipleLines) throws MalformedMessageException
	{
		String[] messages = Utilities.split(multipleLines, "\n");
		Message[] webMessages = new Message[messages.length];
		for (int i = 0; i < messages.length; i++)
		{
			webMessages[i] = Message.parse(messages[i]);
		}
		return webMessages;
	}

	public Action getAction()
	{
		return action;
	}

	public void setAction(Action action)
	{
		this.action = action;
	}

	public final Hashtable getParameters()
	{
		return params;
	}

	public final void setType(int type)
	{
		this.type = type;
	}

	public final int getType()
	{
		return this.type;
	}

	public final void addParameter(String name, String value)
	{
		params.put(name, value);
	}

	public final void setParameter(String key, String value)
	{
		params.put(key, value);
	}

	public final String getParameter(String name)
	{
		return (String) params.get(name);
	}

	public String getProperty(String name)
	{
		return (String) properties.get(name);
	}

	public final String getData()
	{
		return data;
	}

	public final void setData(String data)
	{
		this.data = data;
	}

	public final String getCorrelationId()
	{
		return (String) params.get(CID);
	}

	public final String toString()
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append("Message[").append(type).append("])");

		buffer.append(" Parameters:");

		Object name;

		for (Enumeration e = params.keys(); e.hasMoreElements();)
		{
			name = e.nextElement();
			buffer.append(name).append(": ").append(params.get(name)).append("; ");
		}

		return buffer.toString();
	}
}

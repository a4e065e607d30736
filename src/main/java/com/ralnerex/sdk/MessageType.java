/*
 * Enum-style constant class with a private constructor and a single constant of type 37, whose
 * ordinal comes from a static counter; name() and toString() return the type number, not the
 * constant's name.
 */
package com.ralnerex.sdk;

import com.ralnerex.util.Enum;
import com.ralnerex.util.Utilities;

import java.util.Enumeration;

public class MessageType implements Enum
{
	private static int nextOrdinal = 0;

	public static final MessageType GENERAL_KEEP_ALIVE = new MessageType(37);

	/**
	 * Must follow the constants it lists, or static initialization would store null in the array.
	 */
	private static final MessageType[] PRIVATE_VALUES = { GENERAL_KEEP_ALIVE };

	private final int type;

	private final int ordinal = nextOrdinal++;

	private MessageType(int type)
	{
		this.type = type;
	}

	public int type()
	{
		return type;
	}

	public static Enumeration elements()
	{
		return Utilities.elements(PRIVATE_VALUES);
	}

	public String name()
	{
		return String.valueOf(type);
	}

	public int ordinal()
	{
		return ordinal;
	}

	public String toString()
	{
		return String.valueOf(type);
	}

}

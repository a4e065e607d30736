package com.ralnerex.sdk.network;

import com.ralnerex.sdk.Message2;

import java.util.Hashtable;

/**
 * Receives what LineReader reads: messages, # parameter lines, and read failures.
 */
public interface MessageListener
{
	void onMessage(Message2 message);

	void onParameters(Hashtable parameters);

	void onError();
}

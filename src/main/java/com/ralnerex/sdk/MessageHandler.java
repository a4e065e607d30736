/*
 * Declares one callback that receives a Message and returns nothing.
 */
package com.ralnerex.sdk;

public interface MessageHandler
{
	void handleMessage(Message message);
}

/*
 * Handles push messages by type code and passes each result to the client's session control: a
 * disabled push destination is reported and announced, a merge is finished, or page-access
 * parameters are forwarded. Any other code is ignored.
 */
package com.ralnerex.sdk.events;

import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.EventCode;
import com.ralnerex.sdk.Message2;
import com.ralnerex.sdk.OutputStreamCallback;
import com.ralnerex.util.ErrorReporter;

import java.util.Hashtable;

/**
 * Listens for push-specific messages and forwards them to the session control.
 */
public final class PushEventHandler implements OutputStreamCallback {

	private final Client client;

	public PushEventHandler(final Client client) {
		this.client = client;
	}

	@Override
	public void accept(final Message2 message) {
		final int type = message.getType();

		if (type == EventCode.code302.getCode()) {
			final String pushDest = message.getParameter("pushdestination");
			final String reason = message.getParameter("reason");

			// The message type doubles as the report's code, with destination and reason in the
			// text.
			ErrorReporter.report(String.valueOf(message.getType()), "Push destination disabled: " + pushDest + " " + reason, "PushControl");
			client.getSessionControl().dispatchEvent(new AuthenticationEvent(AuthenticationEvent.Type.PUSH_DESTINATION_DISABLED, pushDest));
		} else if (type == EventCode.code303.getCode()) {
			client.getSessionControl().finishMerge();
		} else if (type == EventCode.code314.getCode()) {
			final Hashtable data = message.getParameters();
			// Null fills the Exception slot, so the parameters land in data2, not in Event data.
			client.getSessionControl().dispatchEvent(new AuthenticationEvent(AuthenticationEvent.Type.PUSH_FB_PAGE_ACCESS, null, data));
		}
	}

}

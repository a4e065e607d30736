/*
 * Turns error stanzas into client reactions chosen by event code. These include message status
 * updates, contact and group events, authentication events, a contact re-fetch or reconnect, and
 * reports to the client's error listener. Failures tied to a distribution-list join or leave are
 * recognized by looking up the pending client action for the stanza's client id.
 */
package com.ralnerex.sdk.events;

import com.ralnerex.sdk.Action;
import com.ralnerex.sdk.ActionType;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.EventCode;
import com.ralnerex.sdk.Message2;
import com.ralnerex.sdk.OutputStreamCallback;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.ProtocolExceptions;
import com.ralnerex.util.Log2;

/**
 * Handler for error events via codes.
 */
public final class ErrorMessageHandler implements OutputStreamCallback {

    private final Client client;

    public ErrorMessageHandler(Client client) {
        this.client = client;
    }

    @Override
    public final void accept(Message2 msg) {
        int msgType = msg.getType();

        if (msgType == EventCode.code510.getCode()) {
            ProtocolException2 e = ProtocolExceptions.fromMessage(msg);
            // Only error ids 357 and 358 are reported, as JOIN_DISTRIBUTION_LIST_FAILED. Other 510
            // errors are dropped.
            if (e.getErrorId() == 357 || e.getErrorId() == 358) {
                client.getNetworkController().dispatchEvent(new ContactEvent(ContactEvent.Type.JOIN_DISTRIBUTION_LIST_FAILED, e));
            }
        } else if (msgType == EventCode.code500.getCode()) {
            Log2.debug("ErrorMessageHandler", "Unhandled message: " + msg);
        } else if (msgType == EventCode.code501.getCode()) {
            Log2.debug("ErrorMessageHandler", "Unhandled message: " + msg);
        } else if (msgType == EventCode.code502.getCode()) {
            Log2.debug("ErrorMessageHandler", "Unhandled message: " + msg);
        } else if (msgType == EventCode.code503.getCode()) {
            Log2.debug("ErrorMessageHandler", "Unhandled message: " + msg);
            notifyErrorListener(msg);
        } else if (msgType == EventCode.code504.getCode()) {
            // Error sending chat message
            Action account = lookupAccount(msg.getClientId());
            if (account != null && account.getType().equals(ActionType.joinDistributionList)) {
                ProtocolException2 e = ProtocolExceptions.fromMessage(msg);
                client.getNetworkController().dispatchEvent(new ContactEvent(ContactEvent.Type.JOIN_DISTRIBUTION_LIST_FAILED, e));
            } else {
                // The message id comes from the stanza, or else from the pending action's e_msgid
                // parameter. With neither, nothing is updated or reported.
                String msgId = msg.getParameter("msgid");
                if (msgId == null && account != null) {
                    msgId = (String) account.getParameter("e_msgid");
                }
                if (msgId != null) {
                    String allowRetries = msg.getParameter("allow_retries");
                    // An allow_retries value of "0" gives the message status 5. Any other or
                    // missing value gives status 3.
                    boolean noRetries = "0".equals(allowRetries);
                    client.getCredentialControl().updateMessageStatus(msgId, noRetries ? 5 : 3);
                    notifyErrorListener(msg);
                }
            }
        } else if (msgType == EventCode.code505.getCode()) {
            client.postEvent(false, msg.getParameters());
        } else if (msgType == EventCode.code506.getCode()) {
            // Code 506 (contact list out of sync) makes the list be retrieved again.
            client.getNetworkController().retrieveContacts(true);
        } else if (msgType == EventCode.code507.getCode()) {
            // phone number purged

            Log2.debug("ErrorMessageHandler", "Handling msg: " + msg.getType());

            // A reconnect is scheduled before the ERROR_PHONE_NUMBER_PURGED event is dispatched
            // with the stanza parameters.
            client.scheduleReconnect();
            client.getSessionControl().dispatchEvent(new AuthenticationEvent(AuthenticationEvent.Type.ERROR_PHONE_NUMBER_PURGED, null, msg.getParameters()));
        } else if (msgType == EventCode.code511.getCode()) {
            Action account = lookupAccount(msg.getClientId());
            // Without a pending action for the client id, the error is dropped.
            if (account != null) {
                if (account.getType().equals(ActionType.joinDistributionList)) {
                    ProtocolException2 e = ProtocolExceptions.fromMessage(msg);
                    client.getNetworkController().dispatchEvent(new ContactEvent(ContactEvent.Type.JOIN_DISTRIBUTION_LIST_FAILED, e));
                } else {
                    notifyErrorListener(msg);
                }
            }
        } else if (msgType == EventCode.code512.getCode()) {
            // leaving a distribution list failed
            Action account = lookupAccount(msg.getClientId());
            if (account != null && account.getType().equals(ActionType.leaveDistributionList)) {
                ProtocolException2 e = ProtocolExceptions.fromMessage(msg);
                client.getNetworkController().dispatchEvent(new ContactEvent(ContactEvent.Type.LEAVE_DISTRIBUTION_LIST_FAILED, e));
            }
            // Reported to the error listener whether or not it matched a leave action.
            notifyErrorListener(msg);

        } else if (msgType == EventCode.code513.getCode()) {
            // group creation failed
            client.getCredentialControl().dispatchEvent(new GroupChatEvent(ChatEvent.Type.GROUP_CREATION_FAIL));
            notifyErrorListener(msg);

        } else if (msgType == EventCode.code514.getCode() || msgType == EventCode.code515.getCode()) {
            // fb token request errors
            client.getSessionControl().dispatchEvent(new AuthenticationEvent(AuthenticationEvent.Type.ERROR_FB_TOKEN_REQUEST_ERROR));
            notifyErrorListener(msg);
        } else {
            Log2.debug("ErrorMessageHandler", "Unhandled message: " + msg);
        }
    }

    /**
     * The exception is built only when a listener is set, so with no listener the stanza is not
     * converted.
     */
    private void notifyErrorListener(Message2 msg) {
        if (client.getListener() != null) {
            ProtocolException2 e = ProtocolExceptions.fromMessage(msg);
            client.getListener().accept(e);
        }
    }

    /**
     * Returns the pending client action for a client id. Callers treat null as an unknown request.
     */
    private Action lookupAccount(String clientId) {
        return client.getMessage(clientId);
    }
}

/*
 * Timer task that expires unsent outgoing actions. While holding the outgoing queue's lock, it
 * takes entries from the head and drops those already sent. For unsent ones older than 300000 ms
 * (five minutes), it cancels the action, sets message status 3 and reports an error that names
 * either a missing server response or a lost connection. The pass stops at the first unsent action
 * that is still younger.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.Action;
import com.ralnerex.sdk.network.ConnectionStatus;
import com.ralnerex.util.ErrorReporter;
import com.ralnerex.util.EventParams;

import java.util.TimerTask;

final class MessageTimeoutTask extends TimerTask {

    final ChatControl owner;

    MessageTimeoutTask(ChatControl owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        synchronized (owner.outgoingQueue) {
            long now = System.currentTimeMillis();

            while (!owner.outgoingQueue.isEmpty()) {
                Action action = (Action) owner.outgoingQueue.removeFirst();
                String messageId = (String) action.getParameter("e_msgid");
                // A missing timestamp counts as now, giving age zero, so an unsent action without
                // one is requeued.
                Long sentTime = owner.sentTimestamps.remove(messageId);
                if (sentTime == null) {
                    sentTime = now;
                }
                if (!action.isSent()) {
                    // Strictly greater, so an action exactly 300000 ms old waits one more run.
                    if ((now - sentTime) > 300000L) {
                        owner.getClient().cancelAction(action.getCorrelationId());
                        // mark the message as timed out
                        owner.updateMessageStatus(messageId, 3);
                        EventParams params = new EventParams();
                        if (owner.getClient().getConnectionStatus() == ConnectionStatus.CONNECTED) {
                            params.put("reason: ", "no response from server");
                        } else {
                            params.put("reason: ", "connection lost");
                        }
                        ErrorReporter.report("send message timeout", params);
                    } else {
                        // The young message goes back to the head with its timestamp restored, and
                        // the rest wait for the next run.
                        owner.outgoingQueue.addFirst(action);
                        owner.sentTimestamps.put(messageId, sentTime);
                        break;
                    }
                }
            }
        }
    }
}

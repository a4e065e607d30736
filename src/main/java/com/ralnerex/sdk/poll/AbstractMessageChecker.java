package com.ralnerex.sdk.poll;

import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.util.Log2;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All polls run on one Timer thread. pollTask is non-null while a poll is pending, so at most one
 * poll is pending at a time.
 */
public abstract class AbstractMessageChecker {

    private final Timer timer = new Timer(true);

    TimerTask pollTask;

    public AbstractMessageChecker() {
    }

    /**
     * Schedule a new poll.
     */
    public synchronized void schedulePoll() {
        // Only reschedule a new poll if there is no poll already in progress
        if (pollTask == null) {
            Log2.debug("AbstractMessageChecker", "Schedule new poll");
            // PollTask sets pollTask back to null when it fires. That lets checkForMessages
            // schedule the next poll.
            pollTask = new PollTask(this);
            // poll again after two minutes
            timer.schedule(pollTask, 120000L);
        }
    }

    /**
     * Cancel any pending poll.
     */
    public synchronized void cancelPoll() {
        // Cancel poll if necessary
        if (pollTask != null) {
            Log2.debug("AbstractMessageChecker", "Cancelling poll");
            // A cancelled TimerTask cannot be scheduled again. Setting the field to null makes the
            // next schedulePoll create a fresh task.
            pollTask.cancel();
            pollTask = null;
        }
    }

    /**
     * This method should be called by poll tasks.
     */
    protected void checkForMessages() {
        Log2.debug("AbstractMessageChecker", "Checking server for unsent messages");

        // Check message count
        int waitingMessages = 0;
        // If the count cannot be read, waitingMessages stays 0, so the error falls through to
        // rescheduling the poll.
        try {
            waitingMessages = getWaitingMessageCount();
        } catch (ProtocolException2 e) {
            Log2.logError("AbstractMessageChecker",
                    "Protocol exception while getting waiting message count from BE" + ":" + e.toString());
        } catch (IOException e) {
            Log2.error("AbstractMessageChecker", "IOException while getting waiting message count", e);
        }

        Log2.debug("AbstractMessageChecker", "Waiting messages count: " + waitingMessages);

        // Retrieve new messages
        boolean messageRetrieveAttempt = false;
        if (waitingMessages > 0) {
            try {
                retrieveMessages();
                messageRetrieveAttempt = true;
            } catch (Exception e) {
                Log2.error("AbstractMessageChecker", "Error attempting to connect to retrieve new messages", e);
            }
        }

        // Schedule the next poll unless the retrieval of waiting messages
        // was started successfully
        if (!messageRetrieveAttempt) {
            // Polling stops once retrieveMessages returns normally and resumes only when
            // schedulePoll is called again. Any exception from retrieveMessages keeps the
            // two-minute cycle going.
            schedulePoll();
        }
    }

    /**
     * Check the server to see how many messages are waiting to be retrieved.
     * 
     * @return the number of messages waiting on offline storage.
     */
    protected abstract int getWaitingMessageCount() throws ProtocolException2, IOException;

    /**
     * Connect to the server to retrieve new messages.
     */
    protected abstract void retrieveMessages() throws ProtocolException2, IOException;
}

package com.ralnerex.ping.push;

import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * An abstract class that handles timing the polling requests to the BE. If
 * there are any new messages for the user, the abstract method onNewMessages
 * gets invoked to deal with the new messages.
 *
 */
public abstract class AbstractMessageChecker {

    /**
     * Number of milliseconds between polls
     */
    private static final long POLL_INTERVAL = 2 * 60 * 1000;

    /**
     * One Timer per checker, so every poll runs on this timer's own background thread, never on
     * the thread that called schedulePoll.
     */
    private final Timer timer = new Timer(true);

    /**
     * Non-null while a poll is pending; schedulePoll checks it to keep at most one poll scheduled
     * at a time.
     */
    private TimerTask scheduledTask;

    private static final String TAG = "AbstractMessageChecker";


    /**
     * Schedule a new asynchronous onPoll() to be called at a future
     * time.  Nothing is scheduled if a poll is already pending.
     */
    public synchronized void schedulePoll() {
        if (scheduledTask == null) {
            Log.d(TAG, "Schedule new poll");
            // schedule a poll task at POLL_INTERVAL ms from the current time
            scheduledTask = new TimerTask() {

                public void run() {
                   synchronized (AbstractMessageChecker.this) {
						// Cleared before onPoll runs so that the schedulePoll call made from
						// checkNewMessages can schedule the next poll.
						if (scheduledTask == this) scheduledTask = null;
                    }
                    onPoll();
                }
            };

            // One-shot delay of 2 * 60 * 1000 = 120000 ms (two minutes), not a repeating schedule;
            // each later poll must be scheduled again.
            timer.schedule(scheduledTask, POLL_INTERVAL);
        }
    }

    /**
     * Cancel a currently scheduled poll.  This can be used when a background connect
     * is started or when we otherwise know there is no need to poll.
     */
    public synchronized void cancelPoll() {
        if (scheduledTask != null) {
            Log.d(TAG, "Cancelling poll");
            scheduledTask.cancel();
            scheduledTask = null;
        }
    }

    /**
     * Called when a poll-timer expires.  This is called from the timer-thread context, and may be run
     * together with other threads that connect to the server.
     */
    protected void onPoll() {
        checkNewMessages();
    }

    /**
     * Check the number of new messages and internally call the abstract method onNewMessages if there is a
     * non zero number of pending messages
     * If there is a problem contacting the server, or no messages have arrived, the next poll will
     * be scheduled
     */
    private final void checkNewMessages() {
        Log.d(TAG, "Checking server for unsent messages");
        // Stays 0 when the count request throws, so a failed request is treated like "no messages"
        // and a new poll is scheduled.
        int newMsgCount = 0;

        try {
            newMsgCount = getWaitingMessagesCount();
        } catch (ProtocolException e) {
            Log.e(TAG, "Protocol exception while getting waiting message count from BE:" + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "IOException while getting waiting message count", e);
        }

        Log.d(TAG, "Waiting messages count: " + newMsgCount);

        // After onNewMessages succeeds no poll is scheduled here; polling resumes only when
        // something calls schedulePoll again.
        if (newMsgCount > 0) {
            try {
                onNewMessages(newMsgCount);
            } catch (Exception e){
                // Any failure while handling the messages puts polling back on the timer.
                Log.e(TAG, "Error attempting to connect to retrieve new messages", e);
                schedulePoll();
            }
        } else {
            schedulePoll();
        }
    }

    /**
     * An abstract method that must be implemented to connect to the BE and return the number of waiting messages.
     *
     * @return the number of messages waiting.
     * @throws ProtocolException
     * @throws java.io.IOException
     */
    protected abstract int getWaitingMessagesCount() throws ProtocolException, IOException;

    /**
     * An abstract method that must be implemented to connect to the BE and handle the new messages.
     *
     * @param numOfNewMessages The number of new messages received.
     * @throws Exception
     */
    protected abstract void onNewMessages(final int numOfNewMessages) throws Exception;
}

package com.ralnerex.android.xms.push;

import com.ralnerex.android.xms.Control;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.ping.PingClient;
import com.ralnerex.sdk.control.AccountEventListener;
import com.ralnerex.sdk.control.ChatEventListener;
import com.ralnerex.sdk.control.ContactEventListener;
import com.ralnerex.sdk.events.AuthenticationEvent;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.ConnectionStatusChangedEvent;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.network.ConnectionStatus;
import com.ralnerex.util.Log;

import java.util.Date;

/*
 * Listens to connection start.
 * If there is no relevant chat or contact activity within the timeout the listener will issue a disconnect
 * and schedule a poll.
 *
 * A timeout of 2 minutes is used when push is supported, 5 minutes otherwise.
 */
public class CommunicationStatusListener implements Runnable,
        AccountEventListener, ChatEventListener, ContactEventListener {

  private static final String TAG = "CommunicationStatusListener";
  // 2 minutes
  private static final long TIMEOUT_PUSH = 2 * 60 * 1000;
  // 5 minutes timeout when we are not using Push (C2DM)
  private static final long TIMEOUT_NO_PUSH = 5 * 60 * 1000;

  /**
   * 0 means no scheduler is running, or it has been told to stop. 1 is a marker set before run()
   * stores the real time. Any other value is the time in ms of the last relevant activity.
   */
  private long lastRelevantActionTimestamp;
  private Thread scheduler;

  public CommunicationStatusListener() {
    // intentionally left empty
  }

  @Override
  public void connectionStateChanged(ConnectionStatusChangedEvent event) {
    // Pass the user id to Flurry once connected
    if (event.getCurrent() == ConnectionStatus.CONNECTED) {
      String userId = Control.getInstance().getUserId();
      if (userId != null) {
        FlurryLogger.getInstance().setUserId(userId);
      }
      synchronized (this) {
        // Setting the value under the lock keeps a second CONNECTED event from starting another
        // scheduler thread before run() has begun.
        if (lastRelevantActionTimestamp == 0) {
          lastRelevantActionTimestamp = 1;
          PushControl pushControl = Control.getInstance().getPushControl();
          if (pushControl != null) {
            pushControl.register();
            Log.d(TAG, "Starting PushControl scheduler...");
          }
          scheduler = new Thread(this);
          scheduler.start();
        }
      }
      // reset the flag for push messages
      Control.getInstance().getPersistentVars().setHasPushMessages(false);
    } else if (scheduler != null) {
      // Any status other than CONNECTED ends the running scheduler.
      stop();
    }
  }

  @Override
  public void authenticationStateChanged(AuthenticationEvent event) {
    if (event.getType() == AuthenticationEvent.Type.PUSH_DESTINATION_DISABLED) {
      // If push destination is disabled, unregister and register again afterwards
      PushControl pushControl = Control.getInstance().getPushControl();
      if (pushControl != null) {
        pushControl.unRegister(true);
      }
    }
  }

  @Override
  public void stateChanged(ChatEvent event) {
    if (event.getType() == ChatEvent.Type.CHATMESSAGE_ADDED ||
            event.getType() == ChatEvent.Type.CHATMESSAGE_UPDATED ||
            event.getType() == ChatEvent.Type.CHATMESSAGE_BATCH_UPDATED) {
      updateTimeStamp();
      Log.d(TAG, "ChatEvent: " + new Date());
    }
  }

  @Override
  public void stateChanged(ContactEvent event) {
    if (event.getType() == ContactEvent.Type.CONTACT_ADD) {
      updateTimeStamp();
      Log.d(TAG, "ContactEvent: " + new Date());
    }
  }

  public void updateTimeStamp() {
    // Activity counts only while connected. notifyAll wakes the scheduler so it recomputes its
    // deadline.
    if (Control.getInstance().getClient().getConnectionStatus() == ConnectionStatus.CONNECTED) {
      synchronized (this) {
        lastRelevantActionTimestamp = System.currentTimeMillis();
        notifyAll();
      }
    }
  }

  @Override
  public synchronized void run() {
    if (lastRelevantActionTimestamp != 0) {
      Control control = Control.getInstance();
      PingClient client;
      try {
        control.acquireWakelock();
          lastRelevantActionTimestamp = System.currentTimeMillis();
          long currentTime = lastRelevantActionTimestamp;
          long timeout;
          if (control.supportsPush()) {
            timeout = TIMEOUT_PUSH;
          } else {
            timeout = TIMEOUT_NO_PUSH;
          }
          // Leaves the loop once timeout ms pass with no activity, or once stop() sets the value
          // to 0. Example: timeout 120000, last activity at t; new activity at t+100000 moves the
          // deadline to t+220000. The loop condition keeps the wait argument above 0, and wait(0)
          // would block forever.
          while (lastRelevantActionTimestamp != 0 && currentTime - lastRelevantActionTimestamp < timeout
                  && (scheduler == null || scheduler == Thread.currentThread())) {
            try {
              wait(lastRelevantActionTimestamp + timeout - currentTime);
            } catch (InterruptedException ignored) {
              // intentionally left empty
            }
            currentTime = System.currentTimeMillis();
            Log.d(TAG, "Tick: " + new Date());
          }
          // A newer scheduler owns the state and the connection now; leave both to it.
          if (scheduler != null && scheduler != Thread.currentThread()) {
            return;
          }
          // Reset so the next CONNECTED event starts a fresh scheduler.
          lastRelevantActionTimestamp = 0;
          client = control.getClient();
          //Disconnect
          Log.d(TAG, "Disconnecting...");
          // Reached after an idle timeout and after stop(). Disconnect is skipped if the client is
          // already disconnecting, but a poll is scheduled either way.
          if (client.getConnectionStatus() != ConnectionStatus.DISCONNECTED &&
                  client.getConnectionStatus() != ConnectionStatus.DISCONNECTING) {
            client.disconnect();
          }
          client.schedulePoll();
      } catch (IllegalStateException e) {
          //Can happen if application exits gracefully
          //No need to clean up, so just avoid FC.
          android.util.Log.i(TAG, "IllegalStateException on the running the CommunicationStatusListener, can happen if application exits gracefully.", e);
      } finally {
        // The wakelock is released on every exit, including the IllegalStateException path.
        control.releaseWakelock();
      } 
    }
  }

  public synchronized void stop() {
    scheduler = null;
    lastRelevantActionTimestamp = 0;
    notifyAll();
  }
}

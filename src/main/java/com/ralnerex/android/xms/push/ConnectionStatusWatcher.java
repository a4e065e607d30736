/*
 * Keeps the network connection open while there is activity and disconnects after two idle
 * minutes. The first CONNECTED status event of a period registers push and starts a worker thread
 * that runs run(). The chat and contact listeners handed out here call markActivity to move the
 * deadline. activeSince is guarded by this object's monitor: 0 means no period is active, 1 means
 * a worker is starting, and any other value is the wall-clock time of the last activity. Any
 * status other than CONNECTED resets the worker, which wakes it and makes it return without
 * disconnecting.
 */
package com.ralnerex.android.xms.push;

import com.ralnerex.android.cobranding.CobrandingManager;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.PersistentVars;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.forwarding.SmsForwarding;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.control.AuthenticationEventListener;
import com.ralnerex.sdk.control.ChatEventListener;
import com.ralnerex.sdk.control.ContactEventListener;
import com.ralnerex.sdk.events.ConnectionStatusEvent;
import com.ralnerex.sdk.events2.UserUtils;
import com.ralnerex.sdk.network.ConnectionStatus;
import com.ralnerex.util.Log2;
import com.squareup.otto.Subscribe;

public final class ConnectionStatusWatcher
  implements Runnable
{
  private final AuthenticationEventListener authListener = new AuthenticationListener(this);
  private final ChatEventListener chatListener = new ChatMessageListener(this);
  private final ContactEventListener contactListener = new ContactListener(this);
  /**
   * 0 means idle or reset. 1 is a placeholder set before the worker starts. Larger values are
   * milliseconds from currentTimeMillis.
   */
  private long activeSince;
  /**
   * Only the thread stored here may time out and disconnect. An older worker whose thread no
   * longer matches leaves its loop and returns.
   */
  private Thread worker;
  
  @Subscribe
  public final void connectionStatusChanged(ConnectionStatusEvent event)
  {
    if (event.getNewStatus() == ConnectionStatus.CONNECTED)
    {
      XmsControl xmsControl = XmsControl.getInstance();
      String userId = UserUtils.loadUserId();
      if (userId != null)
      {
        FlurryLogger.getInstance().setUser(userId);
      }
      synchronized (this)
      {
        // Only the first CONNECTED event of a period starts push registration and a worker. Later
        // events while activeSince is non-zero skip to the flag and cobranding steps.
        if (this.activeSince == 0L)
        {
          // Setting a non-zero value before the thread starts stops a second CONNECTED event from
          // starting another worker. It also lets run() pass its activeSince != 0 check.
          this.activeSince = 1L;
          PushControl pushControl = XmsControl.getInstance().getPushControl();
          if (pushControl != null)
          {
            pushControl.registerPush();
            Log2.debug("CommunicationStatusListener", "Starting PushControl scheduler...");
          }
          this.worker = new Thread(this);
          this.worker.start();
        }
      }
      // The waiting-messages flag, which PushIntentService sets while disconnected, is cleared on
      // every CONNECTED event.
      PersistentVars.setNewMessagesWaiting(false);
      CobrandingManager cobrandingManager = xmsControl.getAnalytics();
      // Cobranding follows SMS forwarding. It is activated asynchronously when forwarding is on
      // and no bitmaps are present, and deactivated when forwarding is off but bitmaps are
      // present. In the other two cases nothing changes.
      if ((SmsForwarding.isEnabled()) && (!cobrandingManager.hasBitmaps())) {
        cobrandingManager.activateAsync();
      } else {
        if ((!SmsForwarding.isEnabled()) && (cobrandingManager.hasBitmaps())) {
          cobrandingManager.deactivate();
        }
      }
    }
    else if (this.worker != null)
    {
      // A disconnect or any other non-connected status ends the current timeout without a
      // disconnect call from the worker.
      resetWorker();
    }
  }
  
  public final AuthenticationEventListener getAuthListener()
  {
    return this.authListener;
  }
  
  public final ChatEventListener getChatListener()
  {
    return this.chatListener;
  }
  
  public final ContactEventListener getContactListener()
  {
    return this.contactListener;
  }
  
  public final void markActivity()
  {
    // Activity while not connected is ignored. Otherwise notifyAll wakes the worker, which
    // recomputes its wait from the new time.
    if (XmsControl.getInstance().getClient().getConnectionStatus() == ConnectionStatus.CONNECTED) {
      synchronized (this)
      {
        this.activeSince = System.currentTimeMillis();
        notifyAll();
      }
    }
  }
  
  /**
   * Keeps the connection alive for two minutes after the last activity, then disconnects.
   */
  @Override
  public final synchronized void run()
  {
    if (this.activeSince != 0L)
    {
      XmsControl xmsControl = XmsControl.getInstance();
      try
      {
        xmsControl.acquireWakeLock();
        // The worker's start counts as activity, which replaces the placeholder 1 with the current
        // time.
        this.activeSince = System.currentTimeMillis();
        long now = this.activeSince;
        // Exits after two minutes with no new activity, when a reset sets 0, or when a newer worker
        // takes over. Example: activity at 0 s and again at 90 s moves the disconnect to 210 s.
        while ((this.activeSince != 0L) && (now - this.activeSince < 120000L) && (this.worker == Thread.currentThread()))
        {
          try
          {
            // The wait is only the time left until the deadline. The loop condition guarantees
            // this is positive, so wait(0), which would block with no limit, is never called.
            wait(this.activeSince + 120000L - now);
          }
          catch (InterruptedException interrupted) {}
          now = System.currentTimeMillis();
        }
        // A reset comes from the connection going down; a reconnect may have begun since, with a
        // newer worker. So only this worker's own idle timeout disconnects.
        if (this.activeSince == 0L || this.worker != Thread.currentThread()) {
          return;
        }
        // The period is cleared before disconnecting, so the next CONNECTED event starts a fresh
        // worker.
        this.activeSince = 0L;
        Client client = xmsControl.getClient();
        Log2.debug("CommunicationStatusListener", "Disconnecting...");
        if ((client.getConnectionStatus() != ConnectionStatus.DISCONNECTED) && (client.getConnectionStatus() != ConnectionStatus.DISCONNECTING)) {
          client.disconnectNetwork();
        }
      }
      catch (IllegalStateException illegalState)
      {
        // An IllegalStateException from any step ends the worker without disconnecting. The
        // finally block still releases the wake lock.
        return;
      }
      finally
      {
        xmsControl.releaseWakeLock();
      }
    }
  }
  
  /**
   * Clearing worker and activeSince and then notifying makes a waiting run() leave its loop and
   * return at the reset check.
   */
  private synchronized void resetWorker()
  {
    this.worker = null;
    this.activeSince = 0L;
    notifyAll();
  }
}

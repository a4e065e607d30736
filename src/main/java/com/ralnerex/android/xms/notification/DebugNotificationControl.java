/*
 * Shows a single status notification that mirrors the SDK client's connection and authentication
 * state. enable keeps one shared instance per Context, posts a startup notification from the
 * client's current status and registers it with the session control. Later connection and
 * authentication callbacks go through notify, which reposts the notification under the same id.
 * destroy or cleanup unregisters the instance, cancels the notification and clears the shared
 * instance.
 */
package com.ralnerex.android.xms.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.ui.HomeActivity;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.control.AccountEventListener;
import com.ralnerex.sdk.control.AuthenticationEventListener;
import com.ralnerex.sdk.events.AuthenticationEvent;
import com.ralnerex.sdk.events.ConnectionStatusChangedEvent;
import com.ralnerex.sdk.network.ConnectionStatus;
import com.ralnerex.util.Log;

public class DebugNotificationControl implements AccountEventListener, AuthenticationEventListener {

  /**
   * A fixed id makes every post replace the earlier notification and lets cancel in destroy remove
   * it.
   */
  private static final int HELLO_ID = 1337;
  private static DebugNotificationControl INSTANCE;

  private final Context context;

  private Intent notificationIntent;
  private Notification notification;

  private DebugNotificationControl(Context context) {
    this.context = context;
  }

  public static void enable(Context context, Client client) {
    // Calling again with the same Context does nothing; a different Context tears down the old
    // instance first, and a null Context leaves no instance at all.
    if (INSTANCE == null || INSTANCE.context != context) {
      if (INSTANCE != null) {
        INSTANCE.destroy();
      }
      if (context != null) {
        INSTANCE = new DebugNotificationControl(context);
        INSTANCE.init(client);
      }
    }

  }

  private void init(Client client) {
    // Clearing the top brings an existing HomeActivity forward when the notification is tapped,
    // instead of stacking a new one.
    notificationIntent = new Intent(context, HomeActivity.class)
      .putExtra("com.ralnerex.android.xms.intent.action.NOTIFICATION_CLICK", true)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    notify("Startup", client.getConnectionStatus().name(), client.getConnectionStatus());
    client.getSessionControl().addListener(this);
  }

  private void notify(String title, String text, ConnectionStatus status) {
    // A null status keeps the current icon and only picks the offline icon when no notification
    // exists yet; for example, CONNECTING sets presence_invisible and a following authentication
    // event leaves it unchanged.
    if (notification == null || status != null) {
      int icon = android.R.drawable.presence_offline;
      if (status == ConnectionStatus.CONNECTED) {
        icon = android.R.drawable.presence_online;
      } else if (status == ConnectionStatus.CONNECTING) {
        icon = android.R.drawable.presence_invisible;
      } else if (status == ConnectionStatus.AUTHENTICATING) {
        icon = android.R.drawable.presence_busy;
      }
      // A new Notification object, with a fresh timestamp, is built only when the icon differs
      // from the one already shown.
      if (notification == null || icon != notification.icon) {
        notification = new Notification(icon, "ralneRexXMS Debugging", System.currentTimeMillis());
      }
    }
    NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    PendingIntent pi = PendingIntent.getActivity(context, 0, notificationIntent, 0);
    notification.setLatestEventInfo(context, "ralneRexXMS Debugging", text, pi);
    mNotificationManager.notify(HELLO_ID, notification);
    Log.d("DEBUG_NOTIFICATION", title + ": " + text);
  }

  public static void cleanup() {
    if (INSTANCE != null) {
      INSTANCE.destroy();
    }
  }

  public void destroy() {
    XmsControl.getInstance().getClient().getSessionControl().removeListener(this);
    ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(HELLO_ID);
    INSTANCE = null;
  }

  public void authenticationStateChanged(AuthenticationEvent event) {
    // The null status changes only the text and leaves the connection icon as it is.
    notify("AuthenticationEvent", event.getType().name(), null);
  }

  /**
   * AccountControl hands authentication events to its listeners through onEvent.
   */
  public void onEvent(AuthenticationEvent event) {
    authenticationStateChanged(event);
  }

  public void connectionStateChanged(ConnectionStatusChangedEvent event) {
    // The event's current status picks the icon.
    notify("ConnectionStatusChangedEvent", event.getType().name(), event.getCurrent());
  }

}

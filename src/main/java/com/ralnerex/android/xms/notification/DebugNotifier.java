/*
 * Shows a debug notification with the client's connection state. install creates one process-wide
 * instance for a context and posts the startup status. It then subscribes to connection status
 * events on the Otto bus and to authentication events through AuthenticationListener. Every status
 * update replaces notification 1337; unregister removes both subscriptions, cancels it and drops
 * the instance. Subscriptions stay active until uninstall or an install with a different context.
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
import com.ralnerex.sdk.control.AuthenticationEventListener;
import com.ralnerex.sdk.events.ConnectionStatusEvent;
import com.ralnerex.sdk.events2.BusProvider;
import com.ralnerex.sdk.network.ConnectionStatus;
import com.ralnerex.util.Log2;
import com.squareup.otto.Subscribe;

public final class DebugNotifier {

    /**
     * Only one notifier is kept; install replaces it when given a different context.
     */
    private static DebugNotifier instance = null;

    private final Context context;
    private Intent homeIntent;
    /**
     * Reused across updates and rebuilt only when its icon must change.
     */
    private Notification notification;

    private final AuthenticationEventListener listener = new AuthenticationListener(this);

    private DebugNotifier(Context context) {
        this.context = context;
    }

    public static void install(final Context context, final Client client) {
        // Calling install again with the same context does nothing, so the bus is not registered
        // twice.
        if (instance != null && instance.context == context) {
            return;
        }

        if (instance != null) {
            instance.unregister();
        }

        // A null context leaves no notifier once any previous one was unregistered.
        if (context != null) {
            instance = new DebugNotifier(context);
            instance.homeIntent = new Intent(instance.context, HomeActivity.class);
            instance.homeIntent.putExtra("com.ralnerex.android.xms.intent.action.NOTIFICATION_CLICK", true);
            instance.homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // reset activity
                                                                          // stack
            instance.showStatus("Startup", client.getConnectionStatus().name(),
                    client.getConnectionStatus());
            // Registering the instance lets the bus deliver ConnectionStatusEvent to
            // connectionStateChanged.
            BusProvider.getBus().register(instance);
            client.getSessionControl().addListener(instance.listener);
        }
    }

    public static void uninstall() {
        if (instance != null) {
            instance.unregister();
        }
    }

    private void unregister() {
        // Listeners are removed from the client held by XmsControl, not from the one passed to
        // install.
        final Client client = XmsControl.getInstance().getClient();
        BusProvider.getBus().unregister(this);
        client.getSessionControl().removeListener(listener);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(1337);
        // Clearing the field lets the next install create a fresh notifier.
        instance = null;
    }

    protected final void showStatus(String tag, String status, ConnectionStatus connectionStatus) {
        // A null connection status, as authentication events send, keeps the current icon and only
        // changes the text once a notification exists.
        if (notification == null || connectionStatus != null) {
            int icon = android.R.drawable.presence_offline;
            if (connectionStatus == ConnectionStatus.CONNECTED) {
                icon = android.R.drawable.presence_online;
            } else if (connectionStatus == ConnectionStatus.CONNECTING) {
                icon = android.R.drawable.presence_invisible;
            } else if (connectionStatus == ConnectionStatus.AUTHENTICATING) {
                icon = android.R.drawable.presence_busy;
            }
            // For example CONNECTING after CONNECTED swaps the online icon for the invisible one
            // and builds a new notification; a repeated CONNECTED keeps the object, and any
            // unlisted status gets the offline icon.
            if (notification == null || icon != notification.icon) {
                notification = new Notification(icon, "XMS Debugging", System.currentTimeMillis());
            }
        }

        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent clickPendingIntent = PendingIntent.getActivity(context, 0, homeIntent, 0);

        notification.setLatestEventInfo(context, "XMS Debugging", status, clickPendingIntent);
        // The fixed id 1337 makes each update replace the previous debug notification; unregister
        // cancels the same id.
        notificationManager.notify(1337, notification);
        Log2.debug("DEBUG_NOTIFICATION", tag + ": " + status);
    }

    @Subscribe
    public final void connectionStateChanged(ConnectionStatusEvent connectionStatusEvent) {
        showStatus("ConnectionStatusChangedEvent", connectionStatusEvent.getType().name(),
                connectionStatusEvent.getNewStatus());
    }

}

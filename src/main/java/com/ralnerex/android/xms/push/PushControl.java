/*
 * Manages the push registration kept in ClientSession. It decides whether a stored registration id
 * can be reused, sends it to the backend, tracks whether push delivery works and starts
 * unregistration. registerPush either forwards a recent id through the session control, whose
 * reply reaches PushRegistrationCallback and then the heartbeat control, or calls
 * unregister(true). unregister clears the stored id, stops heartbeats and asks Google Play
 * services to unregister. The flag it sets is later read once through consumeUnregisterFlag to
 * decide on re-registration. Push availability and the heartbeat trigger time are also kept in
 * ClientSession.
 */
package com.ralnerex.android.xms.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.network.ApiEndpoint;
import com.ralnerex.sdk.network.ApiEndpointBuilder;
import com.ralnerex.sdk.network.RestServiceCaller;
import com.ralnerex.sdk.network.RestfulResult;
import com.ralnerex.util.Log2;

import java.io.IOException;
import java.util.Hashtable;

public final class PushControl
{
  static final ApiEndpoint HEARTBEAT_REQUEST = new ApiEndpointBuilder("push/heartbeat.json", "ralnerex.restfulservices.url", "GET").setApiVersion("9").setCacheOptions(true, false).build();
  private final Client client;
  private final Context context;
  private final PushHeartbeatControl heartbeatControl;
  /**
   * volatile, so a value written by unregister on one thread is seen when another thread consumes
   * it.
   */
  private volatile boolean unregisterRequested = false;
  
  public PushControl(Client client, Context context)
  {
    this.client = client;
    this.context = context;
    this.heartbeatControl = new PushHeartbeatControl(context, this);
  }
  
  public final PushHeartbeatControl getHeartbeatControl()
  {
    return this.heartbeatControl;
  }
  
  public static void saveHeartbeatTriggerTime(long triggerTime)
  {
    // Each save commits at once instead of waiting for another commitEdits call.
    ClientSession.putLong("PUSH_HEARTBEAT_ALARM_LAST_TRIGGER_TIME", triggerTime);
    ClientSession.commitEdits();
  }
  
  public static long loadHeartbeatTriggerTime()
  {
    return ClientSession.getLong("PUSH_HEARTBEAT_ALARM_LAST_TRIGGER_TIME");
  }
  
  public final void registerPush()
  {
    Log2.debug("PushControl", "register");
    // A session without PUSH_TYPE_PROPERTY has its id cleared here. The id read below is then
    // null, so unregister(true) follows.
    if (!ClientSession.contains("PUSH_TYPE_PROPERTY"))
    {
      Log2.debug("PushControl", "Client session does not have PUSH_TYPE_PROPERTY.");
      resetRegistrationId();
    }
    Log2.debug("PushControl", "Push reg id        == " + ClientSession.getString("C2DM_REGISTRATION_ID"));
    Log2.debug("PushControl", "Push reg timestamp == " + ClientSession.getString("C2DM_REGISTRATION_TIMESTAMP"));
    String registrationId = ClientSession.getString("C2DM_REGISTRATION_ID");
    long registeredAt;
    // A missing timestamp counts as 0, which makes any id too old. resetRegistrationId stores -1,
    // which has the same effect.
    if (ClientSession.contains("C2DM_REGISTRATION_TIMESTAMP")) {
      registeredAt = ClientSession.getLong("C2DM_REGISTRATION_TIMESTAMP");
    } else {
      registeredAt = 0L;
    }
    Log2.debug("PushControl", "C2DM last registered: " + registeredAt);
    // Registrations older than a week are renewed
    if ((registrationId != null) && (System.currentTimeMillis() - registeredAt < 604800000L))
    {
      Log2.debug("PushControl", "Push reg id is available. Inform the backend!");
      // Example: an id saved 3 days ago has an age of 259,200,000 ms, under the 604,800,000 ms
      // week, so it is sent again. At 8 days the check fails and unregister(true) leads to a new
      // registration.
      sendPushInfoToBackend2(registrationId);
    }
    else
    {
      Log2.debug("PushControl", "Push reg id is null, or push token has expired...");
      unregister(true);
    }
  }
  
  public static String getRegistrationId()
  {
    return ClientSession.getString("C2DM_REGISTRATION_ID");
  }
  
  public final void sendPushInfoToBackend2(String registrationId)
  {
    Log2.debug("PushControl", "sendPushInfoToBackend(" + registrationId + ")");
    // The backend reply arrives later in PushRegistrationCallback, which calls ensureHeartBeat on
    // the heartbeat control.
    this.client.getSessionControl().registerPush(registrationId, "GCM", new PushRegistrationCallback(this));
  }
  
  public final void onPushMessageReceived2()
  {
    Log2.debug("PushControl", "onPushMessageReceived()");
    // A received push shows that delivery works, so a stored unavailable state is flipped back and
    // logged once for each recovery.
    if (!isPushAvailable())
    {
      setPushAvailable(true);
      FlurryLogger.getInstance().logEvent(FlurryLogger.EventType.PUSH_AVAILABILITY_RESTORED);
    }
    this.heartbeatControl.ensureHeartBeatCheck(false, true);
  }
  
  public final boolean isRegistered()
  {
    return ClientSession.getString("C2DM_REGISTRATION_ID") != null;
  }
  
  public final boolean isPushAvailable()
  {
    int available;
    // Availability defaults to true, and only an explicitly stored false counts as unavailable. A
    // client without a registration id is never available.
    if ((ClientSession.contains("C2DM_AVAILABLE")) && (!ClientSession.getBoolean("C2DM_AVAILABLE"))) {
      available = 0;
    } else {
      available = 1;
    }
    return (isRegistered()) && (available != 0);
  }
  
  public static void setPushAvailable(boolean available)
  {
    ClientSession.putBoolean("C2DM_AVAILABLE", available);
    ClientSession.commitEdits();
  }
  
  public final RestfulResult requestHeartbeat(String payload) throws IOException
  {
    // The stored registration id is sent as pushDestination, along with the caller's payload and
    // the GCM push type.
    String registrationId = ClientSession.getString("C2DM_REGISTRATION_ID");
    Hashtable params = new Hashtable();
    params.put("payload", payload);
    params.put("pushType", "GCM");
    params.put("pushDestination", registrationId);
    Log2.debug("PushControl", "Attempting to request heartbeat. params :: " + params);
    return RestServiceCaller.getInstance().callService4(HEARTBEAT_REQUEST, params);
  }
  
  public final boolean consumeUnregisterFlag()
  {
    // Read-and-clear: after a true result, later calls return false until unregister sets the flag
    // again.
    boolean requested = this.unregisterRequested;
    this.unregisterRequested = false;
    return requested;
  }
  
  public final void unregister(boolean reregister)
  {
    Log2.debug("PushControl", "unRegister");
    // Records whether the matching unregistration reply should trigger a new registration. Passing
    // false clears an earlier request.
    this.unregisterRequested = reregister;
    resetRegistrationId();
    this.heartbeatControl.stop();
    // The push service is Google Play services: a service intent must name its package.
    Intent unregisterIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER").setPackage("com.google.android.gms");
    Intent appIntent = new Intent();
    // The app extra is a broadcast PendingIntent with request code 0, which the push service uses
    // to identify the calling app.
    unregisterIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, appIntent, PendingIntent.FLAG_IMMUTABLE));
    this.context.startService(unregisterIntent);
  }
  
  public final synchronized void resetRegistrationId()
  {
    Log2.debug("PushControl", "Attempting to reset push registration id...");
    // After this reset both isRegistered and isPushAvailable return false until a new id is saved.
    ClientSession.putString("C2DM_REGISTRATION_ID", null);
    ClientSession.putLong("C2DM_REGISTRATION_TIMESTAMP", -1L);
    ClientSession.commitEdits();
  }
  
  public static long getHeartbeatIntervalMillis()
  {
    long interval = ClientSession.getNamespacedLong("e_settings", "push_heartbeat_interval");
    // The value is stored in seconds. Positive values become milliseconds (for example 900 becomes
    // 900,000), while zero and negative values are returned unchanged.
    return interval > 0L ? interval * 1000L : interval;
  }
}

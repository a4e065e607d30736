/*
 * Handles push-related intents: registration replies from the push service, incoming push
 * messages, registration retries and account login changes. A registration error does one of three
 * things: it schedules a retry alarm with a doubling backoff, waits for an account login through a
 * one-shot receiver, or shows a toast and reports the error. A successful registration stores the
 * id, the push type and a timestamp in ClientSession and sends the id to the backend through
 * PushControl. An unregistration reply re-registers only when PushControl's unregister flag was
 * set. Incoming messages are parsed and routed to the client only while it is disconnected.
 */
package com.ralnerex.android.xms.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.commons.RalneRexIntentService;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.PersistentVars;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ConfigInfo;
import com.ralnerex.sdk.EventCode;
import com.ralnerex.sdk.Message2;
import com.ralnerex.util.ErrorReporter;
import com.ralnerex.util.EventParams;
import com.ralnerex.util.Log2;

import java.util.HashSet;
import java.util.Set;

public class PushIntentService
  extends RalneRexIntentService
{
  private static final String TAG = PushIntentService.class.getSimpleName();
  /**
   * These push event types are parsed and routed as messages. Any other type received while
   * disconnected is only logged to analytics.
   */
  private static final Set<String> HANDLED_TYPES = new HashSet();
  
  static
  {
    HANDLED_TYPES.add(EventCode.code290.getName());
    HANDLED_TYPES.add(EventCode.code295.getName());
    HANDLED_TYPES.add(EventCode.code250.getName());
    HANDLED_TYPES.add(EventCode.code255.getName());
    
    HANDLED_TYPES.add(EventCode.code600.getName());
    
    HANDLED_TYPES.add(EventCode.code200.getName());
    HANDLED_TYPES.add(EventCode.code205.getName());
    HANDLED_TYPES.add(EventCode.code210.getName());
    HANDLED_TYPES.add(EventCode.code220.getName());
    HANDLED_TYPES.add(EventCode.code230.getName());
    HANDLED_TYPES.add(EventCode.code215.getName());
    HANDLED_TYPES.add(EventCode.code225.getName());
    HANDLED_TYPES.add(EventCode.code235.getName());
    HANDLED_TYPES.add(EventCode.code240.getName());
    HANDLED_TYPES.add(EventCode.code245.getName());
    HANDLED_TYPES.add(EventCode.code275.getName());
    HANDLED_TYPES.add(EventCode.code285.getName());
  }
  
  public PushIntentService()
  {
    super(PushIntentService.class.getName());
  }
  
  @Override
  protected final void handleIntent(Context context, Intent intent)
  {
    boolean reportError = true;
    if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION"))
    {
      Log2.debug(TAG, "handleRegistration: " + intent.getExtras());
      String registrationId = intent.getStringExtra("registration_id");
      XmsControl xmsControl = XmsControl.initialize(context);
      PushControl pushControl = xmsControl.getPushControl();
      // An error extra takes priority over the registration_id and unregistered extras, and the
      // stored id is cleared whatever the error is.
      if (intent.getStringExtra("error") != null)
      {
        Log2.debug(TAG, "Error received on GCM [un]registeration process!");
        pushControl.resetRegistrationId();
        String error = intent.getStringExtra("error");
        Log2.debug(TAG, "Registration error: " + error);
        int toastMessage = -1;
        // A retry is scheduled for SERVICE_NOT_AVAILABLE, and for any other error whenever no
        // connection can be made. The specific error cases below apply only when connected.
        if (("SERVICE_NOT_AVAILABLE".equals(error)) || (!XmsControl.initialize(context).connectSafely()))
        {
          // The backoff starts at 30,000 ms and doubles with each scheduled retry (30 s, then 60
          // s, then 120 s). It is reset to 30,000 ms after a successful registration.
          long backoff = PreferenceManager.getDefaultSharedPreferences(context).getLong("com.ralnerex.android.xms.push.PushBroadcastReceiver.C2DM_BACKOFF", 30000L);
          Log2.debug(TAG, "Scheduling registration retry, backoff = " + backoff);
          Intent retryIntent = new Intent("com.ralnerex.android.xms.push.intent.RETRY");
          PendingIntent retryPendingIntent = PendingIntent.getBroadcast(context, 0, retryIntent, PendingIntent.FLAG_IMMUTABLE);
          ((AlarmManager)context.getSystemService("alarm")).set(3, SystemClock.elapsedRealtime() + backoff, retryPendingIntent);
          setRetryBackoff(context, backoff * 2L);
          reportError = false;
        }
        else
        {
          if ("ACCOUNT_MISSING".equals(error))
          {
            // Account problems are not reported as errors. A one-shot receiver waits for
            // LOGIN_ACCOUNTS_CHANGED, and a notification tells the user about the account.
            registerLoginReceiver(context);
            XmsControl.initialize(context).getNotificationControl().showAccountMissingNotification();
            reportError = false;
          }
          else if ("AUTHENTICATION_FAILED".equals(error))
          {
            registerLoginReceiver(context);
            XmsControl.initialize(context).getNotificationControl().showAuthenticationFailedNotification();
            reportError = false;
          }
          else if ("TOO_MANY_REGISTRATIONS".equals(error))
          {
            // These three errors show a toast and are also reported. Any other error is only
            // reported.
            toastMessage = R.string.c2dmTooManyRegistrations;
          }
          else if ("INVALID_SENDER".equals(error))
          {
            toastMessage = R.string.c2dmInvalidSender;
          }
          else if ("PHONE_REGISTRATION_ERROR".equals(error))
          {
            toastMessage = R.string.c2dmPhoneRegistrationError;
          }
        }
        if (toastMessage != -1) {
          AndroidUtils.showToast(getApplicationContext(), toastMessage);
        }
        if (reportError) {
          ErrorReporter.report(error, "Error registering push", TAG);
        }
      }
      else
      {
        // Any reply without an error clears earlier push error notifications, whether it confirms
        // a registration or an unregistration.
        xmsControl.getNotificationControl().clearPushErrorNotifications();
        // An unregistered reply wins over a registration_id in the same intent.
        if (intent.getStringExtra("unregistered") != null)
        {
          Log2.debug(TAG, "Unregistration done.");
          pushControl.resetRegistrationId();
          // Reads and clears the flag set by PushControl.unregister. It is true after an expired
          // or missing id, or after a disabled destination matching the current id.
          if (pushControl.consumeUnregisterFlag())
          {
            Log2.debug(TAG, "It is necessary to register with push again, after this unregistration.");
            String senderId = ConfigInfo.getProperty("c2dm.senderid");
            Log2.debug(TAG, "Registering with id: " + senderId);
            // Registration request to Google Play services, carrying the app PendingIntent and the
            // sender id read from ConfigInfo.
            Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gms");
            Intent appIntent = new Intent();
            registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, appIntent, PendingIntent.FLAG_IMMUTABLE));
            registrationIntent.putExtra("sender", senderId);
            Log2.debug(TAG, "startService(registrationIntent)");
            ComponentName service = context.startService(registrationIntent);
            Log2.debug(TAG, "service: " + service);
          }
          else
          {
            Log2.debug(TAG, "Skipping push re-registration.");
          }
        }
        else if (registrationId != null)
        {
          Log2.debug(TAG, "Registration is done. Preparing and persisting data to inform the backend...");
          // The backoff is reset, so a later failure starts again from 30 s.
          setRetryBackoff(context, 30000L);
          // registerPush checks PUSH_TYPE_PROPERTY before trusting the stored id, and this
          // timestamp starts the one-week validity.
          ClientSession.putString("PUSH_TYPE_PROPERTY", "GCM");
          ClientSession.putString("C2DM_REGISTRATION_ID", registrationId);
          ClientSession.putLong("C2DM_REGISTRATION_TIMESTAMP", System.currentTimeMillis());
          ClientSession.commitEdits();
          pushControl.sendPushInfoToBackend2(registrationId);
        }
      }
    }
    else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
    {
      XmsControl.initialize(context).getClient().getSession();
      // Without a stored access token the push is dropped: nothing is marked, checked or routed.
      if (ClientSession.getValue("access_token") != null)
      {
        String eventType = intent.getExtras().getString("e_type");
        Log2.debug(TAG, "Received C2DM push message - type " + eventType);
        XmsControl xmsControl = XmsControl.initialize(context);
        // Every accepted push updates availability and heartbeat state, whether or not the client
        // is connected.
        xmsControl.getPushControl().onPushMessageReceived2();
        // When the client is connected, the message goes no further than this availability update.
        if (xmsControl.isDisconnected())
        {
          PersistentVars.setNewMessagesWaiting(true);
          // A connection check starts when an activity is present or for three specific event
          // types. Other types only set the waiting flag.
          if ((xmsControl.hasActivity()) || (EventCode.code100.getName().equals(eventType)) || (EventCode.code101.getName().equals(eventType)) || (EventCode.code507.getName().equals(eventType))) {
            xmsControl.checkConnection();
          }
          if (HANDLED_TYPES.contains(eventType))
          {
            Bundle extras = intent.getExtras();
            // The numeric e_type and the intent are turned into an SDK message and handed to the
            // client's event router.
            Message2 message = PushExtrasMapper.parseMessage(Integer.valueOf(extras.getString("e_type")), intent);
            XmsControl.getInstance().getClient().getEventRouter().accept(message);
          }
          else
          {
            EventParams params = new EventParams();
            params.put("e_type", eventType);
            FlurryLogger.getInstance().logEventWithParams(FlurryLogger.EventType.UNHANDLED_PUSH_MESSAGE, params);
          }
        }
      }
      else
      {
        Log2.debug(TAG, "ignoring push msg...no ACCESS_TOKEN found!");
      }
    }
    else if (intent.getAction().equals("com.ralnerex.android.xms.push.intent.RETRY"))
    {
      // This is the action the retry alarm broadcasts. registerPush either re-sends a recent
      // stored id or starts the unregister-then-register cycle.
      XmsControl.initialize(context).getPushControl().registerPush();
    }
    else if (intent.getAction().equals("android.accounts.LOGIN_ACCOUNTS_CHANGED"))
    {
      // Reached through PushRetryReceiver after an account login change. Error notifications are
      // cleared before the new attempt.
      XmsControl.initialize(context).getNotificationControl().clearPushErrorNotifications();
      XmsControl.getInstance().getPushControl().registerPush();
    }
  }
  
  private static void setRetryBackoff(Context context, long backoff)
  {
    // commit() writes the new backoff synchronously before returning.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("com.ralnerex.android.xms.push.PushBroadcastReceiver.C2DM_BACKOFF", backoff).commit();
  }
  
  private void registerLoginReceiver(Context context)
  {
    // The receiver is registered on the given context and unregisters itself on its first
    // broadcast. Until then, each ACCOUNT_MISSING or AUTHENTICATION_FAILED error adds one more
    // waiting receiver.
    PushRetryReceiver receiver = new PushRetryReceiver(this);
    context.registerReceiver(receiver, new IntentFilter("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
  }
}

/*
 * Schedules a single fallback poll alarm two minutes ahead when the client can connect but push
 * delivery is not available, and cancels it on request. schedulePoll checks both conditions and
 * then calls scheduleAlarm(true), while cancelPoll calls scheduleAlarm(false). Both paths first
 * switch the PollAlarmReceiver component and cancel any pending alarm of the same PendingIntent,
 * so a new call replaces an earlier alarm rather than adding a second one. Both public methods
 * synchronize on this checker.
 */
package com.ralnerex.android.xms.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.poll.ClientMessageChecker;
import com.ralnerex.util.Log2;

public final class AndroidPollMessageChecker
  extends ClientMessageChecker
{
  private final String alarmAction = "com.ralnerex.android.xms.push.ACTION_NO_PUSH_ALARM";
  private final int alarmRequestCode = 2147483647;
  private final Context context;
  
  public AndroidPollMessageChecker(Client client, Context context)
  {
    super(client);
    this.context = context;
  }
  
  @Override
  public final synchronized void schedulePoll()
  {
    Log2.debug("AndroidPollMessageChecker", "setupAlarmIfNecessary() called");
    XmsControl xmsControl = XmsControl.initialize(this.context.getApplicationContext());
    PushControl pushControl = xmsControl.getPushControl();
    // Polling is only wanted when a connection is possible but push cannot deliver. If
    // connectSafely fails or push is available, only a log line is written and any earlier alarm
    // is left as it was.
    if ((XmsControl.getInstance().connectSafely()) && (!pushControl.isPushAvailable())) {
      scheduleAlarm(true);
    } else {
      Log2.debug("AndroidPollMessageChecker", "No alarm set");
    }
  }
  
  private void scheduleAlarm(boolean enabled)
  {
    // The receiver is enabled before arming and disabled when cancelling, so the alarm broadcast
    // has a receiver only while polling is wanted.
    AndroidUtils.setReceiverEnabled(this.context, PollAlarmReceiver.class, enabled);
    XmsControl xmsControl = XmsControl.getInstance();
    Context appContext = xmsControl.getAppContext();
    AlarmManager alarmManager = (AlarmManager)appContext.getSystemService("alarm");
    Intent alarmIntent = new Intent("com.ralnerex.android.xms.push.ACTION_NO_PUSH_ALARM");
    // The fixed request code Integer.MAX_VALUE and the fixed action make this the same
    // PendingIntent each time, so cancel removes the earlier alarm.
    PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(this.context, alarmRequestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    alarmManager.cancel(alarmPendingIntent);
    if (enabled)
    {
      long now = System.currentTimeMillis();
      // 120000 ms is two minutes. For example, now = 1,000,000 gives triggerAt = 1,120,000.
      long triggerAt = 120000L + now;
      // RTC_WAKEUP matches the currentTimeMillis base.
      alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, alarmPendingIntent);
      Log2.debug("AndroidPollMessageChecker", "Alarm scheduled for next 2 minutes...");
    }
  }
  
  @Override
  public final synchronized void cancelPoll()
  {
    scheduleAlarm(false);
  }
}

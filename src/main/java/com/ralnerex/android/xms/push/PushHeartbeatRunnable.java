/*
 * Wraps a call to PushHeartBeatAlarmReceiver.handleHeartbeatAlarm with the context and intent
 * captured at construction, so the handling can be passed around as a Runnable.
 */
package com.ralnerex.android.xms.push;

import android.content.Context;
import android.content.Intent;

final class PushHeartbeatRunnable
  implements Runnable
{
  final PushHeartBeatAlarmReceiver receiver;
  final Context context;
  final Intent intent;
  
  PushHeartbeatRunnable(PushHeartBeatAlarmReceiver receiver, Context context, Intent intent)
  {
    this.receiver = receiver;
    this.context = context;
    this.intent = intent;
  }
  
  @Override
  public final void run()
  {
    receiver.handleHeartbeatAlarm(context, intent);
  }
}

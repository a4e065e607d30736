/*
 * One-shot receiver for account login changes after a push registration error. PushIntentService's
 * LOGIN_ACCOUNTS_CHANGED branch then retries registration.
 */
package com.ralnerex.android.xms.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnerex.android.commons.RalneRexIntentService;

final class PushRetryReceiver
  extends BroadcastReceiver
{
  final PushIntentService service;
  
  PushRetryReceiver(PushIntentService service)
  {
    this.service = service;
  }
  
  @Override
  public final void onReceive(Context context, Intent intent)
  {
    // It unregisters itself first, so it fires once, then forwards the same intent to
    // PushIntentService.
    context.unregisterReceiver(this);
    RalneRexIntentService.startInService(PushIntentService.class, context, intent);
  }
}

/*
 * Receives the backend's answer to a push registration sent by PushControl.sendPushInfoToBackend2.
 */
package com.ralnerex.android.xms.push;

import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.sdk.ActionResult;
import com.ralnerex.sdk.ResultCallback;
import com.ralnerex.util.EventParams;
import com.ralnerex.util.Log2;

final class PushRegistrationCallback
  implements ResultCallback
{
  final PushControl owner;
  
  PushRegistrationCallback(PushControl owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void onResult(ActionResult result)
  {
    Log2.debug("PushControl", "Push registration result: " + result);
    // ensureHeartBeat runs on both success and failure and is told whether registration failed. A
    // failure is also logged to analytics with the result text.
    owner.getHeartbeatControl().ensureHeartBeat(!result.isOk());
    if (!result.isOk())
    {
      EventParams params = new EventParams();
      params.put("result", result.toString());
      FlurryLogger.getInstance().logEventWithParams(FlurryLogger.EventType.PUSH_REGISTRATION_KO_PUSH_SETTINGS, params);
    }
  }
}

/*
 * Table indexed by PushHeartbeatControl.Mode ordinal: DETECTION_MODE maps to 1, RECOVERY_MODE to 2
 * and TIMEOUT_MODE to 3, and any other constant stays 0.
 */
package com.ralnerex.android.xms.push;

final class ModeSwitchMapDetectionFirst
{
  static final int[] $SwitchMap$com$ralnerex$android$xms$push$PushHeartbeatControl$Mode = new int[PushHeartbeatControl.Mode.values().length];
  
  static
  {
    // Each entry has its own try, so a NoSuchFieldError for a constant missing at runtime leaves
    // only that slot at 0.
    try
    {
      $SwitchMap$com$ralnerex$android$xms$push$PushHeartbeatControl$Mode[PushHeartbeatControl.Mode.DETECTION_MODE.ordinal()] = 1;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$com$ralnerex$android$xms$push$PushHeartbeatControl$Mode[PushHeartbeatControl.Mode.RECOVERY_MODE.ordinal()] = 2;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$com$ralnerex$android$xms$push$PushHeartbeatControl$Mode[PushHeartbeatControl.Mode.TIMEOUT_MODE.ordinal()] = 3;
    }
    catch (NoSuchFieldError e) {}
  }
}

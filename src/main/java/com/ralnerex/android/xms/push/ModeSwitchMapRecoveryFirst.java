/*
 * Table with the same layout as the detection-first one but a different order: RECOVERY_MODE maps
 * to 1, DETECTION_MODE to 2 and TIMEOUT_MODE to 3, and any other constant stays 0.
 */
package com.ralnerex.android.xms.push;

final class ModeSwitchMapRecoveryFirst
{
  static final int[] $SwitchMap$com$ralnerex$android$xms$push$PushHeartbeatControl$Mode = new int[PushHeartbeatControl.Mode.values().length];
  
  static
  {
    // A NoSuchFieldError for any single constant leaves only that slot at 0, and the remaining
    // entries are still filled.
    try
    {
      $SwitchMap$com$ralnerex$android$xms$push$PushHeartbeatControl$Mode[PushHeartbeatControl.Mode.RECOVERY_MODE.ordinal()] = 1;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$com$ralnerex$android$xms$push$PushHeartbeatControl$Mode[PushHeartbeatControl.Mode.DETECTION_MODE.ordinal()] = 2;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$com$ralnerex$android$xms$push$PushHeartbeatControl$Mode[PushHeartbeatControl.Mode.TIMEOUT_MODE.ordinal()] = 3;
    }
    catch (NoSuchFieldError e) {}
  }
}

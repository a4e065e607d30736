/*
 * Timer task that checks on each run whether a send started more than 10000 ms ago and the control
 * is not already marked as paused. If so, it dispatches MESSAGE_SENDING_SLOWED and sets
 * sendingPaused.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.events.ChatEvent;

import java.util.TimerTask;

final class SlowSendingWatchdog extends TimerTask {
   final ChatControl control;

   SlowSendingWatchdog(ChatControl control) {
      this.control = control;
   }

   @Override
   public final void run() {
      // Example: with sendingTimestamp 5000 and the clock at 15001, the difference 10001 exceeds
      // 10000, so the event fires. A zero timestamp skips the check.
      if (this.control.sendingTimestamp != 0L && System.currentTimeMillis() - this.control.sendingTimestamp > 10000L && !this.control.sendingPaused) {
         this.control.dispatchEvent(new ChatEvent(ChatEvent.Type.MESSAGE_SENDING_SLOWED));
         // Set after the first dispatch, so later runs stay quiet while it remains true.
         this.control.sendingPaused = true;
      }

   }
}

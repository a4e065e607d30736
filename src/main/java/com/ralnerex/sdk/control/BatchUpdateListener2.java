/*
 * Receives a ring buffer of queued updates and hands it to the message store to drain. It then
 * announces a single CHATMESSAGE_BATCH_UPDATED event with no payload.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.util.RingBuffer;
import com.ralnerex.util.TaskHost;

final class BatchUpdateListener2 implements TaskHost {
   final ChatControl control;

   BatchUpdateListener2(ChatControl control) {
      this.control = control;
   }

   @Override
   public final void onResult(RingBuffer ringBuffer) {
      // Draining comes first, so listeners reacting to the event already see the stored updates.
      this.control.messageStore.drainQueue(ringBuffer);
      this.control.dispatchEvent(new ChatEvent(ChatEvent.Type.CHATMESSAGE_BATCH_UPDATED, null));
   }
}

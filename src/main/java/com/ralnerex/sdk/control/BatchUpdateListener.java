/*
 * Receives batches drained from the contact control's throttled task queue, runs each against the
 * contact store, then fires CONTACT_BATCH_UPDATED.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.util.RingBuffer;
import com.ralnerex.util.TaskHost;

final class BatchUpdateListener implements TaskHost {
    final ContactControl contactControl;

    BatchUpdateListener(final ContactControl cc) {
        super();
        contactControl = cc;
    }

    @Override
    public final void onResult(final RingBuffer buffer) {
        contactControl.persistence.runBatch(buffer);
        // Dispatched after runBatch returns, never before the batch runs.
        contactControl.dispatchEvent(new ContactEvent(ContactEvent.Type.CONTACT_BATCH_UPDATED));
    }
}

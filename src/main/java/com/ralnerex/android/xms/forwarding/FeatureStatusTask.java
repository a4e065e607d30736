package com.ralnerex.android.xms.forwarding;

import com.ralnerex.sdk.events2.BusProvider;

/**
 * Posts a FeatureStatusResult on every run, success or not, so a waiting screen always gets an
 * answer.
 */
final class FeatureStatusTask implements Runnable {

    final boolean enabled;
    final String fromNumber;

    FeatureStatusTask(final boolean receiveSms, final String fromNumber) {
        this.enabled = receiveSms;
        this.fromNumber = fromNumber;
    }

    @Override
    public final void run() {
        final boolean ok = SmsForwarding.sendFeatureStatus(enabled, fromNumber);
        final FeatureStatusResult result = new FeatureStatusResult(ok);
        BusProvider.post(result);
    }

}

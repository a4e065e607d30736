package com.ralnerex.android.xms.forwarding;

/**
 * Runs sendReceivedSms off the caller's thread and drops its result.
 */
final class SmsReceivedTask implements Runnable {

    final String from;
    final String body;

    SmsReceivedTask(final String from, final String text) {
        this.from = from;
        this.body = text;
    }

    @Override
    public final void run() {
        SmsForwarding.sendReceivedSms(from, body);
    }

}

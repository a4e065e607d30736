/*
 * Closes the given anonymous-contact screen when run, by calling finish on it, so callers can post
 * the close as a Runnable.
 */
package com.ralnerex.android.xms.ui;

final class AnonymousContactFinisher implements Runnable {
    final AnonymousContactActivity activity;

    AnonymousContactFinisher(AnonymousContactActivity anonymouscontactactivity)
    {
        activity = anonymouscontactactivity;
    }

    @Override
    public final void run()
    {
        activity.finish();
    }
}

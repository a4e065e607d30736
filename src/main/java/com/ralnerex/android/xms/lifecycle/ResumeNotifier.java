package com.ralnerex.android.xms.lifecycle;

/**
 * Told by ActionBarActivity each time one of its screens resumes. Nothing in the app listens for
 * these resumes yet, so the call is only a hook.
 */
public final class ResumeNotifier {

    private ResumeNotifier() {
    }

    public static void onActivityResumed() {
    }
}

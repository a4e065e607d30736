package com.ralnerex.android.xms;

/**
 * Runs the ContactCache rebuild on whichever thread executes this runnable.
 */
final class ShutdownRunnable implements Runnable {
    final ContactCache owner;
    ShutdownRunnable(final ContactCache owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        synchronized (owner.rebuildLock) {
            owner.rebuildContacts();
        }
    }
}

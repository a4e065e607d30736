package com.ralnerex.android.xms;

/**
 * Task that retrieves the contact list and resumes the network.
 *
 * @see XmsControl#checkConnection()
 */
final class ConnectionRefreshTask implements Runnable {
    /**
     * The control holding us.
     */
    final XmsControl control;
    /**
     * True to reload the contact list.
     */
    final boolean resetSession;
    /**
     * True to resume the network.
     */
    final boolean reconnect;

    /**
     * Declaration.
     *
     * @param host          the control holding us.
     * @param retrieve      True to reload the contact list.
     * @param contactsMiss  True to resume the network.
     */
    ConnectionRefreshTask(final XmsControl host, final boolean retrieve, final boolean contactsMiss) {
        control = host;
        resetSession = retrieve;
        reconnect = contactsMiss;
    }

    @Override
    public final void run() {
        // The first constructor flag reloads contacts and the second resumes the network; when
        // both are set, contacts are requested first.
        if (resetSession) {
            control.client.getNetworkController().retrieveContacts(false);
            // Favourites are synced again right after the contact request.
            control.client.getEventBus().getFavoriteContacts().scheduleSync();
        }
        if (reconnect) {
            control.client.resumeNetwork();
        }
    }
}

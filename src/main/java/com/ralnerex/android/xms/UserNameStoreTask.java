package com.ralnerex.android.xms;

import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ErrorCodeException;
import com.ralnerex.util.Log2;

/**
 * Task that stores the user's name and resets the address book digest.
 */
final class UserNameStoreTask implements Runnable {
    /**
     * The control holding us.
     */
    final XmsControl control;

    /**
     * Declaration.
     *
     * @param host the control holding us.
     */
    UserNameStoreTask(final XmsControl host) {
        control = host;
    }

    @Override
    public final void run() {
        try {
            // Without valid credentials the task does nothing, and the name stays in the session
            // only.
            control.client.checkCredentials();
            try {
                final ClientSession session = control.client.getSession();
                control.client.getEventBus().setFullName(ClientSession.getValue("name"));
                Log2.debug(XmsControl.TAG, "Resetting the Address Book digest...");
                // The digest is cleared only after the name update succeeded; on any exception the
                // error is logged and the digest stays.
                session.setString("com.ralnerex.sdk.Client.ADDRESSBOOK_DIGEST", null);
                ClientSession.commitEdits();
            } catch (final Exception e) {
                Log2.error(XmsControl.TAG, "Could not store users name.", e);
            }
        } catch (ErrorCodeException e) {
            // ignored
        }
    }
}

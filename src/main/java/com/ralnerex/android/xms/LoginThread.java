package com.ralnerex.android.xms;

import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.util.Log2;

import java.io.IOException;

final class LoginThread extends Thread {
    final StartUpTask startUpTask;

	LoginThread(StartUpTask startUpTask) {
		this.startUpTask = startUpTask;
	}

	@Override
	public final void run() {
        // Locking on StartUpTask.class lets only one login thread run this body at a time.
        synchronized (StartUpTask.class) {
        	Log2.debug(StartUpTask.TAG, "login() called!");
			Client client = XmsControl.getInstance().getClient();
			VcardContactsProvider contactsProvider = new VcardContactsProvider(this.startUpTask.host.getActivity());
            String error = null;
            try {
                // Syncs only when a telephone number is in the session; if the sync throws,
                // background pinging is left unchanged.
                if (ClientSession.getString("telephoneNumber") != null) {
                    error = client.syncAddressBook(contactsProvider, true);
                }
                client.setBackgroundPinging(false);
                // A non-null sync result is only logged.
                if (error != null) {
                    Log2.debug(StartUpTask.TAG, error);
                }
            } catch (ProtocolException2 e) {
                XmsControl.initialize(this.startUpTask.host.getActivity()).getEventDispatcher().accept(e);
            } catch (IOException ioe) {
                this.startUpTask.showError(ioe);
            }
        }
    }
}

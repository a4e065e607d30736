/*
 * Connects the client through XmsControl and, if that succeeds, syncs the address book from a
 * VcardContactsProvider built on the application context.
 */
package com.ralnerex.android.xms.helpers;

import com.ralnerex.android.xms.VcardContactsProvider;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ProtocolException2;

import java.io.IOException;

final class ClientSyncRunnable implements Runnable {
	@Override
	public final void run() {
		XmsControl xmsControl = XmsControl.getInstance();
		Client client = xmsControl.getClient();
		VcardContactsProvider vcardContactsProvider = new VcardContactsProvider(xmsControl.getAppContext());
		try {
			if (xmsControl.connectSafely()) {
				client.syncAddressBook(vcardContactsProvider, true);
			}
		} 
		catch (IOException e) {
		} catch (ProtocolException2 e) {
			xmsControl.getEventDispatcher().accept(e);
		}
		// Runs after a failed connect and after either caught exception: an IOException is dropped
		// without a report, while a ProtocolException2 first goes to the event dispatcher.
		xmsControl.checkConnection();
	}
}

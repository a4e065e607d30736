/*
 * Normalizes a PIN or phone number entered for adding a contact, then starts a network lookup for
 * it. The key first goes through the client's phone-number validation with the device country
 * code. The first validated entry replaces the raw key; otherwise the raw key is used unchanged.
 * Nothing is returned, since the lookup outcome is delivered outside this task.
 */
package com.ralnerex.android.xms.ui.fragments;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ProtocolException2;

import java.io.IOException;
import java.util.Vector;

final class AddContactsLookupTask implements Runnable {
    final AddContactsFragment fragment;
    final String lookupKey;

    AddContactsLookupTask(AddContactsFragment fragment, String lookupKey) {
        this.fragment = fragment;
        this.lookupKey = lookupKey;
    }

    @Override
    public final void run() {
        final Client client = XmsControl.getInstance().getClient();
        final String[] phonenumbers = { lookupKey };
        final String countryCode = AndroidUtils.getCountryCode(fragment.getActivity());

        // Stays null if validation throws; both exceptions are printed and swallowed so the lookup
        // still runs.
        Vector<?> validated = null;
        try {
            // validate the phone number
            validated = client.validatePhoneNumbers(phonenumbers, countryCode);
        } catch (ProtocolException2 e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        final String pinOrNumber;
        // A null or empty result falls back to the raw key; for example, a key of "12345" is then
        // looked up as typed.
        if (null != validated && 0 < validated.size()) {
            pinOrNumber = (String) validated.elementAt(0);
        } else {
            pinOrNumber = lookupKey;
        }

        // lookup the PIN or PhoneNumber
        client.getNetworkController().lookupContactByPhone(pinOrNumber, countryCode);
    }
}

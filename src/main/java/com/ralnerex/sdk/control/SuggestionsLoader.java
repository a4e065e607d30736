/*
 * Fetches second-degree contact suggestions, adds each to the control as a SuggestedContact, and
 * sets syncStarted to TRUE. A non-OK response leaves syncStarted unchanged, while an I/O, protocol
 * or JSON error resets it to null.
 */
package com.ralnerex.sdk.control;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.ServiceLocator;
import com.ralnerex.sdk.model.SuggestedContact;
import com.ralnerex.sdk.network.RestfulResult;
import com.ralnerex.util.Log2;

/**
 * Loads contact suggestions from the backend.
 */
final class SuggestionsLoader implements Runnable {

    final ContactControl control;

    SuggestionsLoader(ContactControl parent) {
        this.control = parent;
    }

    @Override
    public void run() {
        try {
            RestfulResult rr = ServiceLocator.getService().getNetworkClient().callService5(ContactControl.SECOND_DEGREE_REQUEST);
            if (rr.isOk()) {
                final String content = rr.getUrl();
                JSONObject json = new JSONObject(content);
                JSONArray suggestions = json.getJSONArray("suggestions");
                // Contacts are added one at a time, so a JSON error partway through keeps those
                // already added even though syncStarted is reset to null.
                for (int i = 0; i < suggestions.length(); i++) {
                    SuggestedContact c = new SuggestedContact(suggestions.getJSONObject(i));
                    control.addContact(c);
                }
                control.syncStarted = Boolean.TRUE;
            }
        } catch (IOException e) {
            control.syncStarted = null;
            Log2.error("ContactControl", "IO exception", e);
        } catch (ProtocolException2 pe) {
            control.syncStarted = null;
            Log2.error("ContactControl", "PE exception", pe);
        } catch (JSONException e) {
            control.syncStarted = null;
            Log2.error("ContactControl", "JSON exception", e);
        }
    }
}

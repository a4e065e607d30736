/*
 * Uploads the store's favorite contact ids as the shared client setting when the locally stored
 * version is not behind the remote one. It drops its own timer reference, fetches the remote
 * version, and if the local version is at least as high, posts a JSON object with version local+1
 * and the id list, then raises the local version so both sides match. If the remote version is
 * newer, or the fetch fails, nothing is sent.
 */
package com.ralnerex.sdk.favorites;

import android.util.Pair;

import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.util.Log2;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Set;
import java.util.TimerTask;

final class FavoriteUpdateTask extends TimerTask {

    final FavoriteContactsSync sync;

    FavoriteUpdateTask(final FavoriteContactsSync sync) {
        super();
        this.sync = sync;
    }

    @Override
    public final void run() {
        // Dropping the sync timer first lets a requestUpdate during this run schedule a new
        // upload that stays scheduled. This run still completes.
        sync.cancelTimer(false);
        // Make Connection to UDS to Sync Favorite Contacts.
        Pair<Integer, Set<String>> fetchResults = null;
        try {
            // A failed fetch leaves fetchResults null, which skips the upload entirely.
            fetchResults = sync.fetchFavorites();
        } catch (ProtocolException2 e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (fetchResults != null) {
            int beVersion = fetchResults.first;
            int udsVersion = sync.getVersion();
            // Example: local 4 and remote 4 sends version 5; local 4 and remote 6 sends nothing.
            if (udsVersion >= beVersion) {
                udsVersion++;
                String jsonToSend = null;

                Set<String> contactIds = sync.profile.getContactStore().getContactIds();

                String contactsString = null;
                if (contactIds == null) {
                    // A null id set is sent as an empty array.
                    contactsString = "[]";
                } else {
                    // Ids {a, b} become ["a","b"], each id written between quotes as it is.
                    StringBuilder buffer = new StringBuilder();
                    buffer.append('[');
                    Object[] objects = contactIds.toArray();
                    for (int i = 0; i < objects.length; ++i) {
                        String value = (String) objects[i];
                        buffer.append("\"");
                        buffer.append(value);
                        buffer.append("\"");
                        if (i != objects.length - 1) {
                            buffer.append(",");
                        }
                    }
                    buffer.append(']');
                    contactsString = buffer.toString();
                }
                // For version 5 this yields {"version":5,"favorites":["a","b"]}.
                jsonToSend = "{"
                        + String.format("\"%s\":%s", "version", Integer.valueOf(udsVersion))
                        + "," + String.format("\"%s\":%s", "favorites", contactsString) + "}";
                try {
                    Hashtable data = new Hashtable(1);
                    // URLEncoder writes spaces as '+', which is replaced with %20; URLDecoder in
                    // fetchFavorites decodes either form.
                    data.put("UserContactsFavorites", URLEncoder.encode(jsonToSend, "UTF-8").replace("+",
                            "%20"));
                    sync.profile.saveClientSettings(data);
                    // Runs only after a successful save, so a failed post leaves the local version
                    // unchanged.
                    sync.incrementVersion();
                } catch (ProtocolException2 e) {
                    Log2.error(ProfileSettings.TAG, "Error sending updates()", e);
                    // Protocol errors are also handed to the client's listener when one is set.
                    if (sync.profile.getClient().getListener() != null) {
                        sync.profile.getClient().getListener().accept(e);
                    }
                } catch (IOException e) {
                    Log2.error(ProfileSettings.TAG, "Error sending updates()", e);
                }
            }
        }
    }

}

/*
 * Turns a nearby-user match event into a LocationEntry and hands it to the notification control's
 * onUserMatched. Events of any other type are ignored.
 */
package com.ralnerex.sdk.events;

import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.EventCode;
import com.ralnerex.sdk.Message2;
import com.ralnerex.sdk.OutputStreamCallback;
import com.ralnerex.sdk.model.LocationEntry;

public final class NearbyUserEventHandler implements OutputStreamCallback
{
    private final Client client;
    
    public NearbyUserEventHandler(final Client client) {
        this.client = client;
    }
    
    @Override
    public final void accept(final Message2 event) {
        if (event.getType() == EventCode.code390.getCode()) {
            // The lat and lng fields are parsed as doubles, distance and ttl as ints and the
            // timestamp as a long, in the order the LocationEntry constructor takes them.
            this.client.getNotificationControl().onUserMatched(new LocationEntry(event.getParameter("uid"), Double.parseDouble(event.getParameter("lat")), Double.parseDouble(event.getParameter("lng")), event.getParameter("name"), Integer.parseInt(event.getParameter("distance")), Integer.parseInt(event.getParameter("ttl")), Long.parseLong(event.getParameter("timestamp"))));
        }
    }
}

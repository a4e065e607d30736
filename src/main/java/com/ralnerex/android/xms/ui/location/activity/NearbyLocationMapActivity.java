/*
 * Maps the user's contacts with known locations around the device's own position. Entries come
 * from the persistence store on each resume and from bus events while the screen is resumed. Both
 * paths hand the collection to UpdateNearbyContactsTask on the UI thread, which loads it into the
 * LocationAdapter behind the pin overlay. Tapping an item's snippet logs an analytics event and
 * opens a chat with that contact. Centering fits the device location together with every pin.
 */
package com.ralnerex.android.xms.ui.location.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.ui.location.adapter.LocationAdapter;
import com.ralnerex.android.xms.ui.location.overlay.AdapterItemOverlay;
import com.ralnerex.android.xms.ui.location.overlay.PlaceItemOverlay;
import com.ralnerex.android.xms.ui.location.overlay.SnippetListener;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.events.NearbyContactsUpdateEvent;
import com.ralnerex.sdk.events2.BusProvider;
import com.ralnerex.sdk.model.LocationEntry;
import com.ralnerex.util.EventParams;
import com.google.android.maps.GeoPoint;
import com.squareup.otto.Subscribe;

import java.util.Collection;
import java.util.Map;

public class NearbyLocationMapActivity extends XMSAbstractMapActivity
        implements SnippetListener {

    /**
     * Package-visible so that UpdateNearbyContactsTask can replace its items.
     */
    LocationAdapter nearbyContactsController;
    private AdapterItemOverlay<LocationEntry> nearbyOverlay;

    public NearbyLocationMapActivity() {
        // Tracks the device location, and because suppressPrompt stays false, it may ask the user
        // to turn location on.
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Drawable marker = getResources().getDrawable(R.drawable.map_pin);
        marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
        nearbyOverlay = new PlaceItemOverlay(mapView, marker);
        nearbyOverlay.setSnippetListener(this);
        nearbyContactsController = new LocationAdapter(this);
        nearbyOverlay.setAdapter(nearbyContactsController);
        mapView.getOverlays().add(nearbyOverlay);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause; the store read right after registering
        // fills the map with what is already known.
        BusProvider.getBus().register(this);
        showContacts(XmsControl.getInstance().getPersistenceStore().getUserLocations());
    }

    @Override
    protected void onPause() {
        BusProvider.getBus().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onNearbyContactsUpdated(NearbyContactsUpdateEvent event) {
        if (event.getType() == NearbyContactsUpdateEvent.Type.CONTACTS_LOCATION_UPDATED) {
            // Only the map's values are shown; the contact keys are dropped.
            Map<String, LocationEntry> data = event.getContacts();
            showContacts(data.values());
        }
    }

    private void showContacts(Collection<LocationEntry> contacts) {
        // A null collection leaves the current pins unchanged. runOnUiThread runs the task at once
        // when already on the UI thread and otherwise queues it.
        if (null != contacts) {
            runOnUiThread(new UpdateNearbyContactsTask(this, contacts));
        }
    }

    @Override
    public final void onSnippetSelected(String uid) {
        if (null != uid) {
            ContactControl cControl = XmsControl.getInstance().getClient().getNetworkController();
            // Only a LocationEntry gets a suggested-contact fetch. The chat opens either way.
            if (cControl.getContact(uid) instanceof LocationEntry) {
                cControl.fetchSuggestedContact(uid);
            }
            EventParams params = new EventParams();
            params.put("Source", "Map");
            FlurryLogger.getInstance().logEventWithParams(FlurryLogger.EventType.NEARBY_CONVERSATION_STARTED, params);
            ActivityHelper.openChatWithFlag(this, uid, false);
        }
    }

    @Override
    protected final void showLocation(GeoPoint geopoint) {
        // Starts the bounds at the device point and widens them over every pin. For example,
        // device (52000000, 13000000) with pins (52100000, 13200000) and (51900000, 12900000)
        // gives spans of 200000 by 300000 and a center of (52000000, 13050000).
        int minLatitude = geopoint.getLatitudeE6();
        int maxLatitude = geopoint.getLatitudeE6();
        int minLongitude = geopoint.getLongitudeE6();
        int maxLongitude = geopoint.getLongitudeE6();
        int i = 0;
        while (i < nearbyOverlay.size()) {
            GeoPoint point = nearbyOverlay.getItem(i).getPoint();
            // The else-if is enough because min never exceeds max, so one value cannot be below
            // the minimum and above the maximum at once.
            if (point.getLatitudeE6() < minLatitude) {
                minLatitude = point.getLatitudeE6();
            } else if (point.getLatitudeE6() > maxLatitude) {
                maxLatitude = point.getLatitudeE6();
            }
            if (point.getLongitudeE6() < minLongitude) {
                minLongitude = point.getLongitudeE6();
            } else if (point.getLongitudeE6() > maxLongitude) {
                maxLongitude = point.getLongitudeE6();
            }
            i++;
        }
        // With a zero span in either direction, as with no pins, the current zoom level is kept
        // rather than set to a fixed value.
        if (maxLatitude == minLatitude || maxLongitude == minLongitude) {
        } else {
            mapView.getController().zoomToSpan(maxLatitude - minLatitude, maxLongitude - minLongitude);
        }
        animateToBoundsCenter(minLatitude, maxLatitude, minLongitude, maxLongitude);
    }
}

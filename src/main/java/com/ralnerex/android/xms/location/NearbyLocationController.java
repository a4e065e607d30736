/*
 * Keeps the set of nearby matched contacts while location sharing is on, and drives the sharing
 * itself. Location fixes arrive as LocationEvents on the bus and become ShareLocationTasks on the
 * TaskExecutor. Matches come back through onUserMatched and onUsersMatched, which store each entry
 * by contact id, start a per-contact expiry timer on the main thread and post
 * NearbyContactsUpdateEvents. Turning sharing off cancels timers, unsubscribes and disconnects,
 * and a stored switch-off also clears the list and submits ClearSharingTask.
 */
package com.ralnerex.android.xms.location;

import android.content.Context;
import android.location.Location;
import android.os.CountDownTimer;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.control.LocationSharer;
import com.ralnerex.sdk.events.NearbyContactsUpdateEvent;
import com.ralnerex.sdk.events2.BusProvider;
import com.ralnerex.sdk.model.LocationEntry;
import com.ralnerex.util.Log2;
import com.ralnerex.util.TaskExecutor;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

public class NearbyLocationController extends LocationSharer {

    static final String LOG_TAG = NearbyLocationController.class.getSimpleName();

    /**
     * Keyed by contact id and kept in insertion order, which is the order getUserLocations
     * returns.
     */
    private final Map<String, LocationEntry> userLocations = Collections.synchronizedMap(new LinkedHashMap<String, LocationEntry>());
    /**
     * Keyed by the entry itself, so lookups depend on LocationEntry's equals and hashCode.
     */
    final Map<LocationEntry, CountDownTimer> expiryTimers = Collections.synchronizedMap(new HashMap<LocationEntry, CountDownTimer>());
    /**
     * Single monitor for compound updates across both maps; the synchronized wrappers alone cover
     * only single calls.
     */
    final byte[] lock = new byte[0];
    LocationProvider locationProvider;

    public NearbyLocationController(Context context) {
        super();
        this.locationProvider = new LocationProvider(context);
        LocationSettings.initialize(context);
    }

    public final void resumeUpdates() {
        if (LocationSettings.isLocationEnabled()) {
            startLocationUpdates();
        }
    }

    /**
     * isEnabled is the stored flag before any change. Enabling with the flag already set reshares
     * the last fix with forceUpdate. Enabling with it unset goes to startLocationUpdates, which
     * reads the flag again, so setSharingEnabled(true, false) starts nothing while the stored flag
     * is false. Disabling acts only when the flag was set.
     */
    public final void setSharingEnabled(boolean enabled, boolean storeSettings) {
        boolean isEnabled = LocationSettings.isLocationEnabled();
        if (storeSettings) {
            LocationSettings.setLocationEnabled(enabled);
        }
        if (enabled) {
            if (isEnabled) {
                shareLastLocation(true);
            } else {
                startLocationUpdates();
            }
        } else if (isEnabled) {
            cancelTimers();
            BusProvider.getBus().unregister(this);
            locationProvider.disconnect();
            // Only a stored switch-off clears the contacts, broadcasts the empty list and submits
            // ClearSharingTask; a switch-off that is not stored leaves the list as it is.
            if (storeSettings) {
                synchronized (lock) {
                    userLocations.clear();
                }
                broadcastUpdate();
                TaskExecutor.getInstance().submit(new ClearSharingTask(this));
            }
        }
    }

    private void startLocationUpdates() {
        // Registers on the bus before connecting, so onLocationUpdate is already subscribed when
        // the listener publishes its first fix.
        if (LocationSettings.isLocationEnabled() && XmsControl.getInstance().connectSafely()) {
            BusProvider.getBus().register(this);
            locationProvider.connect();
        }
    }

    public final void shareLastLocation(boolean forceUpdate) {
        Location lastLocation = locationProvider.getLastLocation();
        if (lastLocation != null) {
            shareLocation(lastLocation, forceUpdate);
        }
    }

    private void shareLocation(Location location, boolean forceUpdate) {
        TaskExecutor.getInstance().submit(new ShareLocationTask(this, location, forceUpdate));
    }

    /**
     * Returns a copy, so callers can iterate without holding lock.
     */
    public final Collection<LocationEntry> getUserLocations() {
        synchronized (lock) {
            return new ArrayList<LocationEntry>(userLocations.values());
        }
    }

    private void cancelTimers() {
        synchronized (lock) {
            for (CountDownTimer cdt : expiryTimers.values()) {
                cdt.cancel();
            }
        }
    }

    /**
     * Callers may already hold lock, as onUserMatched does; Java monitors are reentrant.
     */
    final void removeContact(LocationEntry contact) {
        Log2.debug(LOG_TAG, "removeUserLocationContact --> " + contact);
        synchronized (lock) {
            userLocations.remove(contact.getContactId());
            CountDownTimer timer = expiryTimers.remove(contact);
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    /**
     * Ignored while sharing is off. A contact that already has a timer is removed first, which
     * cancels that timer, and is then stored again. The broadcast runs outside lock, and a fresh
     * StartTimerTask is posted to the main thread, where the CountDownTimer is built and started.
     */
    @Override
    public final void onUserMatched(LocationEntry contact) {
        if (LocationSettings.isLocationEnabled()) {
            synchronized (lock) {
                if (expiryTimers.containsKey(contact)) {
                    removeContact(contact);
                }
                userLocations.put(contact.getContactId(), contact);
            }
            broadcastUpdate();
            AndroidUtils.postOnMainThread(new StartTimerTask(this, contact));
        }
    }

    /**
     * Replaces the whole list: it clears the list, then runs onUserMatched for each contact under
     * the same lock, so each contact still triggers its own broadcast and timer before one final
     * broadcast.
     */
    @Override
    public final void onUsersMatched(Collection<LocationEntry> contacts) {
        if (LocationSettings.isLocationEnabled()) {
            synchronized (lock) {
                userLocations.clear();
                for (LocationEntry le : contacts) {
                    onUserMatched(le);
                }
            }
            broadcastUpdate();
        }
    }

    final void broadcastUpdate() {
        Hashtable<String, LocationEntry> table;
        synchronized (lock) {
            // Copies under lock and posts outside it, so subscribers get a stable snapshot;
            // Hashtable rejects null keys and values, so every stored contact needs a non-null id.
            table = new Hashtable<String, LocationEntry>(userLocations);
        }
        BusProvider.post(new NearbyContactsUpdateEvent(NearbyContactsUpdateEvent.Type.CONTACTS_LOCATION_UPDATED, table));
    }

    public final LocationEntry getContact(String contactId) {
        synchronized (lock) {
            return userLocations.get(contactId);
        }
    }

    /**
     * Reached only while startLocationUpdates has registered this object. When result.a() is true,
     * the event's location is shared without forcing. Otherwise sharing is switched off and the
     * off state stored, which also clears the list and submits ClearSharingTask if sharing had
     * been on.
     */
    @Subscribe
    public void onLocationUpdate(LocationEvent event) {
        final com.google.android.gms.common.a_2 result = event.getResult();
        if (result.a()) {
            shareLocation(event.getLocation(), false);
        } else {
            setSharingEnabled(false, true);
        }
    }
}

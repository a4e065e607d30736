package com.ralnerex.sdk.control;

import android.location.Location;

import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.model.LocationEntry;
import com.ralnerex.sdk.network.ApiEndpoint;
import com.ralnerex.sdk.network.ApiEndpointBuilder;
import com.ralnerex.sdk.network.RestServiceCaller;
import com.ralnerex.sdk.network.RestfulResult;
import com.ralnerex.util.Log2;

import lib.json.core.JsonArray;
import lib.json.core.JsonException;
import lib.json.core.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Shares the device location with the server and hands matches to subclasses. The last
 * successfully shared state decides whether a new call is sent.
 */
public abstract class LocationSharer {

    private static final ApiEndpoint shareLocationRequest = new ApiEndpointBuilder("location/share.json",
            "ralnerex.restfulservices.url", "POST").setApiVersion("9").build();
    private static final String logTag = LocationSharer.class.getSimpleName();
    /**
     * Before any success, the stored location has time and coordinates zero, so the first checks
     * compare against those.
     */
    private Location lastLocation = new Location("");
    private int maxDistance;
    private boolean visible;
    private boolean friendsOnly;

    /**
     * Shares the given location with the server
     *
     * @param location     the location to share. May be null only when going invisible, otherwise an
     *                     {@link IllegalArgumentException} is thrown
     * @param maxDistance  the maximum distance allowed for geo match
     * @param visible      the visibility state to set
     * @param friendsOnly  the friendsOnly state to set
     * @param forceDispath if true, will disptach this location even if there hasn't be a sinificant distence change
     */
    public final void shareLocation(Location location, int maxDistance, boolean visible, boolean friendsOnly,
                                    boolean forceDispath) throws ProtocolException2, IOException {
        // Locks the static endpoint, so calls are serialized across all instances, not only within
        // this one.
        synchronized (shareLocationRequest) {
            if (location == null) {
                if (visible) {
                    throw new IllegalArgumentException("Location to share must be specified");
                } else {
                    // if location is null but going invisible, use the last location we have.
                    location = this.lastLocation;
                }
            }

            // Uses the fixes' own timestamps, not the wall clock.
            long millisSinceLastAttempt = location.getTime() - this.lastLocation.getTime();
            // Sends when forced, when any setting changed, or when more than a minute has passed
            // and the device moved more than 10 m. Example: with settings unchanged, 90 s and 25 m
            // later sends, while 30 s and 500 m later is skipped.
            if (forceDispath || maxDistance != this.maxDistance || visible != this.visible
                    || friendsOnly != this.friendsOnly || (millisSinceLastAttempt > 1000 * 60 && this.lastLocation
                    .distanceTo(location) > 10.0f)) {
                Log2.debug(logTag, "shareLocation called with lat: " + location.getLatitude() + ", lon: " + location
                        .getLongitude());
                String hash = ClientSession.getString("hash");
                String feedName = ClientSession.getString("name");
                Map<String, String> params = new HashMap<String, String>();
                params.put("lat", String.valueOf(location.getLatitude()));
                params.put("lng", String.valueOf(location.getLongitude()));
                params.put("maxDistance", String.valueOf(maxDistance));
                params.put("visible", String.valueOf(visible));
                params.put("name", feedName);
                params.put("friendsOnly", String.valueOf(friendsOnly));
                params.put("clientSessionHash", hash);

                // exceptions from the call propagate to the caller
                RestfulResult result = RestServiceCaller.getInstance().callService4(shareLocationRequest, params);

                // Take the stringified json and parse
                String reponse = result.getUrl();
                Log2.debug(logTag, "share response: " + reponse);


                try {
                    // Parse response and build a collection of location entries representing matches
                    JsonObject content = new JsonObject(reponse);
                    // A missing matchingUsers array skips onUsersMatched but still records the
                    // state as shared.
                    JsonArray matches = content.optJSONArray("matchingUsers");
                    if (matches != null) {
                        Collection<LocationEntry> matchingLocations = new ArrayList<LocationEntry>(matches.length());
                        for (int i = 0; i < matches.length(); ++i) {
                            Object entryObject = matches.get(i);
                            // A non-object entry or a missing field aborts the whole batch. No
                            // matches are delivered and the stored state is not updated, so the
                            // next call sends again.
                            if (entryObject instanceof JsonObject) {
                                JsonObject entry = (JsonObject) entryObject;
                                int distance = entry.getInt("distance");
                                int expiry = entry.getInt("ttlInSeconds");
                                JsonObject userObject = entry.getJsonObject("user");
                                String userName = userObject.getString("name");
                                String userId = userObject.getString("userId");
                                double lat = userObject.getDouble("lat");
                                double lng = userObject.getDouble("lng");
                                long timestamp = userObject.getLong("timestamp");
                                matchingLocations
                                        .add(new LocationEntry(userId, lat, lng, userName, distance, expiry, timestamp));
                            } else {
                                throw new JsonException("JSONArray[" + i + "] is not a JSONObject.");
                            }
                        }

                        // Push the matches to any listeners
                        onUsersMatched(matchingLocations);
                    }

                    // Update our notion of success
                    this.lastLocation = location;
                    this.maxDistance = maxDistance;
                    this.visible = visible;
                    this.friendsOnly = friendsOnly;

                } catch (JsonException e) {
                    // A parse error counts as not shared. It is logged, not rethrown, so the
                    // caller sees a normal return.
                    Log2.error(logTag, "Invalid JSON Response: " + result.getUrl(), e);
                }
            }
        }
    }

    /**
     * Called on location matches coming in as the result of a shareLocation call
     */
    public abstract void onUsersMatched(Collection<LocationEntry> matches);

    /**
     * Called on existence of a match
     */
    public abstract void onUserMatched(LocationEntry match);
}

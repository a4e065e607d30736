/*
 * Wraps the Facebook SDK session for one app user. It finds the active session or reopens one from
 * a stored access token, looks up the user's id, name and permissions through blocking Graph
 * requests, and clears everything on logout. Subclasses decide where the user id and token are
 * kept, through the three abstract methods. resetSession writes through storeSession and empties
 * the static profile cache, which every instance shares. Graph calls use executeAndWait, so
 * methods that reach them block the calling thread.
 */
package com.ralnerex.android.commons.facebook.session;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnerex.util.Log2;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook related utilities.
 */
public abstract class FacebookSessionHelper {
	
	private static final String TAG = FacebookSessionHelper.class.getSimpleName();
	
	private final Context context;

	/**
	 * Profile fields loaded by loadUserProfile, shared across instances and cleared by
	 * resetSession whenever the stored login changes.
	 */
	private static String cachedName;
	private static String cachedFirstName;
	private static String cachedLastName;
	private static String cachedUsername;

	protected FacebookSessionHelper(final Context context) {
		this.context = context;
	}

	public final boolean isLoggedIn() {
		return fetchUserId(false) != null;
	}

	public final String getUserId() {
		return fetchUserId(false);
	}

	/**
	 * Returns the stored id when there is one. Only when retrieve is set and nothing is stored
	 * does it ask Graph "me" over an open session. A fetched id is returned but not saved. A
	 * missing or non-string id, or a response without a graph object, yields null after logging.
	 */
	public final String fetchUserId(final boolean retrieve) {
		String facebookId = getStoredUserId();
		if (retrieve && facebookId == null) {
			final Session session = getOpenSession();
			if (session != null) {
				final Response response = new Request(session, "me").executeAndWait();
				final GraphObject graphObject = response.getGraphObject();
				if (graphObject != null) {
					final Object idValue = graphObject.getProperty("id");
					if (idValue instanceof String) {
						facebookId = (String) idValue;
					} else {
						facebookId = null;
						Log2.logError(TAG, "id property is wrong in facebook response");
					}
				} else {
					facebookId = null;
					Log2.logError(TAG, "No graph object in response for retrieveFacebookId");

					final FacebookRequestError error = response.getError();
					if (error != null) {
						Log2.logError(TAG, "Facebook error: " + error.toString());
					}
				}
			}
		}
		return facebookId;
	}

	public final Session getOpenSession() {
		final Session activateSession = getActiveOrRestoredSession();
		// A restored session that did not open counts as no session.
		return activateSession == null ? null : (activateSession.isOpened() ? activateSession : null);
	}

	private Session getActiveOrRestoredSession() {
		Session activateSession = Session.getActiveSession();
		// restore from the stored access token if there is no usable active session
		if (activateSession == null || activateSession.getAccessToken() == null
				|| activateSession.getAccessToken().equals("")) {
			final String storedSession = getStoredAccessToken();
			if (!TextUtils.isEmpty(storedSession)) {
				final AccessToken token = AccessToken.createFromExistingAccessToken(storedSession, null, null, null,
						null);
				// The reopened session becomes the SDK's active session, so later calls find it
				// directly.
				activateSession = Session.openActiveSessionWithAccessToken(context, token, null);
			}
		}
		return activateSession;
	}

	public final void logout() {
		// The stored id and token are wiped first, so getActiveOrRestoredSession can no longer
		// reopen a session from them. Any session still active is then closed and its token data
		// cleared.
		resetSession(null, null);
		final Session session = getActiveOrRestoredSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
		Session.setActiveSession(null);
	}

	public final boolean isSessionOpen() {
		final Session session = getActiveOrRestoredSession();
		return session != null && session.isOpened();
	}

	public final String getSessionAccessToken() {
		final Session session = getActiveOrRestoredSession();
		return session == null ? null : session.getAccessToken();
	}

	private void resetSession(final String facebookId, final String sessionToken) {
		storeSession(facebookId, sessionToken);
		cachedName = null;
		cachedFirstName = null;
		cachedLastName = null;
		cachedUsername = null;
	}

	/**
	 * Called with a newly opened session: fetches the user's id, then stores it together with the
	 * session token. A missing id or token throws IllegalArgumentException and leaves the stored
	 * data untouched.
	 */
	public void onSessionStateChange(final Session session, final Bundle extras) {
		final GraphObject me = requestGraph(session, "me").getGraphObject();
		final Object idValue = me == null ? null : me.getProperty("id");
		final String uid = idValue instanceof String ? (String) idValue : null;
		final String accessToken = session.getAccessToken();

		Log2.info(TAG, "Got Facebook access token for id " + uid);
		// validate uid and accessToken
		if (uid == null || accessToken == null) {
			throw new IllegalArgumentException("uid and accessToken must be provided!");
		}

		resetSession(uid, accessToken);
	}

	/**
	 * Loads the logged-in user's Facebook profile names.
	 */
	private boolean loadUserProfile() {
		final Session session = getActiveOrRestoredSession();

		if (session != null && session.isOpened()) {
			try {
				final Response response = requestGraph(session, "me");
				final GraphObject graphObject = response.getGraphObject();
				if (graphObject != null) {
					cachedName = (String) graphObject.getProperty("name");
					cachedFirstName = (String) graphObject.getProperty("first_name");
					cachedLastName = (String) graphObject.getProperty("last_name");
					cachedUsername = (String) graphObject.getProperty("username");
				}
				// Reported as loaded even when the response held no graph object, which leaves the
				// cached fields unchanged.
				return true;
			} catch (Exception e) {
				Log2.error(TAG, "Could not retrieve user name from facebook.", e);
			}
		}
		return false;
	}

	private Response requestGraph(final Session session, final String graphPath) {
		Response response;
		final HttpMethod httpMethod = HttpMethod.GET; 
		response = new Request(session, graphPath, null, httpMethod).executeAndWait();
		return response;
	}

	public final String getUserName() {
		// Loads only while no name is cached, so a failed or nameless load is retried on the next
		// call.
		if (cachedName == null) {
			loadUserProfile();
		}
		return cachedName;
	}
	
	/**
	 * Gets facebook permissions.
	 */
	public final JSONObject getPermissions() throws JSONException {
		final Session session = getActiveOrRestoredSession();
		JSONObject jsonObject = null;

		if (session != null && session.isOpened()) {
			final Response response = requestGraph(session, "me/permissions"); 
			final GraphObject graphObject = response.getGraphObject();
			if (graphObject != null) {
				// Takes the first entry of the "data" array. A missing or empty array makes
				// org.json throw JSONException to the caller.
				final JSONArray permissionList = graphObject.getInnerJSONObject().getJSONArray("data");
				if (permissionList != null) {
					jsonObject = permissionList.getJSONObject(0);
				}
			}
		}

		return jsonObject;
	}

	/**
	 * Persists the id and token pair; logout passes null for both to erase it.
	 */
	protected abstract void storeSession(String facebookId, String sessionToken);

	protected abstract String getStoredUserId();

	protected abstract String getStoredAccessToken();

}

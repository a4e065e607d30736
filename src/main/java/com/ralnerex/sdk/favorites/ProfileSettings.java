/*
 * Gives access to a client's profile data on a remote REST service: demographics and shared client
 * settings, each read with GET and written with POST through endpoints built from a path and a
 * configured base URL property. Demographics are cached in static fields together with the access
 * token they were fetched with, so all instances share that cache and reuse it only while the
 * session token is unchanged. Client settings are fetched anew on each call. Each instance also
 * owns the FavoriteContactsSync that uses this class for the session, the contact store and
 * settings access.
 */
package com.ralnerex.sdk.favorites;

import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.network.ApiEndpoint;
import com.ralnerex.sdk.network.ApiEndpointBuilder;
import com.ralnerex.sdk.network.RestServiceCaller;
import com.ralnerex.sdk.network.RestfulResult;
import com.ralnerex.sdk.events2.NameParts;
import com.ralnerex.sdk.events2.UserUtils;

import java.io.IOException;
import java.util.Hashtable;

/**
 * User's profile object.
 * 
 */
public class ProfileSettings {
	
	static final String TAG = ProfileSettings.class.getSimpleName();
	
	private final Client client;
	private final FavoriteContactsSync favoriteContacts;
	private static RestfulResult demographics;
	private static String demographicsToken;
	private static RestfulResult clientSettings;
	private static String clientSettingsToken;
	
	public ProfileSettings(final Client client) {
		this.client = client;
		this.favoriteContacts = new FavoriteContactsSync(this);
	}

	public final FavoriteContactsSync getFavoriteContacts() {
		return favoriteContacts;
	}

	public final String getDemographic(String key, boolean forceUpdate) throws IOException {
		client.getSession();
		RestfulResult result = demographics;
		// result is checked for null before the token comparison, so the first call fetches
		// without touching the stored token.
		if (forceUpdate || result == null || !demographicsToken.equals(ClientSession.getValue("access_token"))) {
			// Clearing first means a failing call leaves no cached result, and the next call
			// fetches again.
			demographics = null;
			result = RestServiceCaller.getInstance().callService5(buildDemographicsRequest("GET"));
			demographics = result;
			demographicsToken = ClientSession.getValue("access_token");
		}
		return result.hasError(key) ? result.getValue(key) : "";
	}

	protected final String getClientSetting(String key, boolean forceUpdate) throws IOException {
		client.getSession();
		clientSettings = null;
		// Fetched on every call; the result and the token it was fetched with are kept in the
		// static fields.
		final RestfulResult settings = RestServiceCaller.getInstance().callService5(buildClientSettingsRequest("GET"));
		clientSettings = settings;
		clientSettingsToken = ClientSession.getValue("access_token");
		return settings.hasError(key) ? settings.getValue(key) : "";
	}

	protected final ClientSession getSession() {
		return client.getSession();
	}

	protected final Client getClient() {
		return client;
	}

	protected final void saveClientSettings(Hashtable params) throws IOException {
		RestServiceCaller.getInstance().callService4(buildClientSettingsRequest("POST"), params);
		// Drops the cached settings after a successful post.
		clientSettings = null;
	}
	
	private static ApiEndpoint buildDemographicsRequest(final String method) {
		final ApiEndpoint endpoint = new ApiEndpointBuilder("me/demographics.json", "ralnerex.restfulservices.uds.url", method)
				.setCacheOptions(false, false).build();
		return endpoint;
	}

	private static ApiEndpoint buildClientSettingsRequest(final String method) {
		final ApiEndpoint endpoint = new ApiEndpointBuilder("/me/clientsettings/shared.json", "ralnerex.restfulservices.uds.url", method)
				.setCacheOptions(false, false).build();
		return endpoint;
	}

	public final void setFullName(String fullname) throws IOException {
		getSession();

		Hashtable params = new Hashtable(3);
		params.put("name", fullname);

		// The full name is sent along with its split first and last parts.
		NameParts personName = UserUtils.splitName(fullname);
		params.put("first_name", personName.firstName);
		params.put("last_name", personName.lastName);

		RestServiceCaller.getInstance().callService4(buildDemographicsRequest("POST"), params);
		demographics = null;
	}

	protected final ContactControl getContactStore() {
		// The contact store is the client's network controller.
		return this.client.getNetworkController();
	}
}

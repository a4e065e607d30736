/*
 * Reads and writes the current user's demographics through a REST service, keeping the last
 * fetched result and the access token it was fetched with in static fields shared by every caller.
 * A read reuses that cached result only when no refresh is requested and the session's token is
 * unchanged. Every store sends a POST and then drops the cache, so the next read fetches again.
 */
package com.ralnerex.sdk.uds;

import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.network.RESTfulResult;
import com.ralnerex.sdk.network.RESTfulServiceFactory;

import java.io.IOException;
import java.util.Hashtable;

public class UDSHelper {

	protected final static RESTfulServiceFactory.MethodType GET_MY_DEMOGRAPHICS_JSON = RESTfulServiceFactory.MethodTypeBuilder.create(
			"me/demographics.json", "json", "ralnerex.restfulservices.uds.url", "GET", false, false);

	protected final static RESTfulServiceFactory.MethodType STORE_MY_DEMOGRAPHICS_JSON = RESTfulServiceFactory.MethodTypeBuilder.create(
			"me/demographics.json", "json", "ralnerex.restfulservices.uds.url", "POST", false, false);

	public static final String DEMOGRAPHICS_FIRSTNAME = "first_name";

	public static final String DEMOGRAPHICS_LASTNAME = "last_name";

	public static final String DEMOGRAPHICS_NAME = "name";

	public static final String DEMOGRAPHICS_PIN = "pin";

	// only my demographics are cached
	private static RESTfulResult lastMyDemographicsResult;

	private static String lastAccessToken;

	private UDSHelper() {
		// hidden constructor for auxiliary class
	}

	public static String getDemographicsValue(String key, ClientSession clientSession)
			throws IOException, ProtocolException {
		// Always forces a refresh, so this overload never serves cached data.
		return getDemographicsValue(key, clientSession, true);
	}

	public static String getDemographicsValue(String key, ClientSession clientSession,
			boolean forceRefresh) throws IOException, ProtocolException {
		// The cache is reused only when none of these three checks holds: no refresh is requested,
		// a result is held, and the token matches the one it was fetched with.
		if (forceRefresh
				|| lastMyDemographicsResult == null
				|| !lastAccessToken.equals(clientSession
						.getProperty("access_token"))) {
			// Clearing first means a failing call leaves no stale result behind, so the next read
			// fetches again.
			lastMyDemographicsResult = null;
			lastMyDemographicsResult = RESTfulServiceFactory.getRESTfulServiceFactory()
					.callService(GET_MY_DEMOGRAPHICS_JSON, clientSession);
			lastAccessToken = clientSession
					.getProperty("access_token");
		}

		// An absent key yields null instead of reaching getString.
		return !lastMyDemographicsResult.hasProperty(key) ? null : lastMyDemographicsResult
				.getString(key);
	}

	public static void storeDemographicsValue(String key, String value, ClientSession clientSession)
			throws IOException, ProtocolException {
		// Hashtable rejects null keys and values, so a null here throws NullPointerException
		// before any request is sent.
		Hashtable parameters = new Hashtable();
		parameters.put(key, value);
		storeDemographicsValue(parameters, clientSession);
	}

	protected static void storeDemographicsValue(Hashtable params, ClientSession clientSession)
			throws IOException, ProtocolException {
		RESTfulServiceFactory.getRESTfulServiceFactory().callService(STORE_MY_DEMOGRAPHICS_JSON,
				clientSession, params);
		// Reached only after the POST returns; if the call throws, the cached result is kept.
		lastMyDemographicsResult = null;
	}

	public static String storeName(String firstName, String lastName, ClientSession clientSession)
			throws IOException, ProtocolException {
		// For "Ana" and "Lee" this gives "Ana Lee", which is stored as the name field alongside
		// both parts and returned.
		String fullName = new StringBuffer().append(firstName).append(" ").append(lastName).toString();
		Hashtable parameters = new Hashtable(3);
		parameters.put(DEMOGRAPHICS_FIRSTNAME, firstName);
		parameters.put(DEMOGRAPHICS_LASTNAME, lastName);
		parameters.put(DEMOGRAPHICS_NAME, fullName);
		storeDemographicsValue(parameters, clientSession);
		return fullName;
	}
}

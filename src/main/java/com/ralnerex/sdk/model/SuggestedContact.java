/*
 * Contact suggested to the user, parsed from a JSON object with networkId, registeredName, rank
 * and mutualFriends fields. It always reports itself as pending and flags itself with
 * SUGGESTED_SECOND_DEGREE. The registered name serves as both the registered name and the display
 * name.
 */
package com.ralnerex.sdk.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SuggestedContact extends Contact {

	private final String networkId;
	private final String registeredName;
	private final int rank;
	private final List<String> mutualFriends;

	public SuggestedContact(JSONObject jsonObject) {
		super(false);

		try {
			this.networkId = jsonObject.getString("networkId");
			this.registeredName = jsonObject.getString("registeredName");
			this.rank = jsonObject.getInt("rank");
			this.mutualFriends = new ArrayList<String>();
			JSONArray jsonArray = jsonObject.getJSONArray("mutualFriends");
			for (int i = 0; i < jsonArray.length(); i++) {
				mutualFriends.add(jsonArray.getString(i));
			}
		}
		catch (JSONException e) {
			// Any missing or mistyped field surfaces as an IllegalArgumentException carrying the
			// JSON error message, so callers need not handle the checked JSONException.
			throw new IllegalArgumentException(e.getMessage());
		}

		setProperty(ContactField.USER_ID, networkId);
		setProperty(ContactField.REGISTERED_NAME, registeredName);
		setProperty(ContactField.DISPLAY_NAME, registeredName);
		setProperty(ContactField.SUGGESTED_SECOND_DEGREE, Boolean.TRUE);
	}

	@Override
	public final boolean isPending() {
		return true;
	}

	public final List<String> getMutualFriends() {
		// Returns a copy, so callers cannot change the stored list.
		return new ArrayList<String>(mutualFriends);
	}

	public final int getRank() {
		return rank;
	}

	@Override
	public final String toString() {
		return registeredName;
	}
}

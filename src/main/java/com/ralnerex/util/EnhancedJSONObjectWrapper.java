/*
 * Reads values from nested JSON by colon-separated paths, descending one object per segment. For
 * {"a":{"b":5}}, "a:b" gives "5", while "a" alone gives null because a path ending on an object
 * yields nothing.
 */
package com.ralnerex.util;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * helper class for accessing not flat JSON objects, using ':'-separated property paths
 */
public class EnhancedJSONObjectWrapper {
	private final JSONObject jsonObject;

	public EnhancedJSONObjectWrapper(String jsonData) throws JSONException {
		this(new JSONObject(jsonData));
	}

	public EnhancedJSONObjectWrapper(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public String getString(String key) {
		if (key != null) {
			Object value = getObjectHelper(key, jsonObject);
			if (value != null) {
				return String.valueOf(value);
			}
		}

		return null;
	}

	private Object getObjectHelper(String path, JSONObject jsonObject) {
		int li = path.indexOf(":") != -1 ? path.indexOf(":") : path.length();
		String partPath = path.substring(0, li);
		Object entry = null;

		try {
			entry = jsonObject.get(partPath);
		} catch (JSONException e) {
			// A missing segment is logged and leaves entry null, so the whole lookup returns null.
			Log.d("EnhancedJSONObjectWrapper", "Property missed: " + partPath);
		}

		// Empty strings count as absent values.
		if (entry instanceof String && "".equals(entry)) {
			entry = null;
		} else if (entry instanceof JSONObject) {
			int colPos = path.indexOf(":");
			if (colPos != -1) {
				entry = getObjectHelper(path.substring(colPos + 1), (JSONObject) entry);
			} else {
				entry = null;
			}
		}

		return entry;
	}

	/**
	 * Checks only a top-level key; colon paths are not resolved here.
	 */
	public boolean has(String key) {
		return jsonObject.has(key);
	}

	@Override
	public String toString() {
		return new StringBuffer("EnhancedJSONObjectWrapper [").append("jsonObject=").append(jsonObject).append("]")
				.toString();
	}
}

package com.ralnerex.sdk.network;

import com.ralnerex.util.JsonMap;

public final class PropertiesResult extends RestfulResult
{
	private final JsonMap store;

	public PropertiesResult(String requestUrl, String cid, String body) throws a.b.a.b
	{
		super(requestUrl, cid, body);
		store = new JsonMap(body);
	}

	public PropertiesResult(ApiEndpoint endpoint, String cid, String body) throws a.b.a.b
	{
		super(endpoint, cid, body);
		store = new JsonMap(body);
	}

	@Override
	public boolean hasError(String property)
	{
		// Keys containing a colon count only when getValue is non-null. Other keys count when they
		// are present.
		if (property.indexOf(':') != -1)
		{
			return getValue(property) != null;
		}
		else
		{
			return store.hasProperty(property);
		}
	}

	@Override
	public String getValue(String key)
	{
		return store.getString(key);
	}

	public a.b.a.c getObject(String key)
	{
		// Missing keys give null instead of reaching getObject.
		return (store.hasProperty(key)) ? store.getJsonObject(key) : null;
	}
}

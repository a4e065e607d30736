package com.ralnerex.sdk.network;

public abstract class RestfulResult
{
	private String url;
	private final String result;
	private final String cid;
	private ApiEndpoint response;

	public RestfulResult(String type, String cid, String url)
	{
		// All three arguments must be non-null. type is stored as result.
		if ((url == null) || (type == null) || (cid == null))
			throw new IllegalArgumentException("RESTfulResult result, cid and url must not be null"); //$NON-NLS-1$
		this.cid = cid;
		this.result = type;
		this.url = url;
	}

	public RestfulResult(ApiEndpoint response, String cid, String url)
	{
		// The type comes from the endpoint's full path.
		this(response.getFullPath(), cid, url);
		this.response = response;
	}

	public final boolean isOk()
	{
		// OK when either result field is "OK", or when hasError("errorCode") is false. The base
		// hasError always returns false, so without an override every result is OK.
		return "OK".equals(getValue("result")) || "OK".equals(getValue("e_result")) || !hasError("errorCode");
	}

	public final String getCid()
	{
		return result;
	}

	public final String getUrl()
	{
		return url;
	}

	public final String getResult()
	{
		return cid;
	}

	public boolean hasError(String errorCode)
	{
		return false;
	}

	public abstract String getValue(String key);

	@Override
	public String toString()
	{
		return String.valueOf(url);
	}
}

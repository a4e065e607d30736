/*
 * Describes one remote service call as an immutable set of request settings: HTTP method, path,
 * base URL, content type and flags for caching, retrying, authentication, keep-alive and
 * redirects. ApiEndpointBuilder.build() passes every setting to the protected constructor, which
 * validates the method and format and works out the URL and request path once. The public
 * constants are the predefined calls, each built with caching and retrying turned off.
 */
package com.ralnerex.sdk.network;

import com.ralnerex.sdk.ConfigInfo;
import com.ralnerex.util.NamedValue;

public class ApiEndpoint implements NamedValue {

    /**
     * Shared by all instances and declared before the constants, so it is initialised first: CHECK
     * gets ordinal 0, REGISTER_CLIENT 1, and so on up to AUTHORIZE_GOOGLE 6.
     */
    private static int instanceCount = 0;
    /**
     * Apart from setCacheOptions, the builder defaults apply: JSON, API version 1, cacheable and
     * no redirects. CHECK's full path is therefore /api/1/check.json.
     */
    public static final ApiEndpoint CHECK = new ApiEndpointBuilder("check.json", "ralnerex.restfulservices.url",
            "GET").setCacheOptions(false, false).build();
    public static final ApiEndpoint REGISTER_CLIENT = new ApiEndpointBuilder("register/client-generated.json",
            "ralnerex.restfulservices.id.url", "POST").setCacheOptions(false, false).build();
    public static final ApiEndpoint AUTHORIZE_CLIENT = new ApiEndpointBuilder("authorize/client-generated.json",
            "ralnerex.restfulservices.id.url", "POST").setCacheOptions(false, false).build();
    public static final ApiEndpoint REGISTER_FACEBOOK = new ApiEndpointBuilder("register/facebook.json",
            "ralnerex.restfulservices.id.url", "POST").setCacheOptions(false, false).build();
    public static final ApiEndpoint AUTHORIZE_FACEBOOK = new ApiEndpointBuilder("authorize/facebook.json",
            "ralnerex.restfulservices.id.url", "POST").setCacheOptions(false, false).build();
    public static final ApiEndpoint REGISTER_GOOGLE = new ApiEndpointBuilder("register/google.json",
            "ralnerex.restfulservices.id.url", "POST").setCacheOptions(false, false).build();
    public static final ApiEndpoint AUTHORIZE_GOOGLE = new ApiEndpointBuilder("authorize/google.json",
            "ralnerex.restfulservices.id.url", "POST").setCacheOptions(false, false).build();
    
    private final int ordinal = instanceCount++;
    final String httpMethod;
    final String path;
    final boolean cacheable;
    final boolean requiresAuth;
    final String apiVersion;
    final String responseFormat;
    final String url;
    final boolean retriable;
    private final String fullPath;
    final boolean useCache;
    final String contentType;
    final boolean keepAlive;
    final boolean followRedirects;

    protected ApiEndpoint(String path, String responseFormat, String url, String httpMethod, String contentType,
            String apiVersion, boolean useCache, boolean retriable, boolean cacheable, boolean requiresAuth,
            boolean keepAlive, boolean followRedirects) {

        // The check is case-sensitive and null-safe, so "get" or a null method both throw here
        // before any field is set.
        if (!"POST".equals(httpMethod) && !"GET".equals(httpMethod)) {
            throw new IllegalArgumentException("Invalid http method type");
        }
        // Builders started from a path always supply json.
        if (!"json".equals(responseFormat)
                && !"xml".equals(responseFormat)) {
            throw new IllegalArgumentException("Invalid Response format type");
        }
        this.httpMethod = httpMethod;
        this.path = path;
        this.cacheable = cacheable;
        this.requiresAuth = requiresAuth;
        this.apiVersion = apiVersion;
        this.responseFormat = responseFormat;
        // Configuration keys are resolved to their actual URL
        if(url.contains("ralnerex.restfulservices")){
        	this.url = ConfigInfo.hasError(url);
        }else{
        	this.url = url;
        }
        this.retriable = retriable;
        // This tests the raw url argument rather than the resolved this.url, so only the exact UDS
        // key drops the /api/{version}/ prefix. For example, path "a.json" gives "/a.json" instead
        // of "/api/1/a.json".
        if ("ralnerex.restfulservices.uds.url".equals(url)) {
            this.fullPath = "/" + this.path;
        } else {
            this.fullPath = "/api/" + apiVersion + "/" + this.path;
        }
        this.useCache = useCache;
        this.contentType = contentType;
        this.keepAlive = keepAlive;
        this.followRedirects = followRedirects;
    }

    public final boolean getCacheable() {
        return cacheable;
    }

    public final boolean getRequiresAuth() {
        return requiresAuth;
    }

    public final String getContentType() {
        return contentType;
    }

    public final String getHttpMethod() {
        return httpMethod;
    }

    public final boolean getRetriable() {
        return retriable;
    }

    public final boolean getUseCache() {
        return useCache;
    }

    public final boolean getFollowRedirects() {
        return followRedirects;
    }

    public final String getUrl() {
        return url;
    }

    protected String getFullPath() {
        return fullPath;
    }

    /**
     * The path doubles as the name, for example "register/google.json", and toString returns the
     * same value.
     */
    @Override
    public final String getName() {
        return path;
    }

    public final boolean getKeepAlive() {
        return keepAlive;
    }

    @Override
    public String toString() {
        return path;
    }
}

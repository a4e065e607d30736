/*
 * Collects the settings for an ApiEndpoint, starting from fixed defaults or from an existing
 * endpoint, and creates it with build(). Each setter returns the builder for chaining. Path and
 * HTTP method are fixed at construction, and validation happens only when build() calls the
 * endpoint constructor.
 */
package com.ralnerex.sdk.network;

public final class ApiEndpointBuilder {

    private final String path;
    private String responseFormat;
    private String url;
    private final String httpMethod;
    private String contentType;
    private String apiVersion;
    private boolean useCache;
    private boolean retriable;
    private boolean cacheable;
    private boolean requiresAuth;
    private boolean keepAlive;
    private boolean followRedirects;

    /**
     * The defaults are JSON, a form-encoded UTF-8 body, API version "1", caching and retrying on,
     * cacheable, no auth, keep-alive on and redirects off.
     */
    public ApiEndpointBuilder(String path, String url, String httpMethod) {
        this.path = path;
        this.responseFormat = "json";
        this.url = url;
        this.httpMethod = httpMethod;
        this.contentType = "application/x-www-form-urlencoded; charset=UTF-8";
        this.apiVersion = "1";
        this.useCache = true;
        this.retriable = true;
        this.cacheable = true;
        this.requiresAuth = false;
        this.keepAlive = true;
        this.followRedirects = false;
    }

    /**
     * Reads the endpoint's package-private fields. The url copied is the value the endpoint
     * stored, so a configuration key has already been passed through ConfigInfo.hasError and is
     * not copied as the key.
     */
    public ApiEndpointBuilder(ApiEndpoint endpoint) {
        this.path = endpoint.path;
        this.responseFormat = endpoint.responseFormat;
        this.url = endpoint.url;
        this.httpMethod = endpoint.httpMethod;
        this.contentType = endpoint.contentType;
        this.apiVersion = endpoint.apiVersion;
        this.useCache = endpoint.useCache;
        this.retriable = endpoint.retriable;
        this.cacheable = endpoint.cacheable;
        this.requiresAuth = endpoint.requiresAuth;
        this.keepAlive = endpoint.keepAlive;
        this.followRedirects = endpoint.followRedirects;
    }

    public final ApiEndpointBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public final ApiEndpointBuilder setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    /**
     * Sets useCache and retriable together and leaves the cacheable flag unchanged.
     */
    public final ApiEndpointBuilder setCacheOptions(boolean useCache, boolean retriable) {
        this.useCache = useCache;
        this.retriable = retriable;
        return this;
    }

    public final ApiEndpointBuilder disableCaching(boolean disable) {
        this.cacheable = false;
        return this;
    }

    public final ApiEndpointBuilder setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
        return this;
    }

    public final ApiEndpointBuilder requireAuth(boolean required) {
        this.requiresAuth = required;
        return this;
    }

    public final ApiEndpointBuilder setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    public final ApiEndpointBuilder enableFollowRedirects(boolean enable) {
        this.followRedirects = enable;
        return this;
    }

    /**
     * Throws IllegalArgumentException if the HTTP method is not exactly GET or POST. The builder
     * is not reset, so it can build further endpoints.
     */
    public final ApiEndpoint build() {
        return new ApiEndpoint(path, responseFormat, url, httpMethod, contentType, apiVersion, useCache, retriable,
                cacheable, requiresAuth, keepAlive, followRedirects);
    }
}

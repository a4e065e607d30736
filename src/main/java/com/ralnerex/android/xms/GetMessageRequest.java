/*
 * Declares one shared endpoint for fetching a message as JSON with a GET request, whose full path
 * is the base path with "/api/" swapped for "/sms/".
 */
package com.ralnerex.android.xms;

import com.ralnerex.sdk.network.ApiEndpoint;

/**
 * Endpoint definition for getting a message.
 */
public final class GetMessageRequest extends ApiEndpoint {
    public static final GetMessageRequest GET_MESSAGE = new GetMessageRequest("getMessage.json", "json", "ralnerex.restfulservices.url", "GET", "application/x-www-form-urlencoded; charset=UTF-8", "1", true, true, true, false);

    protected GetMessageRequest(String path, String extension, String serverProperty, String requestType, String contentType, String version, boolean mainUrl, boolean separator, boolean param, boolean async) {
        super(path, extension, serverProperty, requestType, contentType, version, mainUrl, separator, param, async, true, false);
    }

    @Override
    protected final String getFullPath() {
        // String.replace swaps every occurrence, so a path like "x/api/y" becomes "x/sms/y".
        return super.getFullPath().replace("/api/", "/sms/");
    }
}

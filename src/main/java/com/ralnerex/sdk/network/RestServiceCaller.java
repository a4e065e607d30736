/*
 * Issues HTTP calls to the backend and turns their responses into result objects, using one
 * instance fetched lazily from the service locator. downloadData fetches raw bytes with GET,
 * follows 301/302/303 redirects by recursion, and throws a protocol exception when a JSON body
 * carries an errorCode. The callService variants all lead into callServiceWithRetry, which builds
 * the URL through buildUrl, writes a form, multipart, byte or streamed POST body, and maps JSON
 * error ids and HTTP 502/503 to bounded recursive retries. fetchServerUrl and authorize write the
 * server URL and access token into ClientSession, and buildUrl and the retry paths read them back
 * from there.
 */
package com.ralnerex.sdk.network;

import com.ralnerex.http.HttpConnection;
import com.ralnerex.http.HttpStatusException;
import com.ralnerex.http.ChunkLengthSettable;
import com.ralnerex.http.StreamingHttpConnection;
import com.ralnerex.sdk.Action;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.ProtocolExceptions;
import com.ralnerex.sdk.ServiceLocator;
import com.ralnerex.sdk.media.StreamDataDescriptor;
import com.ralnerex.util.ByteUtils;
import com.ralnerex.util.Log2;
import com.ralnerex.util.ProgressInputStream;
import com.ralnerex.util.ProgressListener;
import com.ralnerex.util.ProgressOutputStream;
import com.ralnerex.util.StreamUtils;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class RestServiceCaller {
    /**
     * Set on the first getInstance call from the service locator's network client, then returned
     * unchanged by later calls.
     */
    private static RestServiceCaller instance;

    public static RestServiceCaller getInstance() {
        if (instance == null) {
            instance = ServiceLocator.getService().getNetworkClient();
        }
        return instance;
    }

    /**
     * Wraps an optional Accept value in a one-entry header map, or leaves the map null so no extra
     * headers are sent. It then delegates with 1 as the responseCode argument, which is handed on
     * to the connection factory.
     */
    public final byte[] downloadData(final String url, final String acceptHeader, final ProgressListener listener) throws IOException {
        Map<String, String> headers = null;

        if (acceptHeader != null) {
            headers = new HashMap<String, String>();
            headers.put("Accept", acceptHeader);
        }

        return downloadData(url, headers, listener, 1);
    }

    /**
     * Opens the URL through ConnectionFactory.openWithLength, sends a no-cache GET with the
     * caller's headers, and returns the whole body on HTTP 200. On 301/302/303 it disconnects and
     * recurses on the location value with the same headers, listener and responseCode. Any other
     * status throws HttpStatusException. A JSONException becomes an IOException. The finally block
     * closes the input stream and disconnects, ignoring close errors.
     */
    public final byte[] downloadData(final String url, final Map<String, String> headers, final ProgressListener listener, final int responseCode) throws IOException {
        HttpConnection c = null;
        InputStream is = null;
        byte[] fileContent = null;

        try {
            Log2.debug("RESTfulServiceFactory", "Downloading data from URL:" + url);
            c = ConnectionFactory.getInstance().openWithLength(url, responseCode);
            c.setRequestMethod("GET");
            // The generated id is used only to label the PropertiesResult when the body turns out
            // to be JSON.
            String actionId = Action.generateId();

            c.setRequestProperty("Pragma", "no-cache");    // HTTP 1.0
            c.setRequestProperty("Cache-Control", "no-cache, no-transform");    // HTTP 1.1

            // Caller headers are set after the two cache headers, in the map's own key order.
            if (headers != null) {
                for (String key : headers.keySet()) {
                    c.setRequestProperty(key, headers.get(key));
                }
            }

            int rc = c.getResponseCode();
            String rm = c.getResponseMessage();

            // The content length is passed to the progress listener as the expected total.
            int fileSize = c.getContentLength2();

            switch (rc) {
                case HttpURLConnection.HTTP_OK:
                    is = c.getInputStream();

                    // The stream is wrapped only when a listener is given, so progress is reported
                    // under the URL as its id while readAll drains the stream.
                    if (listener != null) {
                        is = new ProgressInputStream(
                            url,
                            is,
                            listener,
                            fileSize);
                    }

                    fileContent = StreamUtils.readAll(is, true);

                    final String contentType = c.getRequestProperty("Content-Type");
                    Log2.debug("RESTfulServiceFactory", "responseContentType: " + contentType);

                    // Only content types containing application/json are inspected. For example,
                    // 'application/json; charset=utf-8' matches through indexOf. Any other type is
                    // returned as raw bytes without error checks.
                    if ((contentType != null) && (contentType.indexOf("application/json") != -1)) {
                        final String jsonResult = ByteUtils.decodeString(fileContent);
                        Log2.debug("RESTfulServiceFactory", "JSON Result: " + jsonResult);
                        final PropertiesResult properties = new PropertiesResult(url, actionId, jsonResult);
                        // A JSON body with an errorCode is turned into a ProtocolException2 built
                        // from the parsed properties, and that exception is thrown instead of
                        // returning the bytes.
                        if (properties.hasError("errorCode")) {
                            final ProtocolException2 msge = ProtocolExceptions.fromResponse(properties);
                            Log2.error("RESTfulServiceFactory", "Error on restful call - " + url + ": " + msge.getMessage(), msge);
                            msge.getErrorId();
                            throw msge;
                        }
                    }

                    break;

                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    // The redirect target is read before disconnecting. Each hop recurses with a
                    // fresh connection and the same headers, listener and responseCode.
                    final String location = c.getRequestProperty("location");
                    c.disconnect();
                    if (!url.equals(location)) {
                        fileContent = downloadData(location, headers, listener, responseCode);
                        break;
                    }
                    // A redirect to the same URL is reported as an error

                default:
                    Log2.debug("RESTfulServiceFactory", "Error on downloadData(). responseCode: " + rc
                        + ", message: " + c.getResponseMessage()
                        + ", url: " + url);
                    throw new HttpStatusException(rc, rm);
            }
        } catch (final JSONException e) {
            // A JSONException from the JSON handling above is converted to an IOException, so
            // callers handle only IO failures. The exception text is kept in the message.
            Log2.error("RESTfulServiceFactory", "Error on downloadData(" + url + ")", e);
            throw new IOException("Invalid JSON response! " + e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
            if (c != null) {
                try {
                    c.disconnect();
                } catch (IOException ignore) {
                }
            }
        }

        return fileContent;
    }

    public final RestfulResult callService5(final ApiEndpoint endpoint) throws IOException {
        // Passes an empty, mutable map because buildUrl writes cid, client_id and possibly
        // access_token into the map it is given.
        return callService4(endpoint, new HashMap<String, String>());
    }

    public final RestfulResult callService4(final ApiEndpoint endpoint, final Map<String, ? super String> parameters) throws IOException {
        // Passes -1 as retries, meaning not yet set. Each retrying branch of callServiceWithRetry
        // replaces it with its own default count.
        return callServiceWithRetry(endpoint, parameters, null, -1, null);
    }

    public final RestfulResult callService2(final ApiEndpoint endpoint, final Map<String, ? super String> parameters,
                                            final ProgressListener listener) throws IOException {
        // Same as callService4, except the listener reports outgoing body progress and then needs
        // an 'outgoing-progress-id' parameter.
        return callServiceWithRetry(endpoint, parameters, listener, -1, null);
    }

    public final RestfulResult callService3(final ApiEndpoint endpoint,
                                            final Map<String, ? super String> parameters,
                                            final String ifModifiedSince) throws IOException {
        // The ifModifiedSince value is sent unchanged as the If-Modified-Since request header.
        return callServiceWithRetry(endpoint, parameters, null, -1, ifModifiedSince);
    }

    /**
     * Performs one HTTP call and, for some failures, recurses with retries minus one. The value -1
     * is replaced by each branch's default: 1 for token errors, see-other-host, 502 and 503, and 2
     * for unrecognized IO errors. Once set, the count is shared across branch types. For example,
     * a 502 retried with 0 left then throws on a following token error. Retries reuse the same,
     * already mutated parameters map. The result is a PropertiesResult for a JSON 200, or a
     * RedirectResult for 301/302 when keep-alive is off.
     */
    private RestfulResult callServiceWithRetry(final ApiEndpoint endpoint,
                                               final Map<String, ? super String> parameters,
                                               final ProgressListener listener,
                                               int retries,
                                               final String ifModifiedSince) throws IOException {

        // A null endpoint or map fails before any session state is read or any connection is
        // opened.
        if (endpoint == null || parameters == null) {
            throw new IllegalArgumentException("Method service, client session nor parameters must not be null");    //NOPMD
        }

        // A backend connection is required for this service
        if (endpoint.getRetriable() && ClientSession.getString("hash") == null) {
            throw new IOException("No backend (socket) connection! Please connect first!");
        }

        HttpConnection c = null;
        OutputStream os = null;
        InputStream is = null;
        InputStream http_is = null;
        byte[] postdata = null;
        StreamDataDescriptor streamDescriptor = null;
        String result = null;
        String url = null;

        try {
            final StringBuilder urlXParams = new StringBuilder();
            // With getUseCache, the server comes first from a 'server' parameter, then from the
            // session, then from a fresh fetchServerUrl call. A 'server' parameter is removed so
            // it is not sent again as a query or form field.
            if (endpoint.getUseCache()) {
                String serverUrl = (String) parameters.get("server");
                if (serverUrl == null) {
                    serverUrl = ClientSession.getString("server");
                    if (serverUrl == null) {
                        serverUrl = fetchServerUrl();
                    }
                } else {
                    parameters.remove("server");
                }

                // Add the server as a URL parameter
                urlXParams.append("eserverhash=").append('.').append(serverUrl);
            }

            // urlXParams may already hold the eserverhash pair, so buildUrl joins the other query
            // pairs after it with '&'.
            url = buildUrl(endpoint, parameters, urlXParams);
            // Only the part before '?' is logged, so the access token and other query values do
            // not reach the debug log.
            Log2.debug("RESTfulServiceFactory", "Calling service with URL:"
                + (url.indexOf('?') != -1 ? url.substring(0, url.indexOf('?')) : url));

            c = ConnectionFactory.getInstance().open(url);
            c.setRequestMethod(endpoint.getHttpMethod());

            // Connection caching follows the endpoint's keep-alive flag. The same flag decides
            // below whether a 301/302 becomes a RedirectResult.
            c.setUseCaches(endpoint.getKeepAlive());

            if (ifModifiedSince != null) {
                Log2.debug("RESTfulServiceFactory", "If-Modified-Since: " + ifModifiedSince);
                c.setRequestProperty("If-Modified-Since", ifModifiedSince);
            }

            // Accept-Language is set only for endpoints whose getFollowRedirects is true, using
            // the default locale's language code, such as 'en'.
            if (endpoint.getFollowRedirects()) {
                c.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
            }

            // A body is written only for POST with a non-empty map. buildUrl has just added cid
            // and client_id, so for a POST the size check always passes here.
            if (endpoint.getHttpMethod() == "POST" && parameters.size() > 0) {
                // contentType is a local copy, so the boundary can be appended without changing
                // the endpoint's value.
                String contentType = endpoint.getContentType();

                boolean isMultipart = "multipart/form-data".equals(endpoint.getContentType());
                // The 'post-body' entry chooses the body. A byte[] with multipart builds a
                // multipart message, and a StreamDataDescriptor streams a range. Any other
                // non-null value is cast to byte[]. With no entry, the parameters are
                // form-encoded.
                final Object byteArrayObj = parameters.get("post-body");

                if (isMultipart && (byteArrayObj instanceof byte[])) {
                    // Multipart requests need a boundary
                    final String boundary = "--AaB03exampleappxms";
                    contentType += "; boundary=" + boundary;

                    postdata = buildMultipartBody(
                        boundary,
                        parameters,
                        (String) parameters.get("mediaType"),
                        (byte[]) byteArrayObj);
                } else if (byteArrayObj != null) {
                    // Stream descriptors are kept aside, and postdata stays null for them, so the
                    // deflate step below does not apply.
                    if (byteArrayObj instanceof StreamDataDescriptor) {
                        streamDescriptor = (StreamDataDescriptor) byteArrayObj;
                    } else {
                        postdata = (byte[]) byteArrayObj;
                    }
                } else {
                    // The form body holds the same key=value pairs buildUrl would put in a query,
                    // without the progress id, the post-body entry and byte[] values.
                    final StringBuilder postValues = new StringBuilder();
                    appendQueryParams(postValues, parameters);
                    Log2.debug("RESTfulServiceFactory", "Sending parameters:" + parameters.keySet());
                    postdata = ByteUtils.encodeString(postValues.toString());
                }

                // Connections that support it get a chunk length when a post body is given
                if (byteArrayObj != null && c instanceof ChunkLengthSettable) {
                    ((ChunkLengthSettable) c).setChunkLength(2);
                }

                // Content-Type is set for every POST body, including streamed ones. For multipart
                // it carries the '; boundary=' suffix added above.
                c.setRequestProperty("Content-Type", contentType);

                // With getRequiresAuth, byte bodies are deflated after they are built and are
                // marked with Content-Encoding deflate. Streamed bodies are sent as they are. The
                // progress total below then uses the compressed length.
                if (postdata != null && endpoint.getRequiresAuth()) {
                    c.setRequestProperty("Content-Encoding", "deflate");
                    postdata = ByteUtils.deflate(postdata);
                }

                // Streaming connections take an input stream. All others are written through
                // getOutputStream, so exactly one of is and os is requested for a POST.
                if (streamDescriptor != null && c instanceof StreamingHttpConnection) {
                    // Streaming connections read the body straight from the descriptor's stream
                    is = streamDescriptor.getStream();
                } else {
                    os = c.getOutputStream();
                }

                // Notify listener
                ProgressInputStream progressStream = null;
                ProgressOutputStream progressOutputStream = null;
                // A listener wraps whichever stream was chosen, so bytes flowing through it are
                // reported against totalSize under the caller's progress id.
                if (listener != null) {
                    // assume content length when posting is postdata.length
                    int totalSize;
                    if (streamDescriptor != null) {
                        // For a descriptor, the total is its getOffset value, which is also the
                        // value passed to writeRequestBody below. Otherwise it is the byte body
                        // length after any deflate.
                        totalSize = streamDescriptor.getOffset();
                    } else {
                        totalSize = postdata.length;
                    }


                    final String outProgressId = (String) parameters.get("outgoing-progress-id");
                    if (outProgressId == null) {
                        // Thrown after the connection is already open, so the finally block still
                        // closes the chosen stream and disconnects.
                        throw new IllegalArgumentException("Outgoing Progress ID must be provided if the ProgressListener is set.");
                    }

                    if (is != null) {

                        progressStream = new ProgressInputStream(
                            outProgressId,
                            is,
                            listener,
                            totalSize);
                        is = progressStream;
                    } else if (os != null) {
                        progressOutputStream = new ProgressOutputStream(
                            outProgressId,
                            os,
                            listener,
                            totalSize);
                        os = progressOutputStream;
                    }
                }

                // The streaming path first skips getLimit bytes of the possibly progress-wrapped
                // stream and then hands it to the connection. The other path copies a range from
                // the descriptor's own stream into os, so the progress wrapper on os sees those
                // bytes.
                if (streamDescriptor != null) {
                    if (c instanceof StreamingHttpConnection) {
                        StreamUtils.skipFully(is, streamDescriptor.getLimit());
                        ((StreamingHttpConnection) c).writeRequestBody(is, streamDescriptor.getOffset());
                    } else {
                        StreamUtils.copyRange(streamDescriptor.getStream(), os, streamDescriptor.getLimit(),
                            streamDescriptor.getOffset(), false);
                        os.flush();
                    }
                } else {
                    // postdata is non-null on this branch because each non-stream route above
                    // assigns it.
                    os.write(postdata);
                    os.flush();
                }
            }

            Log2.debug("RESTfulServiceFactory", "Header Accept-Language:" + c.getHeaderField("Accept-Language"));

            // The status decides whether to return a result, retry by recursion or throw. A nested
            // retry runs inside this try, so this attempt's streams and connection are closed only
            // after the nested call returns.
            int rc = c.getResponseCode();
            String rm = c.getResponseMessage();
            switch (rc) {
                case HttpURLConnection.HTTP_OK:

                    http_is = c.getInputStream();

                    // The whole body is read and decoded to a String before the format check, so
                    // it is also available to the JSONException log below.
                    result = ByteUtils.decodeString(StreamUtils.readAll(http_is, true));
                    Log2.debug("RESTfulServiceFactory", "Result in " + endpoint.responseFormat + ":" + result);

                    if ("json".equals(endpoint.responseFormat)) {
                        // The request's cid labels the parsed result, tying the response to the id
                        // buildUrl generated or the caller supplied.
                        final String responseCid = (String) parameters.get("cid");
                        final PropertiesResult properties = new PropertiesResult(endpoint, responseCid, result);
                        if (properties.hasError("errorCode")) {
                            final ProtocolException2 msge = ProtocolExceptions.fromResponse(properties);
                            Log2.error("RESTfulServiceFactory", "Error on restful call - " + endpoint.getName()
                                + ": " + msge.getMessage(), msge);
                            // Token errors re-authorize, see-other-host fetches a new server URL,
                            // and unrecognized IO errors simply retry. Every other error id is
                            // thrown.
                            switch (msge.getErrorId()) {
                                case ProtocolException.INVALID_TOKEN:
                                case ProtocolException.EXPIRED_TOKEN:
                                    // Do a new Authorize and retry!
                                    if (retries == -1) {
                                        retries = 1;
                                    }
                                    if (retries <= 0) {
                                        throw msge;
                                    }
                                    // authorize stores a new access_token in ClientSession. The
                                    // recursive call's buildUrl then overwrites the old token in
                                    // the shared parameter map.
                                    authorize();
                                    return callServiceWithRetry(endpoint, parameters, listener, retries - 1, ifModifiedSince);

                                case ProtocolException.SEE_OTHER_HOST:    // Redirect a user's session to another host!
                                    if (retries == -1) {
                                        retries = 1;
                                    }
                                    // Switching hosts only helps getUseCache endpoints, because
                                    // only they add eserverhash from the session's server value.
                                    // Other endpoints get an IOException instead.
                                    if (endpoint.getUseCache() && retries > 0) {
                                        Log2.debug("RESTfulServiceFactory", "User's session has moved to another host...trying to switch servers...");
                                        fetchServerUrl(); // This will switch the server and put it on ClientSession
                                        return callServiceWithRetry(endpoint, parameters, listener, retries - 1, ifModifiedSince);
                                    } else {
                                        throw new IOException("Unhandled 'see-other-host'!");
                                    }

                                case ProtocolException.UNRECOGNIZED_IO_EXCEPTION:
                                    // Retry, twice by default
                                    if (retries == -1) {
                                        // With -1 on entry, this allows up to three attempts in
                                        // total if the same error repeats: 2, then 1, then 0
                                        // throws.
                                        retries = 2;
                                    }
                                    if (retries <= 0) {
                                        throw msge;
                                    }
                                    return callServiceWithRetry(endpoint, parameters, listener, retries - 1, ifModifiedSince);

                                default:
                                    throw msge;
                            }
                        } else {
                            return properties;
                        }
                    }

                    // Reached only when responseFormat is not 'json', because the json branch
                    // always returns or throws.
                    final String message = "non-JSON formats are not yet supported. Review the given MethodType: " + endpoint.getName();
                    throw new IllegalArgumentException(message);

                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    // With keep-alive off, a 301/302 is returned as a RedirectResult holding c,
                    // the location and the status. The finally block still calls disconnect on c
                    // as this returns. A 303 is not handled here and falls to default.
                    if (!endpoint.getKeepAlive()) {
                        final String location = c.getRequestProperty("Location");
                        return new RedirectResult(c, location, rc);
                    }
                    Log2.debug("RESTfulServiceFactory", "Error on callService. responseCode: " + rc
                        + ", message: " + c.getResponseMessage()
                        + ", url: " + url);
                    throw new HttpStatusException(rc, rm);

                case HttpURLConnection.HTTP_BAD_GATEWAY:
                    Log2.debug("RESTfulServiceFactory", "HTTP_BAD_GATEWAY on:" + endpoint.getName());
                    // A 502 on a getUseCache endpoint waits 2 seconds and retries once by default.
                    // An interrupt restores the thread's interrupt flag and is reported as an
                    // InterruptedIOException.
                    if (retries == -1) {
                        retries = 1;
                    }
                    if (endpoint.getUseCache() && retries > 0) {
                        Log2.debug("RESTfulServiceFactory", "Retrying call!");
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException("Interrupted while waiting to retry");
                        }
                        return callServiceWithRetry(endpoint, parameters, listener, retries - 1, ifModifiedSince);
                    } else {
                        throw new IOException("HTTP_BAD_GATEWAY");
                    }

                case HttpURLConnection.HTTP_UNAVAILABLE:
                    Log2.debug("RESTfulServiceFactory", "HTTP_UNAVAILABLE on: " + endpoint.getName());
                    // A 503 does not wait. It reruns load balancing through fetchServerUrl, which
                    // stores a new server in the session, and then retries.
                    if (retries == -1) {
                        retries = 1;
                    }
                    if (endpoint.getUseCache() && retries > 0) {
                        Log2.debug("RESTfulServiceFactory", "Performing a new Load Balance call and retry!");
                        fetchServerUrl(); // This will switch the server and put it on ClientSession
                        return callServiceWithRetry(endpoint, parameters, listener, retries - 1, ifModifiedSince);
                    } else {
                        throw new IOException("HTTP_UNAVAILABLE");
                    }

                default:
                    Log2.debug("RESTfulServiceFactory", "Error on callService. responseCode: " + rc
                        + ", message: " + c.getResponseMessage()
                        + ", url: " + url);
                    throw new HttpStatusException(rc, rm);
            }

        } catch (final JSONException e) {
            // The raw response text is logged and included in the IOException message, to show
            // what failed to parse.
            Log2.error("RESTfulServiceFactory", "Error on callService(" + endpoint + ")...JSON Response: " + result, e);
            throw new IOException("Invalid JSON response! (" + result + ")" + e);

        } finally {
            // Streams are closed before the connection. Each close swallows its own IOException,
            // so a close failure cannot replace the result or exception already leaving the
            // method.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignore) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
            if (http_is != null) {
                try {
                    http_is.close();
                } catch (IOException ignore) {
                }
            }
            if (c != null) {
                try {
                    c.disconnect();
                } catch (IOException ignore) {
                }
            }
        }
    }

    public static String buildUrl(final ApiEndpoint endpoint, final Map<String, ? super String> parameters) {
        // Public variant with no prior query text. It still writes cid, client_id and possibly
        // access_token into the caller's map.
        return buildUrl(endpoint, parameters, (StringBuilder) null);
    }

    private static String buildUrl(final ApiEndpoint endpoint, final Map<String, ? super String> parameters,
                                   StringBuilder urlParams) {

        if (endpoint == null || parameters == null) {
            throw new IllegalArgumentException("Method service and parameters must not be null");    //NOPMD
        }

        String url = endpoint.getUrl();

        if (urlParams == null) {
            urlParams = new StringBuilder();
        }

        // A cid is generated only when absent, so retries that reuse the same map send the same
        // cid again.
        if (parameters.get("cid") == null) {
            parameters.put("cid", Action.generateId());
        }

        if (!url.startsWith("http")) {
            if (endpoint.getCacheable()) {
                url = "https://" + url;
            } else {
                url = "http://" + url;
            }
        }
        // client_id is written on every call, but access_token only when the session holds one.
        parameters.put("client_id", ClientSession.getString("client_id"));
        final String accessToken = ClientSession.getString("access_token");
        if (accessToken != null) {
            parameters.put("access_token", accessToken);
        }

        final String path = endpoint.getFullPath();
        url += path;

        final boolean isMultipart = "multipart/form-data".equals(endpoint.getContentType());
        final Object byteArrayObj = parameters.get("post-body");

        if (endpoint.getHttpMethod() == "GET" ||
            byteArrayObj != null && !isMultipart) {   // With GET, or a non-multipart post body, the parameters are put in the URL
            // After cid and client_id were added, appendQueryParams always has a pair to write
            // after this separator.
            if (urlParams.length() > 0) {
                urlParams.append('&');
            }
            appendQueryParams(urlParams, parameters);
        }

        // Concatenate URL's
        if (urlParams.length() > 0) {
            url += "?" + urlParams.toString();
        }

        return url;
    }

    /**
     * Creates a byte[] of the body of the multipart message.
     */
    private byte[] buildMultipartBody(final String boundary,
                                      final Map<String, ? super String> parameters,
                                      final String mediaType, final byte[] byteData) throws IOException {
        // The body is the text header, then the raw bytes, then the closing '--boundary--' line.
        // getBytes encodes the text parts with the platform default charset.
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            final String mimeHeader = buildMultipartHeader(boundary, parameters, mediaType);
            final String mimeTrailer = "\r\n--" + boundary + "--\r\n";
            bos.write(mimeHeader.getBytes());
            bos.write(byteData);
            bos.write(mimeTrailer.getBytes());
            return bos.toByteArray();
        } finally {
            if (bos != null) {
                bos.close();
            }
        }
    }

    /**
     * Each parameter that is not skipped becomes a form-data part followed by a boundary line. The
     * file part comes last, with the fixed name 'multipartFile' and filename 'fileName'. For
     * example, {a=1} with boundary B gives '--B', the name="a" disposition line, a blank line,
     * '1', '--B', and then the file headers.
     */
    private static String buildMultipartHeader(final String boundary,
                                               final Map<String, ? super String> parameters,
                                               final String mediaType) {
        final StringBuilder mimeHeader = new StringBuilder("--").append(boundary).append("\r\n");

        for (final Map.Entry<String, ? super String> entry : parameters.entrySet()) {
            final String key = entry.getKey();
            final Object valueObj = entry.getValue();
            if (key.equals("outgoing-progress-id") || valueObj instanceof byte[] || key.equals("post-body")) {
                continue;
            }

            final String param = String.valueOf(valueObj);
            mimeHeader.append("Content-Disposition: form-data; name=\"")
                .append(key).append("\"\r\n\r\n").append(param)
                .append("\r\n--").append(boundary).append("\r\n");
        }

        // Add the media part
        mimeHeader.append("Content-Disposition: form-data; name=\"").append("multipartFile")
            .append("\"; filename=\"").append("fileName").append("\"\r\n");
        // mediaType comes from the 'mediaType' parameter. That parameter is also sent as its own
        // form part above, since only the progress id, post-body and byte[] values are skipped.
        mimeHeader.append("Content-Type: ").append(mediaType).append("\r\n\r\n");

        return mimeHeader.toString();
    }

    /**
     * Build a parameter section from the supplied map with the format of "key=values&key2=values2...".
     * The outgoing progress id, the post body and byte[] values are skipped.
     */
    private static StringBuilder appendQueryParams(StringBuilder builder, final Map<String, ? super String> parameters) {
        // An empty map leaves the builder untouched. Otherwise each pair ends with '&' and the
        // last character is removed. For example, {a=1, b=x y} gives 'a=1&b=' plus the URL-encoded
        // 'x y', in map order.
        if (!parameters.isEmpty()) {
            for (final Map.Entry<String, ? super String> entry : parameters.entrySet()) {
                final String key = entry.getKey();
                final Object valueObj = entry.getValue();
                if (key.equals("outgoing-progress-id") || valueObj instanceof byte[] || key.equals("post-body")) {
                    continue;
                }

                final String value = String.valueOf(valueObj);
                builder.append(key);
                builder.append("=");
                builder.append(ByteUtils.urlEncode(value).toString());
                builder.append('&');
            }
            builder = builder.deleteCharAt(builder.length() - 1); // Strip the last '&'
        }
        return builder;
    }

    /**
     * Makes sure an access token exists, calls the CHECK endpoint, and stores its 'server' value
     * in ClientSession with a commit. A missing or empty value raises an IOException.
     * callServiceWithRetry uses it when no server is known, on see-other-host, and on 503.
     */
    final String fetchServerUrl() throws IOException {

        if (ClientSession.getString("access_token") == null) {
            authorize();
        }

        final RestfulResult result = callService5(ApiEndpoint.CHECK);

        String serverUrl = null;
        if (result != null && result.isOk()) {
            serverUrl = result.getValue("server");
        }

        if (serverUrl == null || "".equals(serverUrl)) {
            throw new IOException("Couldn't retrieve the Server URL! JSONResult: " + result);
        }

        ClientSession.putString("server", serverUrl);
        ClientSession.commitEdits();

        return serverUrl;
    }

    /**
     * Chooses the authorize endpoint from the session's credential type: clientgenerated, facebook
     * or google. Any other type throws IllegalArgumentException. It sends client_secret, key and
     * secret from the session, then stores access_token and expires_in in ClientSession. Both
     * values must be present, or an IOException carrying the result is thrown.
     */
    public final void authorize() throws IOException {

        // Check which Authorize service to use
        ApiEndpoint authorizeService;
        final String credentialType = ClientSession.getString("Client.credential_type");
        if ("clientgenerated".equals(credentialType)) {
            authorizeService = ApiEndpoint.AUTHORIZE_CLIENT;
        } else if ("facebook".equals(credentialType)) {
            authorizeService = ApiEndpoint.AUTHORIZE_FACEBOOK;
        } else if ("google".equals(credentialType)) {
            authorizeService = ApiEndpoint.AUTHORIZE_GOOGLE;
        } else {
            throw new IllegalArgumentException("Credential type '" + credentialType + "' is not supported on 'authorize'!");
        }

        // Prepare parameters
        final Map<String, String> parameters = new HashMap<String, String>();
        // The values are read from the session as they are; a missing one is put into the map as
        // null.
        parameters.put("client_secret", ClientSession.getString("client_secret"));
        parameters.put("key", ClientSession.getString("key"));
        parameters.put("secret", ClientSession.getString("secret"));

        // Authorize
        final RestfulResult jsonObject = callService4(authorizeService, parameters);
        String accessToken = null;
        String accessExpiry = null;
        if (jsonObject != null && jsonObject.hasError("access_token")) {
            accessToken = jsonObject.getValue("access_token");
            accessExpiry = jsonObject.getValue("expires_in");
        }
        if (accessToken == null || accessExpiry == null) {
            throw new IOException("Authorization failed: " + jsonObject);
        }

        // Store access token & expiry
        ClientSession.putString("access_token", accessToken);
        ClientSession.putString("expires_in", accessExpiry);
        ClientSession.getString("userId");
        ClientSession.commitEdits();
    }
}

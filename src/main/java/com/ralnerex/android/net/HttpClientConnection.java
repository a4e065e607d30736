/*
 * Adapts an Apache HttpClient request to the connection interfaces by holding everything in
 * memory. Callers pick a method, set headers and write a body (as bytes through the output stream,
 * or as a stream with a length); nothing goes over the network until the first call that needs the
 * response. That call runs execute once, which builds the request from the stored state, sends it
 * and reads the whole response body into a byte array. Later reads of status, headers or body are
 * served from the stored response.
 */
package com.ralnerex.android.net;

import com.ralnerex.http.ChunkLengthSettable;
import com.ralnerex.http.StreamingHttpConnection;
import com.ralnerex.util.Log2;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Each instance sends at most one request, because execute skips all work once a response exists.
 */
final class HttpClientConnection implements ChunkLengthSettable, StreamingHttpConnection {

	private final HttpClient httpClient;

	private final URL url;

	/**
	 * Headers are kept here and copied onto the request only inside execute, so headers set after
	 * the response arrived are never sent.
	 */
	private final Map<String, String> requestHeaders;

	private HttpResponse response;

	private byte[] responseBody;

	private HttpUriRequest request;

	/**
	 * Shared zero-length body so getInputStream can return a stream even when the response had no
	 * entity.
	 */
	private static final byte[] EMPTY_BODY = new byte[0];

	private ByteArrayOutputStream requestBody;

	private InputStream requestStream;

	/**
	 * Passed unchanged as the length of the InputStreamEntity built from requestStream.
	 */
	private int requestStreamLength;

	HttpClientConnection(final HttpClient client, final String url, final int ioBufferSize) throws MalformedURLException {
		this.httpClient = client;
		this.url = new URL(url);
		requestHeaders = new HashMap<String, String>();
	}

	public final InputStream getInputStream() {
		// After execute, responseBody stays null when there is no entity; the next call runs
		// execute again, which does nothing because response is already set.
		if (responseBody == null) {
			execute();
		}
		// Each call returns a new stream positioned at the start of the stored body, so the body
		// can be read more than once.
		return responseBody != null ? new ByteArrayInputStream(responseBody) : new ByteArrayInputStream(EMPTY_BODY);
	}

	public final OutputStream getOutputStream() {
		if (requestBody == null) {
			requestBody = new ByteArrayOutputStream();
		}
		return requestBody;
	}

	public final void disconnect() {
		// Before a method is chosen or execute has run there is no request, so there is nothing to
		// abort.
		if (request != null) {
			request.abort();
		}
	}

	public final boolean isConnected() {
		// This is essentially a stateless connection
		return true;
	}

	@SneakyThrows
	public final void setRequestMethod(final String method) {
		try {
			// Replaces any request made earlier; execute keeps this request instead of choosing
			// GET or POST itself.
			if ("GET".equals(method)) {
				request = new HttpGet(url.toURI());
			} else if ("POST".equals(method)) {
				request = new HttpPost(url.toURI());
			} else if ("HEAD".equals(method)) {
				request = new HttpHead(url.toURI());
			} else {
				throw new IllegalArgumentException("Unknown HTTP method type: " + method);
			}
		} catch (final URISyntaxException use) {
			Log2.error(HttpTransportFactory.TAG, "URL " + url + "could not be converted into URI", use);
			// The unchecked-looking throw is allowed by @SneakyThrows, so callers still receive an
			// IOException.
			throw new IOException();
		}
	}

	/**
	 * It's not possible to read a request header field while
	 * connecting to a server. For this reason, we store the request
	 * header fields to be able to return later.
	 */
	public final String getHeaderField(final String key) {
		// Returns the stored request header, not a response header; getRequestProperty is the one
		// that reads the response.
		return requestHeaders.get(key);
	}

	public final void setRequestProperty(final String key, final String value) {
		requestHeaders.put(key, value);
	}

	public final void setUseCaches(final boolean b) {
		// Uses the existing request, so setRequestMethod must be called first; the flag controls
		// redirect handling, not caching.
		HttpParams params = request.getParams();
		params.setParameter("http.protocol.handle-redirects", b);
		request.setParams(params);
	}

	public final int getResponseCode() {
		execute();
		return response.getStatusLine().getStatusCode();
	}

	public final String getResponseMessage() {
		execute();
		return response.getStatusLine().getReasonPhrase();
	}

	public final String getRequestProperty(final String key) {
		if (key == null) {
			return null;
		}

		// A null key returns before execute, so it does not trigger the request.
		execute();
		Header h = response.getFirstHeader(key);
		return h != null ? h.getValue() : null;
	}

	/**
	 * Walks the response headers by index: n = 0 gives the first header name, and n below zero or
	 * at or past the header count gives null.
	 */
	public final String getHeaderFieldKey(final int n) {
		Header h;
		if (n < 0) {
			return null;
		}
		execute();

		Header[] headers = response.getAllHeaders();
		if (n >= headers.length) {
			return null;
		} else {
			h = headers[n];
		}

		return h != null ? h.getName() : null;
	}

	public final int getContentLength2() {
		execute();
		// A HEAD response carries no entity, so the length is taken from the last Content-Length
		// header, or -1 when that header is missing.
		if ("HEAD".equals(request.getMethod())) {
			int contentLength = -1;
			Header h = response.getLastHeader("Content-Length");
			if (h != null) {
				contentLength = Integer.parseInt(h.getValue());
			}
			return contentLength;
		} else {
			// The entity length is narrowed to int, and -1 is returned when there is no entity.
			return hasResponseBody() ? (int) response.getEntity().getContentLength() : -1;
		}
	}

	@SneakyThrows
	private void execute() {
		if (response == null) {
			// With no method chosen, the request is a GET unless a body was written through either
			// path, in which case it is a POST.
			if (request == null) {
				try {
					if (requestBody == null && requestStream == null) {
						request = new HttpGet(url.toURI());
					} else {
						request = new HttpPost(url.toURI());
					}
				} catch (final URISyntaxException use) {
					Log2.error(HttpTransportFactory.TAG, "URL " + url + "could not be converted into URI", use);
					throw new IOException();
				}
			}

			Set<Entry<String, String>> entries = requestHeaders.entrySet();
			for (Entry<String, String> entry : entries) {
				request.addHeader(entry.getKey(), entry.getValue());
			}

			if (request instanceof HttpEntityEnclosingRequestBase) {
				// A stream given to writeRequestBody takes precedence over bytes written to the
				// output stream.
				if (requestStream != null) {
					((HttpEntityEnclosingRequestBase) request).setEntity(new InputStreamEntity(requestStream,
							requestStreamLength));
				} else if (requestBody != null) {
					((HttpEntityEnclosingRequestBase) request).setEntity(new ByteArrayEntity(requestBody
							.toByteArray()));
				}
			}

			response = httpClient.execute(request);

			if (hasResponseBody()) {
				// The entity is read completely here, so later calls need no open connection.
				responseBody = EntityUtils.toByteArray(response.getEntity());
			}
		}
	}

	private boolean hasResponseBody() {
		return response != null && response.getEntity() != null;
	}

	public final void writeRequestBody(final InputStream source, final int length) {
		// Wrapping is skipped when the source is already buffered, so it is not buffered twice.
		requestStream = source instanceof BufferedInputStream ? source : new BufferedInputStream(source);
		requestStreamLength = length;
	}

	public final void setChunkLength(final int chunkLength) {
		// nothing to do: the request and response bodies are held in memory
	}
}

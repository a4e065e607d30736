package com.ralnerex.http;

import java.io.InputStream;

/**
 * HTTP connection that can also be given a request body stream with a stated content length.
 */
public interface StreamingHttpConnection extends HttpConnection {
	
	void writeRequestBody(InputStream requestBody, int contentLength);
	
}

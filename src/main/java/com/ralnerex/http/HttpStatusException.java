package com.ralnerex.http;

import java.io.IOException;

/**
 * IOException that also carries the HTTP status code given with the message, read back through
 * getStatusCode.
 */
public final class HttpStatusException extends IOException {

	private final int statusCode;
	
	public HttpStatusException(int statusCode, String message) {
		
		super(message);
		this.statusCode = statusCode;
		
	}
	
	public final int getStatusCode() {
		return statusCode;
	}
	
}

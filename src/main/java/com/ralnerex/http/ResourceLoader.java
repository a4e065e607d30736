package com.ralnerex.http;

import java.io.InputStream;

/**
 * Contract for opening named resources as streams or byte arrays, and recycling objects.
 */
public interface ResourceLoader {
	
	InputStream openResource(String name);
	
	byte[] readBytes(String name);
	
	void recycle(Object object);
	
}

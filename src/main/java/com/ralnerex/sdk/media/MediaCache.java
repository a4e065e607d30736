/*
 * Base for a named media cache that holds one StreamDataDescriptor made by the subclass from a
 * proxy URL. getDescriptor reuses the held descriptor unless immutable is true or none exists yet;
 * then it closes the old descriptor's stream and creates a new one. Subclasses supply capacity,
 * file name and descriptor creation.
 */
package com.ralnerex.sdk.media;

import java.io.IOException;
import java.io.InputStream;

public abstract class MediaCache {
	private String name;
	private StreamDataDescriptor descriptor;

	protected MediaCache() {
		this("");
	}

	protected MediaCache(final String name) {
		this.name = name;
	}

	public String getMediaType() {
		return "media";
	}

	public abstract int getCapacity();

	protected abstract StreamDataDescriptor createDescriptor(String proxyUrl);

	public long getSize() {
		// Is -1 until a descriptor has been created.
		return descriptor != null ? descriptor.getSize() : -1;
	}

	public final synchronized StreamDataDescriptor getDescriptor(String varProxyUrl, boolean immutable) {
		if (immutable || descriptor == null) {
			if (descriptor != null) { // release old descriptor
				// A failing close is ignored so the replacement still happens.
				try {
					final InputStream stream = descriptor.getStream();
					if (stream != null) {
						stream.close();
					}
				} catch (IOException e) {
					// ignore
				}
			}
			descriptor = createDescriptor(varProxyUrl);
		}
		return descriptor;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return true;
	}

	public abstract String getFileName();

}

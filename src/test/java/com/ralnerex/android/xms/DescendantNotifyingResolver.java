package com.ralnerex.android.xms;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Android's content service tells a change of a uri to the observers of the uris below it too (the
 * chat screen watches its chat's uri below the chats' uri that the store notifies); Robolectric's
 * resolver tells only the uri and those above it. Named in robolectric.properties.
 */
@Implements(ContentResolver.class)
public class DescendantNotifyingResolver extends ShadowContentResolver {
	private static final Map<ContentObserver, Uri> observers = new ConcurrentHashMap<>();

	@Implementation
	@Override
	protected void registerContentObserver(Uri uri, boolean descendants, ContentObserver observer, int userHandle) {
		super.registerContentObserver(uri, descendants, observer, userHandle);
		observers.put(observer, uri);
	}

	@Implementation
	@Override
	protected void unregisterContentObserver(ContentObserver observer) {
		super.unregisterContentObserver(observer);
		observers.remove(observer);
	}

	@Implementation
	@Override
	protected void notifyChange(Uri uri, ContentObserver from, int flags) {
		super.notifyChange(uri, from, flags);
		for (Map.Entry<ContentObserver, Uri> e : observers.entrySet()) {
			if (e.getKey() != from && uri.getAuthority() != null && uri.getAuthority().equals(e.getValue().getAuthority())
					&& e.getValue().getPath().startsWith(uri.getPath() + "/")) {
				e.getKey().dispatchChange(false, uri);
			}
		}
	}

	@Resetter
	public static void reset() {
		ShadowContentResolver.reset();
		observers.clear();
	}
}

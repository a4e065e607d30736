/*
 * Loads images for Picasso over an OkHttp connection that uses the response cache from
 * PicassoFactory, lets cached copies be served even when stale, and reports whether the bytes came
 * from that cache.
 */
package com.ralnerex.android.xms.helpers;

import android.content.Context;
import android.net.Uri;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class OkHttpDownloader implements Downloader {

	public static final String MAX_AGE_SECONDS = String.valueOf( 31449600L ); // 52 weeks

	private final OkHttpClient client;

	public OkHttpDownloader(Context context) {
		client = PicassoFactory.createHttpClient( context );
	}

	@Override
	public Downloader.Response load(final Uri uri, int networkPolicy ) throws IOException {

		HttpURLConnection connection = client.open(new URL(uri.toString()));
		connection.setUseCaches( true );

		// Accept a cached picture that is up to 52 weeks stale
		if (NetworkPolicy.isOfflineOnly( networkPolicy )) {
			connection.setRequestProperty("Cache-Control", "only-if-cached,max-stale=" + MAX_AGE_SECONDS );
		} else {
			connection.setRequestProperty("Cache-Control", "max-stale=" + MAX_AGE_SECONDS );
		}

		// Reading this header sends the request. isCacheResponse treats "CACHE ..." and
		// "CONDITIONAL_CACHE 304" as cached, so "NETWORK 200" or a missing header gives false.
		String responseSource = connection.getHeaderField("X-Android-Response-Source");
		boolean fromCache = PicassoFactory.isCacheResponse(responseSource);

		return new Downloader.Response(connection.getInputStream(), fromCache);
	}

	@Override
	public void shutdown() {
	}
}

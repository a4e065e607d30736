package com.ralnerex.android.xms.helpers;

import android.content.Context;
import android.os.StatFs;

import com.squareup.okhttp.HttpResponseCache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

public final class PicassoFactory {

	private static Picasso instance;

	/**
	 * The first context passed builds the shared instance; later contexts are ignored.
	 */
	public static Picasso getPicasso(Context context) {
		if (instance == null) {
			instance = new Picasso.Builder(context).downloader(new OkHttpDownloader(context)).build();
		}
		return instance;
	}

	/**
	 * Parses a header of the form "SOURCE STATUS". Example: "CACHE 200" gives true and
	 * "CONDITIONAL_CACHE 304" gives true, while "CONDITIONAL_CACHE 200", "NETWORK 200" and null
	 * give false.
	 */
	static boolean isCacheResponse(String responseSourceHeader) {
		boolean fromCache = false;
		if (responseSourceHeader != null ) {
			// The limit of 2 keeps anything after the first space in parts[1].
			String[] parts = responseSourceHeader.split(" ", 2);

			if( "CACHE".equals( parts[0] ) ) {
				fromCache = true;
			}
			else if(parts.length != 1) {
				try {
					if("CONDITIONAL_CACHE".equals(parts[0]) 
							&& Integer.parseInt(parts[1]) == HttpURLConnection.HTTP_NOT_MODIFIED) {
						fromCache = true;
					}
				}
				catch (NumberFormatException e) {
					// the second value was not a digit, fromCache stays false
				}
			}
		}
		return fromCache;
	}

	static OkHttpClient createHttpClient( Context context ) {
		OkHttpClient client = new OkHttpClient();

		SSLContext sslContext;
		try {
			sslContext = SSLContext.getInstance("TLS");
			// Null arguments select the default key managers, trust managers and random source.
			sslContext.init(null, null, null);
		} catch (GeneralSecurityException e) {
			throw new AssertionError(); // The system has no TLS. Just give up.
		}

		client.setSslSocketFactory(sslContext.getSocketFactory());
		
		client.setResponseCache( createResponseCache( context ) );
		
		return client;
	}

	// The disk cache is normally in the cache folder of the context (which gets cleaned in low disk space cases)
	private static ResponseCache createResponseCache( Context context ) {
		final ResponseCache responseCache;
		final File cacheDir = context.getApplicationContext().getCacheDir();
        final File cache = new File(cacheDir, "picasso-cache" );
        // The result of mkdirs is not checked; StatFs and HttpResponseCache then work on whatever
        // exists.
        if (!cache.exists()) {
            cache.mkdirs();
        }
        ResponseCache tmpResponseCache = null;
		try {
			String filePath = cache.getAbsolutePath();
			StatFs stats = new StatFs(filePath);
			int blocks = stats.getBlockCount();
			// The cast to long avoids int overflow once the disk is larger than 2 GB.
			long size = (long) blocks * stats.getBlockSize();
			// Use 1% of the total disk space but keep it between 50Mb and 5Mb
            long maxSize = Math.max(Math.min(size / 100, 50 * 1024 * 1024), 5 * 1024 * 1024);
			tmpResponseCache = new HttpResponseCache(cache, maxSize);
		}
		catch (IOException e) {
			// Unable to create cache, ignore
		}
		// Null when the cache could not be created, so the client then runs without a disk cache.
		responseCache = tmpResponseCache;
		return responseCache;
	}
}

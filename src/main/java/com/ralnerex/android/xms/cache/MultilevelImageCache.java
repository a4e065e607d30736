package com.ralnerex.android.xms.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralnerex.android.util.MediaUtils;
import com.ralnerex.android.util.TemporalCache;
import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.util.Log;
import com.ralnerex.util.MemoryCache;
import com.ralnerex.util.ProgressListener;
import com.ralnerex.util.StorageCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ExecutorService;

public class MultilevelImageCache {
	private static final String TAG = "AndroidImageCache";
	
	/**
	 * Default number of download attempts for each URI
	 */
	public static final int DEFAULT_DOWNLOAD_RETRY_ATTEMPTS = 3;
	/**
	 * Number of download attempts meant for media server downloads
	 */
	public static final int MEDIA_SERVER_DOWNLOAD_RETRY_ATTEMPTS = 5;
	/**
	 * Used when the downloader is given a null array. It ignores type and progressListener and
	 * fetches the uri as a URL.
	 */
	public static final Downloadable DEFAULT_DOWNLOADABLE = new Downloadable() {
		@Override
		public byte[] download(String type, String uri, ProgressListener progressListener) {
			Log.d(TAG, "Downloading picture from url: " + uri);
			
			InputStream in = null;
			ByteArrayOutputStream out = null;
			try {
				URL url = new URL(uri);
				out = new ByteArrayOutputStream();
				in = url.openStream();
				
				int read;
				// Copies one byte at a time until end of stream. The whole body is held in memory.
				while ((read = in.read()) != -1) {
					out.write(read);
				}
				
				return out.toByteArray();
			} catch (Exception e) {
				Log.e(TAG,"Exception while downloading image from url: " + uri, e);
				
				// Any failure gives null rather than an exception, so downloadImageData goes on to
				// the next Downloadable.
				return null;
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						// Nothing to really do in here...
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// Nothing to really do in here...
					}
				}
			}
		}
	};
	
	/** Raw data larger than this (in bytes) gets compressed before caching. */
	private final int TRIGGER_SIZE_FOR_CONVERSION = 3 * 1000;
	protected final StorageCache storageCache;
	protected final MemoryCache rawDataMemoryCache;
	protected final MemoryCache bitmapMemoryCache;
	protected final Bitmap bitmapMask;
	private final ImageDownloader imageDownloader;
	
	private final Set<ImageLoadedListener> listeners;
	/** Max dimension (width/height) for processed images. */
	private final int MAX_DIMENSIONS;
	private final int maxRetryAttempts;
	private final Bitmap defaultImg;
	private final Bitmap defaultImgWithMask;
	
	public MultilevelImageCache(Context ctx, final StorageCache cache, final MemoryCache rawDataMemoryCache, 
			final MemoryCache bitmapMemoryCache, final Bitmap bitmapMask, final Bitmap defaultImg, 
			final int maxDimensions, final int maxRetryAttempts, final ExecutorService downloadExecutorServiceQueue, 
			Downloadable... downloadables) {
		super();
		// Both caches are required, even though the message says "or".
		if (cache == null || rawDataMemoryCache == null) {
			throw new IllegalArgumentException("You must provide a 'storageCache' or a 'rawDataMemoryCache'.");
		} else if (downloadExecutorServiceQueue == null) {
			throw new IllegalArgumentException("You must provide a 'DownloadExecutorServiceQueue'.");
		}
		
		this.maxRetryAttempts = maxRetryAttempts;
		storageCache = cache;
		this.rawDataMemoryCache = rawDataMemoryCache;
		this.bitmapMemoryCache = bitmapMemoryCache;
		this.bitmapMask = bitmapMask;
		MAX_DIMENSIONS = maxDimensions;
		listeners = new HashSet<ImageLoadedListener>();
		
		// Passing no downloadables at all gives an empty array, not null. Only an explicit null
		// array selects DEFAULT_DOWNLOADABLE.
		imageDownloader = downloadables == null ? new ImageDownloader(downloadExecutorServiceQueue)
				: new ImageDownloader(downloadExecutorServiceQueue, downloadables);
		this.defaultImg = defaultImg;
		defaultImgWithMask = (defaultImg != null ? getBitmapWithMask(defaultImg) : null);
	}
	
	public MultilevelImageCache(Context ctx, final StorageCache cache, final MemoryCache rawDataMemoryCache, 
			final MemoryCache bitmapMemoryCache, final Bitmap defaultImg,
			final ExecutorService downloadExecutorServiceQueue, Downloadable... downloadables) {
		this(ctx, cache, rawDataMemoryCache, bitmapMemoryCache, null, defaultImg, Integer.MAX_VALUE, 
				DEFAULT_DOWNLOAD_RETRY_ATTEMPTS, downloadExecutorServiceQueue, downloadables);
	}
	
	protected boolean isBitmapCacheEnabled() {
		return bitmapMemoryCache != null;
	}
	
	public Bitmap getBitmapMask() {
		return bitmapMask;
	}
	
	protected boolean isBitmapMaskEnabled() {
		return bitmapMask != null;
	}

	public void clearCache() {
		if (isBitmapCacheEnabled()) {
			Enumeration<String> ids = bitmapMemoryCache.keys();
			while (ids.hasMoreElements()) {
				Bitmap bitmap = (Bitmap) bitmapMemoryCache.get(ids.nextElement());
				// Every cached bitmap is recycled before the cache is cleared. Callers must not
				// keep drawing bitmaps they got from getImage after this.
				bitmap.recycle();
			}
			bitmapMemoryCache.clear();
		}
		rawDataMemoryCache.clear();
		storageCache.clear();
	}
	
	public Bitmap getImage(final String type, final String id) {
		return getImage(type, id, null);
	}

	public Bitmap getImage(final String id) {
		return getImage(null, id, null);
	}
	
	public Bitmap getImage(final String id, ProgressListener progressListener) {
		return getImage(null, id, progressListener);
	}
	
	private Bitmap getImage(final String type, final String id, ProgressListener progressListener) {
		if (id != null) {
			String _id = id.trim();
			if (_id.length() > 0) { // if the given id is not empty
				// Check first if the image is already processed for the given size
				// if it's not, then search for the raw image in memory
				// if it's not, then search for it in the disk cache
				// if it's not at all, download it.
				if (isBitmapCacheEnabled()) {
					// Check if there's already a Bitmap (processed) version of this image in memory
					// Note, there's no memory cached version of byte[] for processed images
					Bitmap bitmap = getCachedBitmap(id);
					if (bitmap != null) {
						return bitmap;
					}
				}
				
				// May return stored data that is stale while a refresh is queued. Returns null
				// when nothing is cached and a download was just queued.
				byte[] b = getData(type, _id, progressListener);
				
				if (b != null) {
					Bitmap b1 = BitmapFactory.decodeByteArray(b, 0, b.length);
					if (b1 != null) {
						Bitmap resultBitmap = b1;
						String resultId = _id;
						if (isBitmapMaskEnabled()) {
							// The original Bitmap is no longer needed, just use the masked one
							resultId = _id + "___R";
							resultBitmap = getBitmapWithMask(b1);
							b1.recycle();
						}
						
						if (isBitmapCacheEnabled() && resultBitmap != null) {
							bitmapMemoryCache.put(resultId, resultBitmap);
						}
						return resultBitmap;
					}
					Log.d("ImageControl", "getImage() failed! id --> " + _id);
					// Data that cannot be decoded is dropped from every level, so the next request
					// downloads it again.
					removeFromCache(_id);
				}
			}
		}
		
		// Returned for a null or blank id, for missing data, or after a decode failure. It may be
		// null when no default was given.
		return getDefaultImg();
	}
	
	private Bitmap getCachedBitmap(final String id) {
		// Note: Take into account this is an in-memory only cache, so
		// at the end we'll always require to go toward the disk cache, which is slwo, but it's ok because it
		// happens only the very first time we try to display one
		Bitmap m = null;
		if (isBitmapMaskEnabled()) {
			m = (Bitmap) bitmapMemoryCache.get(id + "___R");
		} else {
			m = (Bitmap) bitmapMemoryCache.get(id);
		}
		
		return m;
	}
	
	/**
	 * Removes a Bitmap from the memory cache
	 * @param id
	 * @param recycle Call bitmap.recycle()
	 * @return true if the Bitmap was removed from the cache, false otherwise.
	 */
	private boolean removeCachedBitmap(final String id, final boolean recycle) {
		boolean deleted = false;
		// Both the masked and the plain key are removed, whichever one is present.
		if (isBitmapMaskEnabled()) {
			Bitmap bitmap = (Bitmap) bitmapMemoryCache.remove(id + "___R");
			if (bitmap != null) {
				deleted = true;
				if (recycle) {
					bitmap.recycle();
				}
			}
		}
		Bitmap bitmap = (Bitmap) bitmapMemoryCache.remove(id);
		if (bitmap != null) {
			deleted = true;
			if (recycle) {
				bitmap.recycle();
			}
		}
		
		return deleted;
	}
	
	public Bitmap getDefaultImg() {
		return (isBitmapMaskEnabled() ? defaultImgWithMask : defaultImg);
	}
	
	public boolean contains(final String id) {
		if (id != null) {
			String _id = id.trim();
			if (_id.length() != 0) {
				// Checks the disk cache only. Memory-only entries are not counted.
				return storageCache.exists(_id);
			}
		}
		
		return false;
	}
	
	public File getImageFile(final String id) {
		return (File) storageCache.getFile(id);
	}
	
	public byte[] getImageData(final String id) {
		return storageCache.get(id);
	}

	private byte[] getData(final String type, final String id, ProgressListener progressListener) {
		if (id == null) {
			throw new IllegalArgumentException("id can not be null!");
		} else {
			byte[] b = (byte[]) rawDataMemoryCache.get(id);
			if (b == null) {
				b = storageCache.get(id);
				if (b != null) {
					rawDataMemoryCache.put(id, b);
					// When stored data is no longer valid it is still returned, but a fresh copy
					// is queued for download.
					if (!storageCache.isValid(id)) {
						imageDownloader.addToDownloadQueue(type, id, progressListener);
					}
				} else {
					imageDownloader.addToDownloadQueue(type, id, progressListener);
				}
			}
			
			return b;
		}
	}

	private Bitmap getBitmapWithMask(Bitmap b) {
		return (isBitmapMaskEnabled() ? MediaUtils.applyBitmapMask(bitmapMask, b) : b);
	}
	
	/**
	 * Adds an image to the cache (memory and disk) for the given Id
	 * @param id
	 * @param data
	 */
	public void addToCache(final String id, byte[] data) {
		// if data is too large, compress it
		if (data.length > TRIGGER_SIZE_FOR_CONVERSION) {
			// Anything over 3 * 1000 = 3000 bytes is recompressed. For example, 3001 bytes is
			// compressed and 3000 is stored as is. The short constructor passes Integer.MAX_VALUE
			// as the dimension limit.
			data = MediaUtils.compressJpegData(data, MAX_DIMENSIONS);
		}
		rawDataMemoryCache.put(id, data);
		storageCache.put(id, data);
		
		// Listeners run on the calling thread. For downloads, that is the executor thread.
		notifyOnImageLoaded(id);
	}
	
	/**
	 * Removes/deletes the image with the given id from the cache (memory and disk)
	 * @param id
	 */
	public void removeFromCache(final String id) {
		if (id != null) {
			if (isBitmapCacheEnabled()) {
				removeCachedBitmap(id, false);
			}
			
			rawDataMemoryCache.remove(id);
			storageCache.remove(id);
		}
	}
	
	/**
	 * Updates the cache to change the ID of a given Bitmap/byte[].
	 * @warning This method is not bitmap-mask aware, the leaked references to the old id cached bitmap _R would be pointing to wrong Bitmaps
	 * @param oldId
	 * @param newId
	 */
	public void updateIdInCache(final String oldId, final String newId) {
		if (oldId != null && newId != null) {
			byte[] data = storageCache.get(oldId);
			if (data != null) {
				// The data is added under the new id before the old id is removed, so it is never
				// absent. Listeners are notified for newId, and large data may be recompressed
				// again.
				addToCache(newId, data);
				removeFromCache(oldId);
			}
		}
	}

	public synchronized void addImageLoadedListener(final ImageLoadedListener listener) {
		listeners.add(listener);
	}
	
	public synchronized void removeImageLoadedListener(final ImageLoadedListener listener) {
		listeners.remove(listener);
	}

	private synchronized void notifyOnImageLoaded(final String id) {
		// Iterates over a copy, so a listener can add or remove listeners during its callback.
		for (ImageLoadedListener listener : new ArrayList<ImageLoadedListener>(listeners)) {
			listener.onImageLoaded(id);
		}
	}
	
	private synchronized void notifyOnImageDownloadFailure(final String id) {
		for (ImageLoadedListener listener : new ArrayList<ImageLoadedListener>(listeners)) {
			listener.onImageDownloadFailure(id);
		}
	}

	public static interface ImageLoadedListener {
		/**
		 * Notifies the listener about an image being loaded (downloaded) for the given id
		 * @param id
		 */
		public void onImageLoaded(String id);
		
		public void onImageDownloadFailure(String id);
	}
	
	public static interface Downloadable {
		byte[] download(String type, String uri, ProgressListener progressListener) throws IOException;
	}
	
	/**
	 * Manages the downloading proccess for new avatars (and media) not present in the cache
	 *
	 */
	private final class ImageDownloader {
		private final Downloadable[] downloadables;
		private volatile boolean running;
		
		private final Hashtable<String, ProgressListener> monitoredDownloads = new Hashtable<String, ProgressListener>();
		private final Hashtable<String, String> typeIdMapping = new Hashtable<String, String>();
		
		private final Stack<String> downloading = new Stack<String>();
		private final TemporalCache<String, Integer> ignoredURIs;
		private final ExecutorService downloadExecutor;

		public ImageDownloader(ExecutorService ds, Downloadable... downloadables) {
			if (downloadables == null) {
				downloadables = new Downloadable[] { DEFAULT_DOWNLOADABLE };
			}
			this.downloadables = downloadables;
			this.downloadExecutor = ds;
			// 1000 * 60 = 60000, passed to TemporalCache as the lifetime of failure counts.
			ignoredURIs = new TemporalCache<String, Integer>(1000/*sec*/ * 60);
		}

		public void addToDownloadQueue(String type, String uri, ProgressListener progressListener) {
			if (!downloadExecutor.isShutdown()) {
				synchronized (downloading) {
					// A uri is skipped while it is queued. It is also skipped once its failure
					// count has reached maxRetryAttempts, until the entry expires.
					Integer count = ignoredURIs.get(uri);
					if (downloading.contains(uri)
							|| (count != null && count >= maxRetryAttempts)) {
						return;
					}
					
					downloading.add(uri);
					if (type != null) {
						typeIdMapping.put(uri, type);
					}
					if (progressListener != null) {
						// onStarted fires when the uri is queued, not when its download begins.
						progressListener.onStart(uri);
						monitoredDownloads.put(uri, progressListener);
					}
					
					checkDownloadThread();
				}
			}
		}
		
		private void checkDownloadThread() {
			if (!running) {
				running = true;
				downloadExecutor.execute(new Runnable() {
					@Override
					public void run() {
						// running is set when the task is scheduled, and cleared in finally even if
						// the loop throws.
						boolean completed = false;
						try {
							while (!downloading.empty()) {
								boolean hasConnectivity = AndroidUtils.isNetworkConnected(XmsControl.getInstance().getAppContext());
								// The stack is popped, so the most recently requested uri is
								// downloaded first.
								String uri = downloading.pop();
								try {
									byte[] data = null;
									// Without connectivity nothing is fetched. data stays null,
									// and the uri is counted as a failed attempt.
									if (hasConnectivity)
										data = downloadImageData(typeIdMapping.get(uri), uri, monitoredDownloads.get(uri));
									
									if (data != null) {
										addToCache(uri, data);
										ignoredURIs.remove(uri);
										monitoredDownloads.remove(uri);
										typeIdMapping.remove(uri);
									} else {
										// The listener and type entries of a failed uri stay until
										// the loop ends.
										addToIgnoreList(uri);
										notifyOnImageDownloadFailure(uri);
									}
								} catch (Exception e) {
									// Only failures with connectivity count toward the retry
									// limit. Without connectivity the loop waits 30 s and moves
									// on.
									if (hasConnectivity) {
										addToIgnoreList(uri);
									} else {
										//sleep for some time before start retrieving next picture
										try {
											Thread.sleep(1000 * 30);
										} catch (InterruptedException e1) {
											Thread.currentThread().interrupt();
										}
										Log.i("ImageControl", "No Connectivity....on downloading image with: " + uri);
									}
									notifyOnImageDownloadFailure(uri);
								}
								
								// Always sleep 500 msec.
								try {
									// A 500 ms pause follows every uri, success or failure.
									Thread.sleep(500);
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
									break;
								}
							}
							completed = true;
						} finally {
							synchronized (downloading) {
								running = false;
								if (completed && !downloading.empty() && !downloadExecutor.isShutdown()) {
									checkDownloadThread();
								} else {
									// Clears entries left by failed uris once the stack is empty.
									monitoredDownloads.clear();
									typeIdMapping.clear();
								}
							}
						}
					}
				});
			}
		}
		
		/**
		 * Adds the given uri to the ignore list, so it won't be downloaded in a short period of time.
		 * @param uri
		 */
		private void addToIgnoreList(String uri) {
			Integer attemptsCount = ignoredURIs.get(uri);
			if (attemptsCount == null) {
				// The first failure counts as attempt 1. The count is compared against
				// maxRetryAttempts in addToDownloadQueue.
				attemptsCount = new Integer(1);
			} else {
				attemptsCount = new Integer(attemptsCount.intValue() + 1);
			}
			
			ignoredURIs.put(uri, attemptsCount);
			Log.i("ImageControl", "[attempt:" + attemptsCount 
						+ "] Error downloading image from id: " + uri);
		}

		/**
		 * Downloads the image from the given resource URI, if any of the given downloadables can retrieve it.
		 * 
		 * @param resourceURI
		 *            Resource URI to download
		 * @return The downloaded byte array
		 * @throws IOException
		 */
		protected byte[] downloadImageData(String type, String resourceURI, ProgressListener progressListener) throws IOException {
			for (int i = 0; i < downloadables.length; i++) {
				byte[] data = downloadables[i].download(type, resourceURI, progressListener);
				// An empty array is treated like null, and the next Downloadable is tried. If all
				// of them fail, an IOException is thrown, which the loop treats as a failure.
				if (data != null && data.length > 0) {
					return data;
				}
			}
			
			// if no data was returned from the downloadables, throw a new exception
			throw new IOException("Failed to download image from the given URI: " + resourceURI);
		}
	}
}

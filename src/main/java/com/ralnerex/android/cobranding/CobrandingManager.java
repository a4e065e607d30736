/*
 * Downloads a zip bundle of branding images from a REST endpoint and unpacks its PNG and JSON
 * entries into an app-private folder. It keeps the decoded bitmaps in memory for the getters,
 * which fall back to built-in drawables, or to null for the splash logo. activate downloads the
 * bundle, unzips it into a temporary folder, renames that folder into place and reloads the cache,
 * then posts an enabled ActivationFlag on the bus if anything loaded. deactivate clears the cache
 * and the files and posts a disabled flag. The constructor reloads files kept from an earlier
 * activation only when SmsForwarding.isEnabled() is true.
 */
package com.ralnerex.android.cobranding;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.forwarding.SmsForwarding;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.events2.BusProvider;
import com.ralnerex.sdk.network.ApiEndpoint;
import com.ralnerex.sdk.network.ApiEndpointBuilder;
import com.ralnerex.sdk.network.RestServiceCaller;
import com.ralnerex.util.Log2;
import com.ralnerex.util.StreamUtils;
import com.ralnerex.util.StringUtils;
import com.ralnerex.util.TaskExecutor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CobrandingManager {

	private final static ApiEndpoint bundleRequest;
	private static final String TAG = CobrandingManager.class.getName();

	static {
		// Built once at class load and shared by every instance; each activate builds its URL from
		// it with an empty parameter map.
		bundleRequest = new ApiEndpointBuilder("cobranding/sms/download.json", "ralnerex.restfulservices.url", "GET").setKeepAlive(true)
				.setCacheOptions(false, false).build();
	}

    /**
     * True only while activate is running; a call that finds it set returns at once, so an
     * overlapping activation is skipped rather than queued.
     */
    private boolean activated;
	/**
	 * Locked by itself, so the getters read it safely while preloadBitmaps reloads it on a worker
	 * thread.
	 */
	private final Map<String, Bitmap> bitmapCache;
    private final Context context;

	public CobrandingManager(Context context) {
        bitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
		this.context = context;

        if (SmsForwarding.isEnabled()) {
            preloadBitmaps();
        }
	}

	public final void activate() {
		Log2.debug(TAG, "activateCobranding() called!");
        if (this.activated) {
            return;
        }

        this.activated = true;

	    boolean success = false;
	    InputStream bundleData = null;

	    try {
            String url = RestServiceCaller.buildUrl(bundleRequest, new HashMap<String, Object>());

	        // A null result counts as no bundle: success stays false and no flag is posted.
	        byte[] bundleBytes = RestServiceCaller.getInstance().downloadData(url, null, null, 0);
            Log2.debug(TAG, "downloaded bundle size: " + ((bundleBytes != null) ? bundleBytes.length : 0));
	        bundleData = (bundleBytes != null) ? new ByteArrayInputStream(bundleBytes) : null;

            Log2.debug(TAG, "bundleData -> " + bundleData);
	        if (bundleData != null) {
	            // The cache is reloaded only after the new files are in place, so it matches the
	            // folder that the unzip just replaced.
	            if (unzipBundle(bundleData)) {
	                success = preloadBitmaps();
	            }
	        }
	    } catch (ProtocolException2 e) {
	        Log2.error(TAG, "Error downloading cobranding bundle", e);
	    } catch (IOException e) {
	        Log2.error(TAG, "Error reading cobranding bundle", e);
	    } finally {
	        StreamUtils.closeStream(bundleData);
	    }

        Log2.debug(TAG, "activateCobranding() ended with " +  (success ? "SUCCESS" : "WITH ERRORS, Resources not loaded!"));
	    // On failure nothing is posted, so listeners keep whatever state they had before.
	    if (success) {
	        BusProvider.post(ActivationFlag.createEnabled());
	    }

		// Clearing the guard lets a later call download again.
		this.activated = false;
	}

    public final void activateAsync() {
        TaskExecutor.getInstance().submit(new ActivateTask(this));
    }

    public final void deactivate() {
        Log2.debug(TAG, "deActivateCobranding() called");

        // Same lock that preloadBitmaps holds for a whole reload, so clearing cannot interleave
        // with a half-finished reload.
        synchronized (this.bitmapCache) {
            this.bitmapCache.clear();
        }

        // clearDirectory deletes only plain files, and folder.delete removes a directory only when
        // it is empty; unzipBundle writes a flat folder, so both steps together remove it.
        File folder = new File(getCobrandingPath("cobranding"));
        clearDirectory(folder);
        folder.delete();

        BusProvider.post(ActivationFlag.createDisabled());
    }

    public final Drawable getCobrandingIcon() {
        Resources resources = this.context.getResources();
        // Cache keys are the lower-cased names written by unzipBundle, so if version_identifier is
        // "blue", the key "app.icon.blue.png" matches; an identifier with capitals would miss and
        // fall back to the logo.
        String appIconName = StringUtils.replaceAll("app.icon.%s.png", "%s", resources.getString(R.string.version_identifier));

        // get locks the synchronized map itself, the same lock preloadBitmaps holds, so a getter
        // waits out a running reload instead of seeing a partly filled cache.
        Bitmap bitmap = this.bitmapCache.get(appIconName);
        return (bitmap != null) ? new BitmapDrawable(resources, bitmap) :
                this.context.getResources().getDrawable(R.drawable.logo);
    }

    public final Drawable getAvatarOverlay() {
        Bitmap bitmap = this.bitmapCache.get("contact_mask.png");
        return (bitmap != null) ? new BitmapDrawable(this.context.getResources(), bitmap) :
                this.context.getResources().getDrawable(R.drawable.contactphotodefaultmask);
    }

    public final Drawable getLogo() {
        Bitmap bitmap = this.bitmapCache.get("logo.png");
        return (bitmap != null) ? new BitmapDrawable(this.context.getResources(), bitmap) :
                this.context.getResources().getDrawable(R.drawable.forward_logo);
    }

    /**
     * The bundle's splash logo, or null when no bundle supplied one.
     */
    public final Drawable getVirtualNumberBranding() {
        Bitmap bitmap = this.bitmapCache.get("splash_logo.png");
        return (bitmap != null) ? new BitmapDrawable(this.context.getResources(), bitmap) : null;
    }

    /**
     * Doubles as the success result of preloadBitmaps: true once at least one of the five expected
     * files decoded.
     */
    public final boolean hasBitmaps() {
        return (this.bitmapCache.size() != 0);
    }

	// Private Methods
    private Bitmap loadBitmap(String fileName) {
        Bitmap data = null;
        InputStream inputStream = null;

        try {
	        File targetFile = new File(getCobrandingPath("cobranding"), fileName);

            inputStream = new FileInputStream(targetFile);
            data = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));
        } catch (Exception e) {
            Log2.error(TAG, "error on the getFileData() for: " + fileName, e);
        } finally {
            StreamUtils.closeStream(inputStream);
        }

        return data;
    }

    /**
     * Null bitmaps are not stored, so an image missing from the bundle has no key and its getter
     * uses the fallback.
     */
    private void cacheBitmap(String fileName) {
        Bitmap bitmap = this.loadBitmap(fileName);
        if (bitmap != null) {
            this.bitmapCache.put(fileName, bitmap);
        }
    }

    /**
     * Clears first, so an image dropped from a newer bundle does not linger from an older one; the
     * five names are fixed, and two of them are built from resource strings in the same way
     * getCobrandingIcon builds its key.
     */
    private boolean preloadBitmaps() {
        Log2.debug(TAG, "preloadingCobrandedData() called");

        synchronized (this.bitmapCache) {
            this.bitmapCache.clear();

            cacheBitmap("logo.png");
            cacheBitmap("contact_mask.png");
            cacheBitmap("splash_logo.png");

            Resources resources = this.context.getResources();
            String appIconName = StringUtils.replaceAll("app.icon.%s.png", "%s", resources.getString(R.string.version_identifier));
            cacheBitmap(appIconName);
            String appIconStatusBarName = StringUtils.replaceAll("app.icon.%s-notify.png",
                    "%s", resources.getString(R.string.sms_forwarding_notification_icon_version));
            cacheBitmap(appIconStatusBarName);
        }

        Log2.debug(TAG, "preloadingCobrandedData() ended");
        return this.hasBitmaps();
    }

	/**
	 * Extracts into the cobranding__ folder first and touches the live cobranding folder only
	 * after every wanted entry was written, so a corrupt or empty bundle leaves the current images
	 * on disk.
	 */
	private boolean unzipBundle(InputStream inputStream) {
	    Log2.debug(TAG, "unzipBundleFromStream called() with: " + inputStream);

	    boolean success = false;
	    ZipInputStream zis = null;

	    try {
	        File tmpFolder = new File(getCobrandingPath("cobranding__"));
	        // Removes files left by an earlier failed run; mkdir simply returns false when the
	        // folder already exists.
	        clearDirectory(tmpFolder);
	        tmpFolder.mkdir();

	        Log2.debug(TAG, "starting to unzip...");

	        zis = new ZipInputStream(inputStream);
	        ZipEntry ze;
	        int extractedCount = 0;

	        while ((ze = zis.getNextEntry()) != null) {
	            String folderName = ze.getName();

                Log2.debug(TAG, "Processing path: " + folderName);
	            if (!ze.isDirectory()) {
	                // Only the last path part is used, so nested entries are flattened:
	                // "img/Logo.PNG" is written as "logo.png" directly in the temporary folder.
	                File file = new File(folderName);
	                String fileName = file.getName();
                    String parent = (file.getParentFile() != null) ? file.getParentFile().getName() : null;

                    Log2.debug(TAG, "fileName: " + fileName);
                    Log2.debug(TAG, "parent: " + parent);

	                // Skips entries whose immediate parent folder is named __MACOSX.
	                boolean ignore = "__MACOSX".equals(parent);
	                if (ignore) {
                        Log2.debug(TAG, "ignoring...");
	                    continue;
	                }

	                // Other extensions are skipped and not counted; names are lower-cased with
	                // Locale.US so they match the fixed lower-case cache keys.
	                if (fileName.toLowerCase().endsWith(".png") || fileName.toLowerCase().endsWith(".json")) {
	                    File targetFile = new File(tmpFolder, fileName.toLowerCase(Locale.US));
	                    // A single failed write aborts the whole bundle through the IOException
	                    // handler, leaving success false.
	                    if (!extractFile(targetFile, zis)) {
	                        throw new IOException("Failed to extract " + fileName);
	                    }
	                    extractedCount++;
	                }
	            }
	        }

	        // A zip with no PNG or JSON entry is rejected before the live folder is cleared.
	        if (extractedCount == 0) {
	            throw new IOException("Bundle contains no files");
	        }

	        // The parent is the app-private directory from getCobrandingPath, so both references
	        // point into it.
	        File parentFolder = tmpFolder.getParentFile();
	        File tempFolderRef = new File(parentFolder, "cobranding__");
            File folderRef = new File(parentFolder, "cobranding");

	        // clean old files
            clearDirectory(folderRef);

	        // rename the temp directory
	        success = tempFolderRef.renameTo(folderRef);
	        Log2.debug(TAG, "unzip finished! successfuly : " + success);
	    } catch (IOException e) {
            Log2.error(TAG, "Error extracting zipfile", e);
        } finally {
	        StreamUtils.closeStream(zis);
	    }

	    return success;
	}

	/**
	 * Does nothing if the folder is absent; subdirectories are left in place.
	 */
	private static void clearDirectory(File dir) {
        if (dir.exists()) {
            // clean old files
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
	}

	/**
	 * Copies only the current zip entry, because ZipInputStream reads stop at the entry's end; the
	 * zip stream is not closed here, so the caller can move on to the next entry.
	 */
	private static boolean extractFile(File targetFile, InputStream inputStream) {
        boolean success = true;

        FileOutputStream targetOutputStream = null;

        try {
            if (targetFile.exists()) {
                targetFile.delete();
            }

            targetOutputStream = new FileOutputStream(targetFile);
            StreamUtils.copy(inputStream, targetOutputStream);
        } catch (IOException e) {
            success = false;
            Log2.error(TAG, "Error extracting sticker", e);
        } finally {
            StreamUtils.closeOutput(targetOutputStream);
        }

        return success;
    }

	/**
	 * Each postfix names a child of the app-private directory requested as "cobranding", for
	 * example ".../cobranding__" for the temporary folder.
	 */
	private String getCobrandingPath(String postfix) {
		return new File(this.context.getDir("cobranding", Context.MODE_PRIVATE), postfix).getAbsolutePath();
	}

}

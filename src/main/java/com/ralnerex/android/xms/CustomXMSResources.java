/*
 * Replaces app drawables with images taken from an asset zip named customization-<id>.zip. The
 * constructor runs loadResources once. loadResources gets a stream from openCustomizationStream,
 * which uses openCustomizationFd to find the asset and copies it to a private file. It then reads
 * the zip entries of the drawable folder for the screen density and caches each decoded image
 * under the app's resource id of the same name. getDrawable returns the cached image, or the app's
 * own drawable for ids that have none. A missing asset leaves the cache empty, so every lookup
 * falls back.
 */
package com.ralnerex.android.xms;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.ralnerex.util.Log2;
import com.ralnerex.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Drawables of a customization, read from a zip file in the assets instead of the Android resource system.
 */
public final class CustomXMSResources {

    private final Context context;
    private final Resources resources;
    /**
     * Keyed by the app's own drawable resource id whose name matches the zip entry's file name;
     * filled only during construction and only read afterwards.
     */
    private final Map<Integer, Drawable> drawableCache;

    /**
     * Loads all drawables of the customization into memory.
     *
     * @param context    The current context.
     * @param customizationId ID of the customization to be looked for.
     */
    public CustomXMSResources(Context context, String customizationId) {
        this.context = context;
        resources = context.getResources();

        drawableCache = new HashMap<Integer, Drawable>();
        // Runs last because loading needs both resources and the cache to be set.
        loadResources(customizationId);
    }

    /**
     * Returns null when the asset cannot be opened as a descriptor; openFd throws IOException for
     * an absent asset and also for one stored compressed in the APK.
     */
    private AssetFileDescriptor openCustomizationFd(final String customizationId) {
        AssetFileDescriptor assetFileDescriptor = null;
        try {
            assetFileDescriptor = context.getAssets().openFd(String.format("customization-%s.zip", customizationId));
        } catch (IOException ignore) {
        }
        return assetFileDescriptor;
    }

    /**
     * The constant's name serves twice: as the folder name inside the zip and as the type passed
     * to getIdentifier.
     */
    private enum ResourceType {
        drawable
    }

    private void loadResources(String customizationId) {
        InputStream assetStream = null;
        try {
            assetStream = openCustomizationStream(customizationId);
            if (assetStream != null) {
                final ResourceType resourceType = ResourceType.drawable;

                // only drawable resources of the screen density
                final int densityDpi = resources.getDisplayMetrics().densityDpi;
                String densityPostfix = "";
                // For example, densityDpi 240 (DENSITY_HIGH) gives "res/drawable-hdpi". Any
                // density not listed keeps the empty suffix, giving "res/drawable". Because the
                // test below uses contains, that prefix matches every res/drawable* folder, so a
                // later entry with the same name replaces an earlier one in the map.
                switch (densityDpi) {
                    case DisplayMetrics.DENSITY_LOW:
                        densityPostfix = "-ldpi";
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        densityPostfix = "-mdpi";
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        densityPostfix = "-hdpi";
                        break;
                    default:
                        break;
                }

                final String dstResFolder = "res/" + resourceType + densityPostfix;

                final ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(assetStream));
                try {
                    ZipEntry zipEntry;
                    while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                        final String name = zipEntry.getName();
                        if (!zipEntry.isDirectory() && name.contains(dstResFolder)) {

                            // extract resource name without extension
                            int start = name.lastIndexOf('/') + 1;
                            int end = name.lastIndexOf('.');
                            if (end < 0 || end <= start) {
                                end = name.length();
                            }
                            final String resourceName = name.substring(start, end);

                            // Decodes straight from the zip stream, which at this point yields
                            // only the bytes of the current entry; getNextEntry moves it on.
                            final Drawable resource = Drawable.createFromStream(zipInputStream, resourceName);
                            final int customResourceId = resources.getIdentifier(resourceName, resourceType.name(), context.getApplicationInfo().packageName);
                            // getIdentifier returns 0 when the app has no drawable of that name,
                            // so such entries are dropped, as are entries that fail to decode.
                            if (resource != null && customResourceId > 0) {
                                drawableCache.put(customResourceId, resource);
                            }
                        }
                    }
                } finally {
                    zipInputStream.close();
                }
            }
        } catch (IOException ex) {
            // Drawables cached before the failing entry stay in the cache; later entries are
            // skipped.
            Log2.debug(CustomXMSResources.class.getSimpleName(), "Error loading resources", ex);
        } finally {
            if (assetStream != null) {
                try {
                    assetStream.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Get a customized drawable resource
     *
     * @param resId  drawable resource id
     * @return a Drawable
     */
    public final Drawable getDrawable(int resId) {
        // A resId with no cached override goes to the app's Resources, which throws
        // NotFoundException for an unknown id.
        Drawable d = drawableCache.get(resId);
        if (d == null) {
            d = resources.getDrawable(resId);
        }
        return d;
    }

    /**
     * Copies the asset into a file named after customizationId in the private "customization"
     * directory, but only when that file does not yet exist, so an existing copy is reused as is.
     * Returns an open stream on that file, or null when the asset is missing.
     */
    private InputStream openCustomizationStream(String customizationId) throws IOException {
        InputStream is = null;
        final AssetFileDescriptor afd = openCustomizationFd(customizationId);
        if (afd != null) {
            final File parentDir = context.getDir("customization", Context.MODE_PRIVATE);
            final File f = new File(parentDir, customizationId);
            if (!f.exists()) {
                parentDir.mkdir();
                FileInputStream is_ = null;
                FileOutputStream out = null;
                try {
                    f.createNewFile();
                    is_ = afd.createInputStream();
                    out = new FileOutputStream(f);
                    final FileChannel src = is_.getChannel();
                    final FileChannel dst = out.getChannel();
                    // Copies through the channels with FileChannel.transferFrom, writing from
                    // position 0 of the new file.
                    dst.transferFrom(src, 0, src.size());
                } finally {
                    StreamUtils.closeStream(is_);
                    StreamUtils.closeOutput(out);
                    try {
                        afd.close();
                    } catch (IOException ignore) {
                    }
                }
            } else {
                try {
                    afd.close();
                } catch (IOException ignore) {
                }
                Log2.debug("CustomXMSResources", "No customization found for Client ID: " + customizationId);
            }
            is = new FileInputStream(f);
        }
        return is;
    }
}

/*
 * Manages the stickers in the app's private "stickers" directory and its "thumb" subdirectory.
 * startPreload starts a PreloadTask at most once per stored bundle version. That task calls
 * unzipBundles for each asset zip. Each archive is unpacked entry by entry into scaled PNG
 * thumbnails and sticker images, and its JSON descriptor becomes a StickersBundle held in the
 * sticker store. Other methods build file URIs for the extracted images and the remote bundle URL.
 */
package com.ralnerex.android.xms;

import a.b.a.a_2;
import a.b.a.c;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;

import com.ralnerex.android.commons.ImageUtils;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ConfigInfo;
import com.ralnerex.sdk.ServiceLocator;
import com.ralnerex.sdk.model.Sticker;
import com.ralnerex.sdk.model.StickersBundle;
import com.ralnerex.sdk.model.store.StickerStore;
import com.ralnerex.util.ByteUtils;
import com.ralnerex.util.Log2;
import com.ralnerex.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StickerManager {

    static final String logTag = StickerManager.class.getSimpleName();
    final Client client;
    private final int thumbSize;
    private final int stickerSize;
    private final StickerStore stickerStore;
    /**
     * Absolute paths set once in the constructor; PreloadTask clears them, and the URI builders
     * use them too.
     */
    String thumbDir;
    String stickersDir;

    private static final String STICKERS_API_URL =
            ConfigInfo.hasError("ralnerex.restfulservices.store.url") + "/api/2/stickers/";
    private static final String CLIENT_ID_PARAM = "&client_id=" + ConfigInfo.hasError("ralnerex.client.id");
    /**
     * Set before the preload thread starts and cleared by that thread at its end; it is volatile
     * so the change on the other thread is seen here.
     */
    volatile boolean bundleLoading = false;

    public StickerManager(Context context, Client client) {
        this.stickerStore = ServiceLocator.getService().getConversationStore();
        this.client = client;
        stickerStore.initialize(client);
        thumbSize = context.getResources().getDimensionPixelSize(R.dimen.sticker_thumb_default_width);
        stickerSize = context.getResources().getDimensionPixelSize(R.dimen.sticker_msg_size);
        // getDir creates the directory if needed. The thumb directory lives inside it, so both
        // paths are ready before the first preload.
        File dir = context.getDir("stickers", Context.MODE_PRIVATE);
        dir.mkdirs();
        stickersDir = dir.getAbsolutePath();
        File thumbs = new File(dir, "thumb");
        thumbs.mkdir();
        thumbDir = thumbs.getAbsolutePath();
    }

    public final StickerStore getStickerStore() {
        return stickerStore;
    }

    public final void startPreload(Context context) {
        client.getSession();
        String version = ClientSession.getValue("STICKERS_BUNDLE_VERSION");
        // Skips the preload when the stored version is already "1" or a preload is running.
        if (!"1".equals(version) && !bundleLoading) {
            bundleLoading = true;
            new PreloadTask(this, context).start();
        }
    }

    /**
     * Only names ending in ".zip" are processed; other asset names are ignored. A failure opening
     * one bundle is logged and the loop moves on to the next one.
     */
    void unzipBundles(Context context, String[] bundles) {
        for (String s : bundles) {
            if (s.endsWith(".zip")) {
                Log2.debug(logTag, "unzipBundle called with: " + s);
                try {
                    AssetFileDescriptor afd = context.getAssets().openFd("stickers/" + s);
                    InputStream payload = afd.createInputStream();
                    // The bundle id is the file name without its last four characters, in lower
                    // case: "Animals.zip" becomes "animals".
                    String bundleId = s.substring(0, s.length() - 4).toLowerCase(Locale.US);
                    unzipBundle(payload, bundleId);
                } catch (IOException e) {
                    Log2.error(logTag, "Error processing bundle: stickers/" + s, e);
                }
            }
        }
    }

    /**
     * Each non-directory entry is sorted by its own file name and its immediate parent directory.
     * JSON parse errors are caught for each entry, so the rest of the archive is still read. An
     * IOException ends this bundle, and the stream is closed in either case.
     */
    private void unzipBundle(InputStream payload, String bundleId) {
        Log2.debug(logTag, "unzipBundle id: " + bundleId);
        File dir = new File(stickersDir);
        File thumbs = new File(thumbDir);
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(payload));
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String entryName = entry.getName();
                if (!entry.isDirectory()) {
                    // Only the last path segment is used, so entries such as "pack/thumb/Cat.PNG"
                    // and "thumb/Cat.PNG" both give the file name "Cat.PNG" with parent "thumb".
                    File f = new File(entryName);
                    String fileName = f.getName();
                    String parent = f.getParentFile() != null ? f.getParentFile().getName() : null;
                    // handle thumbnails
                    if ("thumb".equalsIgnoreCase(parent) && fileName.toLowerCase(Locale.US).endsWith(".png")) {
                        // The thumbnail name gets the bundle id as a prefix: "Cat.PNG" in bundle
                        // "animals" becomes thumb/animals_cat.png, the same name
                        // getThumbFileUri("cat", "animals") builds.
                        File outFile = new File(thumbs, makeThumbName(bundleId, fileName));
                        if (extractSticker(zis, outFile)) {
                            ImageUtils.saveScaledBitmap(outFile, thumbSize, Bitmap.CompressFormat.PNG);
                        }
                    // handle PNGs
                    } else if (fileName.toLowerCase(Locale.US).endsWith(".png")) {
                        // Sticker images keep only their lower-cased file name, with no bundle
                        // prefix, which matches getStickerFileUri.
                        File outFile = new File(dir, fileName.toLowerCase(Locale.US));
                        if (extractSticker(zis, outFile)) {
                            ImageUtils.saveScaledBitmap(outFile, stickerSize, Bitmap.CompressFormat.PNG);
                        }
                    // handle JSON descriptor
                    } else if (fileName.toLowerCase(Locale.US).endsWith(".json")) {
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        StreamUtils.copy(zis, buf);
                        byte[] json = buf.toByteArray();
                        String content = ByteUtils.decodeString(json);
                        try {
                            final c descriptorJson = new c(content);
                            a_2 array = descriptorJson.d("sequence");
                            int version = descriptorJson.c("version");
                            final StickersBundle bundle = new StickersBundle(bundleId, version, -1);
                            // The loop turns each string into a Sticker of this bundle, and the
                            // whole bundle then replaces any earlier one with the same id in the
                            // store.
                            for (int n = 0; n < array.a(); ++n) {
                                String sticker = array.b(n);
                                // Everything from the last dot on is removed, so "wave.png"
                                // becomes "wave", and a name with no dot stays as it is.
                                int p = sticker.lastIndexOf('.');
                                if (p >= 0) {
                                    sticker = sticker.substring(0, p);
                                }
                                bundle.addSticker(new Sticker(bundleId, sticker));
                            }
                            stickerStore.replaceBundle(bundle);
                        } catch (Exception e) {
                            Log2.error(logTag, "error parsing JSON: " + fileName, e);
                        }
                    } else {
                        Log2.logError(logTag, "Unexpected file: " + entryName);
                    }
                }
            }
        } catch (IOException e) {
            Log2.error(logTag, "Error processing bundle: " + bundleId, e);
        } finally {
            // Closing the zip stream also closes the wrapped asset stream.
            StreamUtils.closeStream(zis);
        }
    }

    /**
     * Copies the current zip entry into the target, replacing any existing file; a copy from
     * ZipInputStream stops at the end of that entry. It returns true only after a full copy and
     * closes only the output stream, so the zip stream stays open for the next entry.
     */
    private static boolean extractSticker(InputStream zis, File target) {
        FileOutputStream fos = null;
        try {
            if (target.exists()) {
                target.delete();
            }
            fos = new FileOutputStream(target);
            StreamUtils.copy(zis, fos);
            return true;
        } catch (IOException e) {
            Log2.error(logTag, "Error extracting sticker", e);
        } finally {
            StreamUtils.closeOutput(fos);
        }
        return false;
    }

    /**
     * Both parts are lower-cased with the US locale, so the result does not depend on the device
     * language: ("Animals", "Cat.PNG") gives "animals_cat.png".
     */
    private static String makeThumbName(String bundle, String sticker) {
        return bundle.toLowerCase(Locale.US) + '_' + sticker.toLowerCase(Locale.US);
    }

    /**
     * The id is used exactly as given, without lower-casing, and ".png" is added.
     */
    public final String getStickerFileUri(String stickerId) {
        return "file://" + stickersDir + File.separator + stickerId + ".png";
    }

    /**
     * Adds ".png" after the prefixed name, so the sticker id is expected without its extension.
     */
    public final String getThumbFileUri(String stickerId, String bundleId) {
        return "file://" + thumbDir + File.separator + makeThumbName(bundleId, stickerId) + ".png";
    }

    /**
     * The access token is read and URL-encoded on each call, giving for example
     * <base>/api/2/stickers/animals/?access_token=<encoded>&client_id=<id>.
     */
    public static String getBundleUrl(String bundleId) {
        return STICKERS_API_URL + bundleId + "/?access_token=" + ByteUtils.urlEncode(ClientSession.getString("access_token")) + CLIENT_ID_PARAM;
    }
}

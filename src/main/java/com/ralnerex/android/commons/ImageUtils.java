/*
 * Bitmap and media helpers for Android. Images are read from content or file URIs with
 * power-of-two downsampling and optional EXIF rotation, then resized, cropped, masked or
 * compressed into JPEG or PNG byte arrays. Video URIs yield thumbnails, durations or an external
 * viewer. decodeSampled is the shared decoding step, compressBitmap the shared encoding step, and
 * recycleIfDifferent frees an intermediate bitmap as soon as a derived one replaces it. The only
 * shared mutable state is the static maxDimension, which caps every JPEG made through toJpegBytes
 * and stays at 960 pixels until initMaxDimension overwrites it from resources.
 */
package com.ralnerex.android.commons;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.commons.media.FileScanner;
import com.ralnerex.android.commons.media.ScanCallback;
import com.ralnerex.util.Log2;
import com.ralnerex.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/*
 * Helper class for handling images, scaling, resizing etc
 */
public final class ImageUtils {

    static final String LOG_TAG = ImageUtils.class.getSimpleName();
    /**
     * Public and static, so a change made here, by initMaxDimension or any other caller, affects
     * every later toJpegBytes call in the process.
     */
    public static int maxDimension = 960;
    /**
     * Dividing a base-10 logarithm by this value gives a base-2 logarithm, which saveScaledBitmap
     * uses to pick a power-of-two sample size.
     */
    private static final float LOG10_2 = (float) Math.log10(2);

    private ImageUtils() {
        // utility class
    }

    /**
     * Until this runs, the default of 960 stays in force. The dimension resource is converted to
     * whole pixels for the current display density.
     */
    public static void initMaxDimension(Context context) {
        maxDimension = context.getResources().getDimensionPixelSize(R.dimen.image_max_dimension);
    }

    public static void scanFile(Context context, String key, String mediaType, ScanCallback callback) {
        new FileScanner(context, key, mediaType, callback).scan();
    }

    /**
     * Cuts a width by height window from the middle: for a 400x300 bitmap and 200x200 the origin
     * is (100, 50). The requested size must not exceed the bitmap's, or the offsets go negative
     * and createBitmap throws.
     */
    public static Bitmap centerCrop(Bitmap bitmap, int width, int height) {
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
    }

    /**
     * Before API 12 getByteCount is unavailable, so the size is derived as bytes per row times
     * rows. A 100x50 ARGB_8888 bitmap gives 400 * 50 = 20000 either way.
     */
    public static int getBitmapSize(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        }
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * Throws IOException when decoding yields null or when the MediaStore path lookup fails, so
     * callers never get a null bitmap back.
     */
    public static Bitmap decodeImageOriented(final ContentResolver contentResolver, final Uri imageUri, final boolean applyOrientation) throws IOException {
        Bitmap b = decodeSampled(contentResolver, imageUri);

        if (b == null) {
            throw new IOException("The image with uri " + imageUri + " could not be decoded properly.");
        }

        if (applyOrientation) {
            // EXIF needs a filesystem path. File URIs use their own path, and any other URI is
            // resolved through the MediaStore DATA column.
            String real_path = imageUri.toString();
            if (!real_path.startsWith("file://")) {
                try {
                    real_path = queryDataPath(contentResolver, imageUri, MediaType.IMAGE);
                } catch (Exception e) {
                    throw new IOException("The given uri " + imageUri + " could not be properly converted into a " + "image. Reason: "
                            + e.getMessage());
                }
            }

            ExifInterface exif = null;
            exif = new ExifInterface(real_path.startsWith("file://") ? imageUri.getPath() : real_path);

            int orientation = 0;
            // Only the three pure rotations are handled. Flipped or transposed orientations and a
            // missing tag leave the angle at 0, so the bitmap is returned as decoded.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
            }

            if (orientation != 0) {
                Matrix m = new Matrix();
                m.postRotate(orientation);
                Bitmap orig = b;
                // The rotated copy replaces the decoded bitmap, and the unrotated one is recycled
                // because nothing else holds it.
                b = Bitmap.createBitmap(orig, 0, 0, orig.getWidth(), orig.getHeight(), m, true);
                recycleIfDifferent(b, orig);
            }
        }
        return b;
    }

    /**
     * Scales so the bitmap covers the whole target, then centres it and crops the overflow.
     * Example: a 100x50 bitmap into 200x200 gives scale max(2, 4) = 4, a scaled size of 400x200,
     * dx = (200 - 400) / 2 = -100 and dy = 0, so the output is 200x200 showing the middle of the
     * image. A null drawable, or one already at the target size, is returned as is.
     */
    public static BitmapDrawable resizeDrawable(Context context, BitmapDrawable background, int width, int height) {
        BitmapDrawable result = background;
        if (background != null && (background.getIntrinsicWidth() != width || background.getIntrinsicHeight() != height)) {
            Bitmap origBitmap = background.getBitmap();
            float scale = Math.max(width / (float) origBitmap.getWidth(), height / (float) origBitmap.getHeight());

            float dx = (width - origBitmap.getWidth() * scale) / 2;
            float dy = (height - origBitmap.getHeight() * scale) / 2;
            Bitmap resizedBitmap = scaleBitmap(origBitmap, scale, dx, dy);
            result = new BitmapDrawable(context.getResources(), resizedBitmap);
        }
        return result;
    }

    /**
     * This method returns the _data {@link String} associated to a local sd card object (image or video).
     *
     * @param mediaStoreItemScope IMAGE or VIDEO
     */
    final static String queryDataPath(final ContentResolver contentResolver, final Uri contentUri, final MediaType mediaStoreItemScope) {
        // Returns the DATA column of the first row, which may itself be null. A null cursor or an
        // empty result raises IllegalArgumentException, and the cursor is closed in finally on
        // both paths.
        switch (mediaStoreItemScope) {
            case IMAGE:
            case VIDEO: {
                String[] projection = { MediaStore.MediaColumns.DATA };
                Cursor c = null;
                try {
                    c = contentResolver.query(contentUri, projection, null, null, null);
                    if (c != null && c.moveToFirst()) {
                        int index = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                        String s = c.getString(index);
                        return s;
                    }
                    throw new IllegalArgumentException("The given URI seems to be invalid or contains no data: " + contentUri);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            // Any MediaType other than IMAGE and VIDEO is rejected rather than queried.
            default: {
                throw new IllegalArgumentException("The given type is not supported! Type: " + mediaStoreItemScope);
            }
        }
    }

    /**
     * Every failure is logged and swallowed, so the method ends with the placeholder instead of an
     * exception. The placeholder must therefore be non-null whenever decoding can fail. MediaType
     * values other than IMAGE and VIDEO also fall through to the placeholder.
     */
    final static public void setImageFromUri(ContentResolver contentResolver, ImageView imageView, Uri uri, MediaType mediaStoreItemScope, boolean applyOrientation, BitmapDrawable placeholder) {

        Bitmap b = null;

        switch (mediaStoreItemScope) {
            case IMAGE: {
                try {
                    // If a later step throws, b still holds this unrotated bitmap, and that is the
                    // one shown.
                    b = decodeSampled(contentResolver, uri);

                    if (applyOrientation) {
                        String real_path = uri.toString();
                        if (!real_path.startsWith("file://")) {
                            real_path = queryDataPath(contentResolver, uri, MediaType.IMAGE);
                        }

                        int orientation = 0;
                        // ExifInterface exists from API 5 on, so older platforms skip rotation.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                            switch (new ExifInterface(real_path.startsWith("file://") ? uri.getPath() : real_path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {

                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    orientation = 90;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    orientation = 180;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    orientation = 270;
                                    break;
                            }
                        }

                        if (orientation != 0) {
                            Matrix m = new Matrix();
                            m.postRotate(orientation);

                            Bitmap orig = b;
                            b = Bitmap.createBitmap(orig, 0, 0, orig.getWidth(), orig.getHeight(), m, true);
                            recycleIfDifferent(b, orig);
                        }
                    }

                } catch (Exception e) {
                    Log2.error(LOG_TAG, "Error extracting the image from the URI: " + uri, e);
                }
                break;
            }
            case VIDEO: {
                try {
                    b = VideoThumbnails.getVideoThumbnail(contentResolver, uri);
                } catch (Exception e) {
                    Log2.error(LOG_TAG, "Error extracting the image from the URI", e);
                }
                break;
            }
        }

        // A zero-height result counts as a failed decode. The placeholder is shown centred and
        // unscaled.
        if (b == null || b.getHeight() <= 0) {
            imageView.setImageBitmap(placeholder.getBitmap());
            imageView.setScaleType(ImageView.ScaleType.CENTER);
        } else {
            imageView.setImageBitmap(b);
        }
    }

    /**
     * The bytes come from getVideoThumbnail, JPEG-encoded and capped at maxDimension. The result
     * is null when no thumbnail can be made. The thumbnail is recycled in every case, including
     * when encoding throws.
     */
    static public final byte[] getImageBytes(final ContentResolver resolver, final Uri uri) {

        byte[] data = null;

        Bitmap b = getVideoThumbnail(resolver, uri);
        try {
            if (b != null) {
                data = toJpegBytes(b);
            }
        } finally {
            recycleIfDifferent(null, b);
        }

        return data;
    }

    /**
     * Tries sources in order. A file URI known to the MediaStore is swapped for its content URI
     * while its path is kept. Then an existing file at the URI path is thumbnailed directly;
     * otherwise the remembered or queried path is tried, and finally the MediaStore thumbnail for
     * the numeric id in the last path segment. Any exception, such as a non-numeric segment, is
     * logged and yields null.
     */
    private static Bitmap getVideoThumbnail(ContentResolver resolver, Uri contentUri) {
        Bitmap thumbnail = null;

        String filePath = null;
        if ("file".equals(contentUri.getScheme())) {
            String originalPath = contentUri.getPath();
            String[] projection = { MediaStore.Video.VideoColumns._ID };
            // sqlEscapeString quotes the path, so characters such as apostrophes in file names
            // stay inside the string literal of the selection.
            Cursor c = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Video.VideoColumns.DATA
                    + "=" + DatabaseUtils.sqlEscapeString(originalPath), null, null);
            try {
                Uri supportedUri = null;
                if (c != null && c.moveToFirst()) {
                    long id = c.getLong(c.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                    supportedUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                }
                if (supportedUri != null) {
                    contentUri = supportedUri;
                    filePath = originalPath;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        try {
            // After a MediaStore swap, this is the content URI's path, which is normally not a
            // file, so the else branch uses the remembered file path.
            if (new File(contentUri.getPath()).exists()) {
                // ThumbnailUtils exists from API 8 on; older platforms go straight to the
                // MediaStore thumbnail.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    thumbnail = ThumbnailUtils.createVideoThumbnail(contentUri.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    if (filePath == null) {
                        filePath = queryDataPath(resolver, contentUri, MediaType.VIDEO);
                    }
                    if (filePath != null) {
                        thumbnail = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
                    }
                }
                if (thumbnail == null) {
                    Options options = new Options();
                    thumbnail = MediaStore.Video.Thumbnails.getThumbnail(resolver, Long.parseLong(contentUri.getLastPathSegment()), MediaStore.Video.Thumbnails.MINI_KIND, options);
                }
            }
        } catch (Exception e) {
            Log2.logError(LOG_TAG, "Error retrieving video thumbnail for uri:" + contentUri);
        }
        return thumbnail;
    }

    /**
     * Decodes in two passes over the stream: a bounds-only pass reads the pixel count, then a full
     * decode runs at a sample size picked from that count. Example: a 3000x2000 image has
     * 6,000,000 pixels, above 5 * 1024 * 1024 = 5,242,880 and below 12 * 1024 * 1024 = 12,582,912,
     * so it decodes at 4, giving 750x500. Returns null when the resolver gives no stream or
     * decoding fails. FileNotFoundException propagates from openInputStream.
     */
    private static Bitmap decodeSampled(final ContentResolver contentResolver, final Uri imageUri) throws FileNotFoundException {
        InputStream is = null;
        Bitmap b = null;

        try {
            is = contentResolver.openInputStream(imageUri);

            if (is != null) {
                Options options2 = new Options();

                Options options = new Options();
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeStream(is, null, options);

                final int pixels = options.outHeight * options.outWidth;
                // 2048 * 1024 = 2,097,152 pixels; images below this are decoded at full size.
                final int targetPixels = 2048 * 1024;
                if (pixels < targetPixels) {
                    options2.inSampleSize = 1;
                } else if (pixels < 5 * 1024 * 1024) {
                    options2.inSampleSize = 2;
                } else if (pixels < 12 * 1024 * 1024) {
                    options2.inSampleSize = 4;
                } else {
                    options2.inSampleSize = 8;
                }

                try {
                    // The bounds pass consumed the stream, so it must be rewound. Streams that
                    // cannot be reset throw here and are closed and reopened instead.
                    is.reset();
                } catch (IOException e) {
                    // leave part of the stream, try to re-open
                    try {
                        is.close();
                    } catch (IOException e2) {
                        // silent
                    }
                    is = contentResolver.openInputStream(imageUri);
                }

                b = BitmapFactory.decodeStream(is, null, options2);
            }
        } finally {
            // Closes whichever stream is current, including a reopened one.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
        return b;
    }

    /**
     * Decodes the image at the given uri and returns it as JPEG bytes.
     */
    public static byte[] decodeToJpegBytes(final ContentResolver contentResolver, final Uri contentUri) throws FileNotFoundException {
        // A null bitmap from decodeSampled yields null bytes rather than an exception. The bitmap
        // is recycled afterwards, so the returned bytes are the only output.
        byte[] data = null;

        Bitmap b = null;
        try {
            b = decodeSampled(contentResolver, contentUri);

            data = toJpegBytes(b);
        } finally {
            recycleIfDifferent(null, b);
        }

        return data;
    }

    /**
     * Builds a bitmap the size of the mask. The top-left square of the frame is stretched over it
     * and cut to the mask's alpha, then the optional bitmap is drawn unmasked on top. bitmapFrame
     * must be non-null; only alphaMask is checked.
     */
    static public Bitmap applyMask(final Bitmap alphaMask, final Bitmap bitmap, final Bitmap bitmapFrame) {
        if (alphaMask == null) {
            throw new IllegalArgumentException("Bitmap Mask must be provided!");
        }

        int width = alphaMask.getWidth();
        int height = alphaMask.getHeight();

        // Side of the square taken from the frame's top-left corner: a 300x200 frame gives a
        // 200x200 source area.
        int dim = Math.min(bitmapFrame.getWidth(), bitmapFrame.getHeight());

        Config conf = Bitmap.Config.ARGB_8888; // red, green, blue, alpha

        Bitmap result = Bitmap.createBitmap(width, height, conf); // this creates a MUTABLE bitmap
        Canvas tempCanvas = new Canvas(result);
        Paint tempPaint = new Paint();
        tempPaint.setFilterBitmap(true);

        Rect targetRect = new Rect(0, 0, width, height);
        tempCanvas.drawBitmap(bitmapFrame, new Rect(0, 0, dim, dim), targetRect, tempPaint);

        // DST_IN keeps the frame pixels already on the canvas only where the mask has alpha,
        // scaling their alpha by the mask's.
        PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        Paint maskPaint = new Paint();
        maskPaint.setXfermode(mode);
        tempCanvas.drawBitmap(alphaMask, null, targetRect, maskPaint);

        if (bitmap != null) {
            tempCanvas.drawBitmap(bitmap, null, targetRect, null);
        }

        return result;
    }

    /**
     * Returns the input array unchanged when it cannot be decoded. Otherwise it returns PNG bytes
     * no larger than maxDim on either side, or null if compression fails. PNG is lossless, so the
     * quality passed by compressBitmap has no effect here.
     */
    static public byte[] scaleToPngBytes(final byte[] pixelData, final int maxDim) {
        byte[] data = pixelData;

        Bitmap b = BitmapFactory.decodeByteArray(pixelData, 0, pixelData.length);
        if (b != null) {
            data = compressBitmap(b, maxDim, Bitmap.CompressFormat.PNG);
            recycleIfDifferent(null, b);
        }

        return data;
    }

    /**
     * The cap is the shared maxDimension, so results depend on whether initMaxDimension has run.
     */
    static public byte[] toJpegBytes(final Bitmap b) {
        return compressBitmap(b, ImageUtils.maxDimension, Bitmap.CompressFormat.JPEG);
    }

    /**
     * Shrinks only when a side exceeds maxDim, keeping the aspect ratio: 1920x1080 with maxDim 960
     * gives a factor of 0.5 and 960x540. Returns null for a null bitmap or when compress reports
     * failure, and always encodes at quality 70.
     */
    public static byte[] compressBitmap(final Bitmap b, final int maxDim, final Bitmap.CompressFormat compressFormat) {
        byte[] data = null;

        if (b != null) {
            Bitmap tmp;
            if (b != null && (b.getWidth() > maxDim || b.getHeight() > maxDim)) {
                // The products are truncated to int, so a side can come out one pixel under the
                // exact ratio.
                float downScaleFactor = (float) maxDim / Math.max(b.getWidth(), b.getHeight());
                tmp = Bitmap.createScaledBitmap(b, (int) (b.getWidth() * downScaleFactor), (int) (b.getHeight() * downScaleFactor), true);
            } else {
                tmp = b;
            }

            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                // quality == 0 (small size) .. 100 (best quality)
                boolean isCompressed = tmp.compress(compressFormat, 70, baos);
                if (isCompressed) {
                    data = baos.toByteArray();
                }
            } finally {
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }
                // Recycles b only when a scaled copy replaced it. When no scaling happened, the
                // caller's bitmap stays usable.
                recycleIfDifferent(tmp, b);
            }

        }

        return data;
    }

    public static byte[] scaleJpegBytes(final byte[] pixelData, final int maxDim) {
        // The decoded bitmap is recycled once the bytes exist.
        Bitmap b = BitmapFactory.decodeByteArray(pixelData, 0, pixelData.length);
        byte[] result = scaleToJpegBytes(b, maxDim);
        b.recycle();
        return result;
    }

    /**
     * Scales to fit inside a maxDim square and enlarges small images too: 480x320 with maxDim 960
     * gives min(2, 3) = 2 and 960x640. toJpegBytes then applies the shared maxDimension cap. Null
     * or zero-sized bitmaps give null. The input is not recycled here, only the scaled copy.
     */
    static public byte[] scaleToJpegBytes(final Bitmap b, final int maxDim) {
        byte[] data = null;

        if (b != null && b.getWidth() != 0 && b.getHeight() != 0) {
            Bitmap tmp;
            float scaleFactorX = (float) maxDim / b.getWidth();
            float scaleFactorY = (float) maxDim / b.getHeight();
            float downScaleFactor = Math.min(scaleFactorX, scaleFactorY);

            tmp = scaleBitmap(b, downScaleFactor, 0, 0);
            data = toJpegBytes(tmp);
            tmp.recycle();
        }

        return data;
    }

    /**
     * Draws the whole source, stretched by scale, into a new ARGB_8888 bitmap. Positive offsets
     * leave a transparent margin, and negative ones crop equally from both sides. The source is
     * not recycled.
     */
    private static Bitmap scaleBitmap(final Bitmap bitmap, float scale, float dx, float dy) {
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        float endX = bitmap.getWidth() * scale;
        float endY = bitmap.getHeight() * scale;

        // The output is the scaled size plus twice the offsets, rounded to whole pixels; dx and dy
        // shift where the source is drawn inside it.
        final Bitmap result = Bitmap.createBitmap(Math.round(endX + 2 * dx), Math.round(endY + 2 * dy), Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, null, new RectF(dx, dy, dx + endX, dy + endY), paint);
        return result;
    }

    /**
     * Retrieves the video duration
     *
     * @param context    the context used for creating the Mediaplayer
     * @param videoUri   the video uri
     * @return the video duration in milliseconds or -1 in case of error
     */
    public static long getVideoDuration(final Context context, final Uri videoUri) {
        // MediaPlayer.create returns null when the media cannot be opened, which leaves the result
        // at -1. The player is released in finally on every path.
        long videoDuration = -1;
        Log2.debug(LOG_TAG, "retrieveVideoDuration() called for: " + videoUri);
        MediaPlayer mp = null;
        try {
            mp = MediaPlayer.create(context, videoUri);
            if (mp != null) {
                videoDuration = mp.getDuration();
                Log2.debug(LOG_TAG, "Duration of the new downloaded video: " + videoDuration);
                // In case duration is 0 the duration is unknown -> return -1
                if (videoDuration <= 0) {
                    videoDuration = -1;
                }
            }
        } catch (Exception e) {
            Log2.error(LOG_TAG, "Error retrieving the extra video metadata", e); // NOPMD
        } finally {
            if (mp != null) {
                // release the resources used by the MediaPlayer
                mp.release();
            }
        }
        return videoDuration;
    }

    /**
     * Extracts the MD5 hash from the asset url
     *
     * @param url the asset url
     * @return the extracted MD5 hash key
     */
    public static String extractMd5FromUrl(final String url) {
        // Returns null when the URL is null, has no query, has no m parameter, or every m value
        // lacks an underscore. An m value without an underscore is skipped, and later parameters
        // are still checked.
        if (url == null) {
            return null;
        }

        String md5Key = null;
        final String mdash = "m";
        try {
            // The substring drops the '?', so "m" is found as any parameter. For
            // "...?a=1&m=abc_def" the result is "abc".
            int pathPartIndex = url.indexOf('?');
            if (pathPartIndex != -1) {
                String pathPart = url.substring(pathPartIndex + 1);
                String[] splitPath = pathPart.split("&");
                for (String splitPart : splitPath) {
                    int keyValueSep = splitPart.indexOf('=');
                    if (keyValueSep != -1) {
                        String key = splitPart.substring(0, keyValueSep);
                        if (mdash.equals(key)) {
                            String value = splitPart.substring(keyValueSep + 1);
                            int md5Sep = value.indexOf('_');
                            if (md5Sep != -1) {
                                return value.substring(0, md5Sep);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log2.error(LOG_TAG, "Error extracting the MD5 from the URL: " + url, e);
        }
        // md5Key is never assigned, so reaching this line always returns null; found values leave
        // through the early return.
        return md5Key;
    }

    /**
     * Launch failures from the retry are logged at debug level and never reach the caller.
     * Exceptions other than ActivityNotFoundException from the first attempt do propagate.
     */
    public static void openInNativeViewer(Activity activity, Uri uri, String mimeType, boolean cropToolbar) {
        // NO_HISTORY drops the viewer from the back stack once the user leaves it.
        Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setDataAndType(uri, mimeType);
        intent.putExtra("android.intent.extra.showActionIcons", true);
        intent.putExtra("android.intent.extra.finishOnCompletion", true);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            // retry with the generic mime type of the same media group, e.g. "video/*"
            try {
                String mediaDataMimeType = intent.getType();
                intent.setDataAndType(uri, mediaDataMimeType.substring(0, mediaDataMimeType.indexOf('/') + 1) + "*");
                activity.startActivity(intent);
            } catch (Exception e) {
                Log2.debug(LOG_TAG, "Unable to open intent to openInNativeMediaViewer with uri: " + uri);
            }
        }
    }

    /**
     * For a BitmapDrawable, its own bitmap is returned and shared with the drawable, so recycling
     * it affects the drawable as well. Other drawables are drawn once into a new bitmap at their
     * intrinsic size.
     */
    public static Bitmap loadDefaultBitmap(Resources resources, int resId) {
        Bitmap resultBitmap = null;
        final Drawable defaultDrawable = resources.getDrawable(resId);
        if (defaultDrawable instanceof BitmapDrawable) {
            resultBitmap = ((BitmapDrawable) defaultDrawable).getBitmap();
        } else {
            resultBitmap = Bitmap.createBitmap(defaultDrawable.getIntrinsicWidth(), defaultDrawable.getIntrinsicHeight(), Config.ARGB_8888);
            final Canvas c = new Canvas(resultBitmap);
            defaultDrawable.setBounds(0, 0, c.getWidth(), c.getHeight());
            defaultDrawable.draw(c);
        }
        return resultBitmap;
    }

    /**
     * Returns the same object when it is already mutable. Otherwise the immutable source is
     * recycled and replaced. On OutOfMemoryError the pixels are routed through a memory-mapped
     * temp file, so the source can be freed before the new bitmap is allocated.
     */
    public static Bitmap makeMutableCopy(Bitmap imageBitmap) {
        if (imageBitmap.isMutable()) {
            return imageBitmap;
        }

        // try a simple copy
        Bitmap resultBmp = null;
        try {
            resultBmp = imageBitmap.copy(Bitmap.Config.ARGB_8888, true);
            recycleIfDifferent(resultBmp, imageBitmap);
            imageBitmap = resultBmp;
        } catch (OutOfMemoryError e) {
            if (resultBmp != null) {
                // the copy itself succeeded, continue with it
                imageBitmap = resultBmp;
            }
            // make a copy over the file system
            FileChannel channel = null;
            // Both the channel and the file are also closed in finally; a second close of an
            // already closed channel or file has no effect.
            RandomAccessFile file = null;
            // If this file route fails with IOException as well, the original OutOfMemoryError is
            // rethrown to the caller.
            try {
                final File tmpFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), "img");
                try {
                    // Keeps the temp file from outliving the process. A SecurityException here is
                    // logged, and the copy goes on.
                    tmpFile.deleteOnExit();
                } catch (SecurityException e2) {
                    Log2.error(LOG_TAG, "File for bitmap conversion cannot be deleted", e2);
                }
                file = new RandomAccessFile(tmpFile, "rw");

                int width = imageBitmap.getWidth();
                int height = imageBitmap.getHeight();

                // Sized at 4 bytes per pixel, so a 1000x800 bitmap maps 3,200,000 bytes.
                int size = width * height * 4;
                channel = file.getChannel();
                MappedByteBuffer buffer;
                buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, size);
                imageBitmap.copyPixelsToBuffer(buffer);

                // Freeing the source before allocating the result is what lets this path work when
                // two full bitmaps do not fit in memory at once.
                recycleIfDifferent(null, imageBitmap);

                resultBmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
                // copyPixelsToBuffer advanced the position, so the buffer is rewound before the
                // pixels are read back.
                buffer.position(0);
                resultBmp.copyPixelsFromBuffer(buffer);
                channel.close();
                file.close();
                imageBitmap = resultBmp;
            } catch (IOException e1) {
                // the copy over the file system failed too, report the original error
                throw e;
            } finally {
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (IOException e2) {
                        Log2.error(LOG_TAG, "Exception copying bitmap", e2);
                    }
                }
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException e1) {
                        Log2.error(LOG_TAG, "Exception copying bitmap", e1);
                    }
                }
            }
        }
        return imageBitmap;
    }

    /**
     * Saves a scaled version of the image over the given file
     *
     * @param sourceFile the image file, overwritten with the scaled image
     * @param maxDimension the target width and height
     * @param format the format the scaled image is written in
     */
    public static void saveScaledBitmap(File sourceFile, int maxDimension, CompressFormat format) {

        // Find the maximum scale
        // Get the source image's dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions, and only the width feeds the ratio.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), options);

        int length = options.outWidth;

        double ratio = Math.max((double) length / maxDimension, (double) length / maxDimension);
        // Takes the largest power of two not above the ratio. Example: width 4000 and maxDimension
        // 960 give ratio 4.17, log2 of 2.06 truncated to 2, so sampleSize 4 and a decoded width of
        // 1000, never below maxDimension. Ratios under 1 give a negative log, which truncates to
        // 0, and max keeps the sample size at 1.
        int sampleSize = (int) Math.max(1, Math.pow(2, (int) (Math.log10(ratio) / LOG10_2)));

        // Decode down
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), options);

        // Scale it exactly to the target width
        if (bitmap.getWidth() != maxDimension) {
            // createScaledBitmap takes maxDimension for both sides. The decoded bitmap is recycled
            // once the scaled one replaces it.
            Bitmap scaledBitmap = bitmap;
            bitmap = Bitmap.createScaledBitmap(bitmap, maxDimension, maxDimension, true);
            recycleIfDifferent(bitmap, scaledBitmap);
        }

        FileOutputStream outputStream = null;
        try {
            // The source file is deleted before the scaled image is written in its place at
            // quality 100. Write errors are logged, not thrown.
            if (sourceFile.exists()) {
                sourceFile.delete();
            }
            outputStream = new FileOutputStream(sourceFile);
            bitmap.compress(format, 100, outputStream);
            outputStream.flush();
        } catch (IOException e) {
            Log2.error(LOG_TAG, "Error extracting file", e);
        } finally {
            StreamUtils.closeOutput(outputStream);
        }
    }

    /**
     * Recycles orig unless it is null or the very object passed as bitmap; passing null first
     * recycles it unconditionally. The check matters because Bitmap.createBitmap and
     * createScaledBitmap may return the source itself when nothing changes.
     */
    private static void recycleIfDifferent(Bitmap bitmap, Bitmap orig) {
        if (orig != bitmap && orig != null) {
            orig.recycle();
        }
    }

    /**
     * A message containing the no-space text selects the no-space string. Any other exception,
     * including null or one without a message, selects the general string.
     */
    public static int getStorageErrorMessageId(Exception error) {
        if (error != null && error.getMessage() != null && error.getMessage().contains("No space left on device")) {
            return R.string.image_not_available_no_space;
        }
        return R.string.image_not_available_general;
    }
}

/*
 * Loads images from content URIs or app media URIs at a reduced sample size, re-encodes bitmaps as
 * JPEG with their longer side capped, builds center-cropped thumbnails and masked images, and
 * reads file bytes, video durations and a checksum from a URL query. getScaledImageBitmap is the
 * shared entry point: it opens a stream through convertImageUriToFile, sizes the decode with
 * dimensionBasedSampleSize, then rewinds or reopens the stream before the full decode. The
 * byte-producing methods all go through getBytesFromBitmap, which shrinks the bitmap with
 * reduceBitmapSize and compresses it at quality 70. Methods recycle the intermediate bitmaps they
 * obtain, while bitmaps passed in by a caller are not recycled here.
 */
package com.ralnerex.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.media.MediaPlayer;
import android.net.Uri;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.provider.XMSMediaProvider;
import com.ralnerex.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utilities to load/process media information.
 */
public final class MediaUtils
{
    /**
     * Log tag, taken from the simple class name.
     */
    private static final String TAG = MediaUtils.class.getSimpleName();
    /**
     * Default cap in pixels on the longer side of a bitmap encoded through
     * getBytesFromBitmap(Bitmap), which also applies to scaled file images and to thumbnails.
     */
    public static final int MAX_DIMENSIONS = 960;

    private MediaUtils()
    {
    }

    /**
     * Returns null when no stream can be opened for the URI. The caller owns the returned bitmap
     * and must recycle it.
     */
    public static Bitmap getScaledImageBitmap( final Uri fileUri, final Activity activity ) throws IOException
    {
        Bitmap tempBitmap = null;
        InputStream fis = null;
        try
        {
            fis = convertImageUriToFile( fileUri, activity );
            if( fis != null )
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The bounds-only decode inside dimensionBasedSampleSize consumes the stream, so
                // the stream must be rewound or reopened before the full decode below.
                options.inSampleSize = dimensionBasedSampleSize( fis );
                try
                {
                    // Succeeds only if the stream supports mark/reset with a valid mark; otherwise
                    // the IOException sends control to the reopen path.
                    fis.reset();
                }
                catch( final IOException e )
                {
                    try
                    {
                        fis.close();
                    }
                    catch( final IOException e2 )
                    {
                        // ignore
                    }
                    // Reopening through the same URI gives a fresh stream at position zero. The
                    // first stream was closed just above, and the finally block closes this
                    // replacement.
                    fis = convertImageUriToFile( fileUri, activity );
                }
                // Decoding with the computed sample size keeps large images from loading at full
                // resolution.
                tempBitmap = BitmapFactory.decodeStream( fis, null, options );
            }
        }
        finally
        {
            if( fis != null )
            {
                try { fis.close(); } catch( final IOException e ) { /*Closing exceptions can be ignored*/ }
            }
        }
        return tempBitmap;
    }

    public static byte[] getScaledImageDataFromFile( final Uri fileUri, final Activity activity ) throws IOException
    {
        Bitmap tempBitmap = null;
        try
        {
            // The byte array is complete before the finally block recycles the decoded bitmap,
            // because getBytesFromBitmap never recycles its input. A null bitmap yields null.
            tempBitmap = MediaUtils.getScaledImageBitmap( fileUri, activity );
            return MediaUtils.getBytesFromBitmap( tempBitmap );
        }
        finally
        {
            if( tempBitmap != null )
            {
                tempBitmap.recycle();
            }
        }
    }

    public static Bitmap getThumbnailBitmapFromFile( final Uri fileUri, final Activity activity, final int w, final int h ) throws IOException
    {
        Bitmap tempBitmap = null;
        try
        {
            // generateThumbnailBitmap draws into a new bitmap, so the source can be recycled in
            // finally while the returned thumbnail stays usable. The caller owns the thumbnail.
            tempBitmap = MediaUtils.getScaledImageBitmap( fileUri, activity );
            return generateThumbnailBitmap( tempBitmap, w, h );
        }
        finally
        {
            if( tempBitmap != null )
            {
                tempBitmap.recycle();
            }
        }
    }

    /**
     * Media-provider URIs map to a local file through the lifecycle's resolveMediaFile, and every
     * other URI is opened through the content resolver. Returns null when no media file is
     * resolved, which callers treat as no image.
     */
    private static InputStream convertImageUriToFile( final Uri imageUri, final Activity activity ) throws IOException
    {
        InputStream stream = null;
        if( XMSMediaProvider.isMediaUri( imageUri ) )
        {
            final String imageId = XMSMediaProvider.getMediaId( imageUri, activity.getPackageName() );
            final File image = XmsControl.getInstance().getLifecycle().resolveMediaFile( imageId, 1 );
            if( image != null )
            {
                stream = new FileInputStream( image );
            }
        }
        else
        {
            stream = activity.getContentResolver().openInputStream( imageUri );
        }
        return stream;
    }

    /**
     * Applies 'mask' on top of the bitmap.
     *
     * @param bitmapMask    Mask to be applied. It needs to be of Bitmap.Config.ARGB_8888 format.
     * @param originalBitmap Bitmap to apply the mask over it.
     *
     * @return Returns a new image with the bitmap copy and the mask.
     */
    public static Bitmap applyBitmapMask( final Bitmap bitmapMask, final Bitmap originalBitmap )
    {
        if( bitmapMask == null )
        {
            throw new IllegalArgumentException( "Bitmap Mask must be provided!" );
        }

        // The output takes the mask's size, and the original is stretched to fill it.
        final int width = bitmapMask.getWidth(), height = bitmapMask.getHeight();
        final Bitmap endBitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );

        final Canvas canvas = new Canvas( endBitmap );

        final Paint scalePaint = new Paint();
        // Filtering smooths the original when it is scaled to the mask's dimensions.
        scalePaint.setFilterBitmap( true );

        final Rect r = new Rect( 0, 0, width, height );
        canvas.drawBitmap( originalBitmap, null, r, scalePaint );

        // DST_IN keeps the original pixels already drawn and multiplies their alpha by the mask's
        // alpha, so transparent areas of the mask become transparent in the result.
        final Xfermode xferMode = new PorterDuffXfermode( PorterDuff.Mode.DST_IN );
        final Paint paint = new Paint();
        paint.setXfermode( xferMode );

        canvas.drawBitmap( bitmapMask, null, r, paint );

        return endBitmap;
    }

    /**
     * Compress JPEG data reducing the image size and the quality.
     *
     * @param data Image data.
     *
     * @return Compressed image data.
     */
    public static byte[] compressJpegData( final byte[] data, final int maxDimensions )
    {
        // If the data does not decode, the original bytes are returned unchanged. If JPEG encoding
        // fails, null is returned.
        final Bitmap bitmap = BitmapFactory.decodeByteArray( data, 0, data.length );
        byte[] convertedData = data;
        if( bitmap != null )
        {
            convertedData = getBytesFromBitmap( bitmap, maxDimensions );
            // Only the decoded copy is recycled here, because getBytesFromBitmap leaves its input
            // alone.
            bitmap.recycle();
        }
        return convertedData;
    }

    public static byte[] getBytesFromBitmap( final Bitmap image )
    {
        return getBytesFromBitmap( image, MAX_DIMENSIONS );
    }

    /**
     * A null image gives null. Example: a 1920x1080 bitmap with a cap of 960 is scaled to 960x540
     * and then compressed at JPEG quality 70. Null is also returned when compression reports
     * failure.
     */
    public static byte[] getBytesFromBitmap( final Bitmap image, final int maxDimensions )
    {
        byte[] convertedData = null;
        if( image != null )
        {
            final Bitmap reducedImage = reduceBitmapSize( image, maxDimensions );
            ByteArrayOutputStream bos = null;
            try
            {
                bos = new ByteArrayOutputStream();
                if( reducedImage.compress( Bitmap.CompressFormat.JPEG, 70, bos ) )
                {
                    convertedData = bos.toByteArray();
                }
            }
            finally
            {
                if( bos != null )
                {
                    try { bos.close(); } catch( final IOException e ) { /*Closing exceptions can be ignored*/ }
                }
                // reduceBitmapSize returns the same instance when no scaling was needed, so only a
                // newly created copy is recycled. The caller's bitmap is never recycled here.
                if( reducedImage != image )
                {
                    reducedImage.recycle();
                }
            }
        }

        return convertedData;
    }

    /**
     * Undecodable data gives a null bitmap, which passes through to a null result.
     */
    public static byte[] generateThumbnailImage( final byte[] data, final int w, final int h )
    {
        final Bitmap tempBitmap = BitmapFactory.decodeByteArray( data, 0, data.length );
        final byte[] bytes = generateThumbnailImage( tempBitmap, w, h );
        if( tempBitmap != null )
        {
            tempBitmap.recycle();
        }

        return bytes;
    }

    public static byte[] generateThumbnailImage( final Bitmap bitmap, final int w, final int h )
    {
        final Bitmap tempBitmap = generateThumbnailBitmap( bitmap, w, h );
        // The thumbnail goes through the MAX_DIMENSIONS cap, so a requested size above 960 on
        // either side is scaled down before encoding.
        final byte[] bytes = getBytesFromBitmap( tempBitmap );
        if( tempBitmap != null )
        {
            tempBitmap.recycle();
        }

        return bytes;
    }

    /**
     * A null input gives null. Otherwise the result is a new w x h ARGB bitmap, which the caller
     * must recycle.
     */
    private static Bitmap generateThumbnailBitmap( final Bitmap bitmap, final int w, final int h )
    {
        final Bitmap destinationBitmap;

        if( bitmap == null )
        {
            destinationBitmap = null;
        }
        else
        {
            destinationBitmap = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
            final Paint paint = new Paint();
            paint.setAntiAlias( true );
            paint.setFilterBitmap( true );
            final Canvas canvas = new Canvas( destinationBitmap );

            // Crop the vertical center of the image to the thumbnail aspect ratio
            final int dh = bitmap.getWidth() * h / w;
            // Example: for a 1000x1500 source and a 100x100 thumbnail, dh is 1000, so the source
            // rectangle spans the full width from y 250 to y 1250 and is scaled into 100x100.
            canvas.drawBitmap( bitmap, new Rect( 0, ( bitmap.getHeight() - dh ) / 2, bitmap.getWidth(),
                                                 ( bitmap.getHeight() - dh ) / 2 + dh ), new Rect( 0, 0, w, h ), paint );
        }

        return destinationBitmap;
    }

    /**
     * Calculate the sizing for the images based on the image total area.
     *
     * @param in Input stream containing the image data.
     *
     * @return Scale image factor/sizing.
     *
     * @throws IOException If an error happen reading image data.
     */
    public static int dimensionBasedSampleSize( final InputStream in ) throws IOException
    {
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixel
        // memory is allocated.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream( in, null, options );

        final int h = options.outHeight; // heights in pixels
        final int w = options.outWidth; // widths in pixels
        // Example: 3000x2000 gives 6,000,000 pixels, which lies between 5,242,880 and 12,582,912,
        // so the sample size is 3.
        final int pixels = w * h; // total pixels

        final int sampleSize;
        if( pixels < 2097152 )
        {
            sampleSize = 1; // <2MP
        }
        else if( pixels < 5242880 )
        {
            sampleSize = 2; // <5MP
        }
        else if( pixels < 12582912 )
        {
            sampleSize = 3; // <12MP
        }
        else
        {
            // Anything at or above 12,582,912 pixels uses 4, the largest factor returned.
            sampleSize = 4;
        }

        return sampleSize;
    }

    /**
     * Reduces the size of images to reach MAX_DIMENSIONS in either dimension. It keeps aspect ratios.
     */
    public static Bitmap reduceBitmapSize( final Bitmap image, final int maxDimensions )
    {
        final Bitmap bitmap;
        // Null is returned as null. A bitmap already within the cap is returned as the same
        // instance, not a copy, and getBytesFromBitmap relies on this when it decides what to
        // recycle.
        if( ( image == null ) || ( image.getWidth() <= maxDimensions && image.getHeight() <= maxDimensions ) )
        {
            bitmap = image;
        }
        else
        {
            // Scaling by the longer side keeps the aspect ratio. Example: 1920x1080 with a cap of
            // 960 gives a scale of 0.5 and a 960x540 result. The int casts drop any fraction.
            final float scale = ( float ) maxDimensions / Math.max( image.getWidth(), image.getHeight() );
            final int nw = ( int ) ( image.getWidth() * scale );
            final int nh = ( int ) ( image.getHeight() * scale );
            bitmap = Bitmap.createScaledBitmap( image, nw, nh, true );
        }

        return bitmap;
    }

    /**
     * Obtain the contents of a file as a byte[].
     *
     * @param file the full path to the file.
     *
     * @return a byte[] containing the contents of the file.
     *
     * @throws IOException thrown if the file is not found or if a problem occurs.
     */
    public static byte[] getBytesFromFile( final File file ) throws IOException
    {
        InputStream inputStream = null;
        ByteArrayOutputStream bout = null;
        try
        {
            bout = new ByteArrayOutputStream();
            inputStream = new FileInputStream( file );
            int i;
            // Reads one byte per call until the end of the stream, so an empty file yields an
            // empty array.
            while( ( i = inputStream.read() ) != -1 )
            {
                bout.write( i );
            }

            return bout.toByteArray();
        }
        finally
        {
            // Unlike the other close calls in this class, exceptions thrown by these closes
            // propagate to the caller.
            if( inputStream != null )
            {
                inputStream.close();
            }
            if( bout != null )
            {
                bout.close();
            }
        }
    }

    /**
     * Returns the player's duration in milliseconds, or -1 when the player cannot be created,
     * reports a non-positive duration, or throws.
     */
    public static long retrieveVideoDuration( final Context context, final Uri uri )
    {
        Log.d( TAG, "retrieveVideoDuration() called for: " + uri );
        final long time = System.currentTimeMillis();
        MediaPlayer mPlayer = null;
        try
        {
            mPlayer = MediaPlayer.create( context, uri );
            if( mPlayer == null )
            {
                return -1;
            }
            final long duration = mPlayer.getDuration();
            Log.d( TAG, "Duration of the new downloaded video: " + duration );
            if( duration > 0 )
            {
                return duration;
            }
        }
        catch( Exception e )
        {
            Log.e( TAG, "Error retrieving the extra video metadata", e );
        }
        finally
        {
            if( mPlayer != null )
            {
                // Releasing in finally frees the player on every path, including the early
                // returns.
                mPlayer.release();
            }
            Log.d( TAG, "retrieveVideoDuration() finished in: " + ( System.currentTimeMillis() - time ) + "ms" );
        }

        return -1;
    }

    /**
     * The MD5 checksum is returned as part of the media urls. So we use this method to extract the checksum from the URL.
     *
     * @param mediaURL Media url. Allow null or empty values.
     *
     * @return Returns a String with the MD5 value or NULL if not found
     */
    public static String extractMD5CheckSumParameter( final String mediaURL )
    {
        // Scans the query parameters after the first '?' for the key "m" and returns its value up
        // to the first underscore. Example: a query of "?x=1&m=ab12_7" gives "ab12". An "m" value
        // without an underscore is skipped and scanning continues. Null input, no '?' or no match
        // gives null.
        if( mediaURL != null )
        {
            try
            {
                final int questionMarkIdx = mediaURL.indexOf( '?' );
                if( questionMarkIdx != -1 )
                {
                    final String[] params = mediaURL.substring( questionMarkIdx + 1 ).split( "&" );
                    for( int i = 0; i < params.length; i++ )
                    {
                        final int equalIdx = params[i].indexOf( '=' );
                        if( equalIdx != -1 )
                        {
                            final String key = params[i].substring( 0, equalIdx );
                            if( "m".equals( key ) )
                            {
                                final String value = params[i].substring( equalIdx + 1 );
                                final int underscoreIdx = value.indexOf( '_' );
                                if( underscoreIdx != -1 )
                                {
                                    return value.substring( 0, underscoreIdx );
                                }
                            }
                        }
                    }
                }
            }
            catch( Exception e )
            {
                Log.e( TAG, "Error extracting the MD5 from the URL: " + mediaURL, e );
            }
        }
        return null;
    }
}

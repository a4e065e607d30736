/*
 * Computes MD5 hex digests of strings and files, encodes strings as UTF-8, formats byte counts as
 * readable sizes, and queries the package manager for installed packages and launchers. Both md5
 * methods share one static MessageDigest and are synchronized on the class, so digest state from
 * separate calls never interleaves. String digests are memoized in md5Cache. The string digest and
 * toUTF8 fall back to Utilities on any exception, and isSenseUI computes its answer once and keeps
 * it in a static field.
 */
package com.ralnerex.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.ralnerex.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class XMSUtils
{
    private static final String TAG = XMSUtils.class.getSimpleName();

    /**
     * Created in the static block. It stays null if the algorithm is unavailable, in which case
     * md5(String) ends up in its Utilities fallback.
     */
    private static MessageDigest MD5;

    /**
     * Single encoder created once and reused by toUTF8.
     */
    private static final CharsetEncoder UTF8_ENCODER;

    /**
     * In-memory cache of recently computed string MD5 hashes.
     */
    private static final FifoCache<String, String> md5Cache;

    /**
     * Null until isSenseUI first runs, and after that it holds the cached answer.
     */
    private static Boolean senseUI;

    private XMSUtils()
    {
    }

    static
    {
        try
        {
            MD5 = MessageDigest.getInstance( "MD5" );
        }
        catch( final NoSuchAlgorithmException e )
        {
            // ignore
        }

        final Charset utf8 = Charset.forName( "UTF-8" );
        UTF8_ENCODER = utf8.newEncoder();

        // Per FifoCache's eviction rule this holds up to 100 hashes.
        md5Cache = new FifoCache<String, String>( 100 );
    }

    public static synchronized String md5( final String value )
    {
        // A cache hit skips hashing entirely, and the input string itself is the key.
        String md5 = md5Cache.get( value );
        if( md5 == null )
        {
            try
            {
                final byte[] md5Bytes = MD5.digest( toUTF8( value ) );
                // Signum 1 makes the digest read as a non-negative number before hex conversion.
                md5 = new BigInteger( 1, md5Bytes ).toString( 16 );
            }
            catch( final Exception e )
            {
                md5 = Utilities.md5( value );
            }

            md5Cache.put( value, md5 );
        }
        return md5;
    }

    public static synchronized String md5( final File file )
    {
        String s = null;
        // Resetting first discards any leftover state in the shared digest before the file is
        // streamed in.
        MD5.reset();
        FileInputStream is = null;
        try
        {
            is = new FileInputStream( file );
            final byte[] buffer = new byte[1024];
            int read;
            while( ( read = is.read( buffer ) ) > 0 )
            {
                MD5.update( buffer, 0, read );
            }
            // Closing here and then nulling the reference keeps finally from closing the stream
            // twice. Finally still closes it if reading threw.
            is.close();
            is = null;
            final byte[] digest = MD5.digest();
            final StringBuilder strDigest = new StringBuilder();
            for( int i = 0; i < digest.length; i++ )
            {
                // Adding 256 forces three hex digits, so dropping the first always leaves two.
                // Example: byte 0x0a gives 266, then "10a", then "0a". The 16 digest bytes give 32
                // characters.
                strDigest.append( Integer.toHexString( ( digest[i] & 0xff ) + 256 ).substring( 1 ) );
            }
            s = strDigest.toString();
        }
        catch( IOException e )
        {
            // On a read failure the digest is reset and null is returned.
            MD5.reset();
            Log.e( TAG, "Error generating file MD5: " + file, e );
        }
        finally
        {
            if( is != null )
            {
                try { is.close(); } catch( IOException e ) { /* Ignore error */ }
            }
        }

        return s;
    }

    public static byte[] toUTF8( final String value )
    {
        byte[] bs;

        try
        {
            final CharBuffer charBuffer = CharBuffer.wrap( value.toCharArray() );
            // the encoded buffer may be larger than its content, so copy only the encoded bytes
            final ByteBuffer byteBuffer = UTF8_ENCODER.encode( charBuffer );
            bs = new byte[byteBuffer.remaining()];
            byteBuffer.get( bs );
        }
        catch( final Exception e )
        {
            // Any exception from encoding, including one from a null value, falls back to
            // Utilities.toUTF8.
            bs = Utilities.toUTF8( value );
        }

        return bs;
    }

    public static String formatSize( final long longSize )
    {
        String size;
        // Sizes under 1,048,576 bytes get no fractional digits, and larger ones get one.
        if( longSize < 1024 * 1024 )
        {
            size = formatSize( longSize, 0 );
        }
        else
        {
            size = formatSize( longSize, 1 );
        }
        return size;
    }

    /**
     * A negative factionDigits keeps the formatter's default digits, and separators follow the
     * default locale. Example: 2048 gives "2 KB", and 5,767,168 with one digit gives "5.5 MB".
     */
    public static String formatSize( final long longSize, final int factionDigits )
    {
        final NumberFormat fmt = NumberFormat.getNumberInstance();
        if( factionDigits >= 0 )
        {
            fmt.setMaximumFractionDigits( factionDigits );
        }
        final String size;
        final double dsize = longSize;
        if( longSize > 1024 * 1024 )
        {
            size = fmt.format( dsize / ( 1024 * 1024 ) ) + " MB";
        }
        else if( longSize < 1024 )
        {
            size = fmt.format( dsize ) + " bytes";
        }
        else
        {
            size = fmt.format( dsize / 1024 ) + " KB";
        }

        return size;
    }

    /**
     * Loads installed applications on an Android device
     *
     * @param context an Android Context
     * @param mobName to filter on an specific app.
     */
    public static Set<String> getApplicationsInstalled( final Context context, final String... mobName )
    {
        final Set<String> installedAppsSet = new HashSet<String>();
        final PackageManager pm = context.getPackageManager();
        final List<ApplicationInfo> packages = pm.getInstalledApplications( PackageManager.GET_META_DATA );
        for( final ApplicationInfo packageInfo : packages )
        {
            installedAppsSet.add( packageInfo.packageName );
        }

        // With no names given, every installed package is returned. Otherwise only the given names
        // that are installed are kept; for example, asking for two names where one is installed
        // yields a one-element set.
        if( mobName != null && mobName.length > 0 )
        {
            final List<String> filterBy = Arrays.asList( mobName );
            installedAppsSet.retainAll( filterBy );
        }

        return installedAppsSet;
    }

    public static final boolean isSenseUI( final Context context )
    {
        if( senseUI == null )
        {
            // Set to false before querying, so a list with no matching launcher caches false.
            senseUI = false;
            final PackageManager packageManager = context.getPackageManager();
            final Intent intent = new Intent( Intent.ACTION_MAIN );
            intent.addCategory( Intent.CATEGORY_HOME );
            // Lists the activities that handle the home intent and sets true if any of them has
            // the fixed class name.
            final List<ResolveInfo> list = packageManager.queryIntentActivities( intent,
                                                                                 PackageManager.MATCH_DEFAULT_ONLY );
            for( final ResolveInfo info : list )
            {
                if( info.activityInfo != null && "com.htc.launcher.Launcher".equals( ( info.activityInfo.name ) ) )
                {
                    senseUI = true;
                    break;
                }
            }
        }
        return senseUI;
    }
}

/*
 * Collects static Android helpers: device and app info, toasts posted to the main thread, MD5
 * digests of strings and files, package and launcher queries, country and network checks, relative
 * time formatting, clipboard access and view reuse. Most methods stand alone. The shared class
 * state is the main-thread Handler, one MD5 MessageDigest, a UTF-8 encoder and a cache of string
 * digests, all set up in the static block, plus the cached launcher. md5Hex and md5OfFile are
 * synchronized on the class because they share the single digest, and the encoder is only reached
 * through md5Hex.
 */
package com.ralnerex.android.commons;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ralnerex.android.commons.cache2.LruCache;
import com.ralnerex.util.ByteUtils;
import com.ralnerex.util.Utilities;
import com.ralnerex.util.Log2;
import com.ralnerex.util.StringUtils;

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
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AndroidUtils {
    private static final String TAG = AndroidUtils.class.getSimpleName();

    /**
     * Used only by toUtf8Bytes, whose one caller is the synchronized md5Hex; a CharsetEncoder
     * keeps internal state between calls.
     */
    private static final CharsetEncoder utf8Encoder;
    /**
     * One instance shared by md5Hex and md5OfFile; class-level synchronization on both stops their
     * updates from interleaving.
     */
    private static MessageDigest md5Digest;

    /**
     * Maps each input string to its hex digest so repeated md5Hex calls skip hashing; built with a
     * capacity argument of 100 and only touched under md5Hex's class lock.
     */
    private static final LruCache<String, String> digestCache;

    /**
     * Bound to the main looper at class load, so runnables posted from any thread run on the UI
     * thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static {
        try {
            md5Digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // MessageDigest will be null if this happens
        }

        utf8Encoder = Charset.forName("UTF-8").newEncoder();

        digestCache = new LruCache<String, String>(100);
    }

    private AndroidUtils() {
        // no-op
    }

    /**
     * Avoids repeating the maker when the model string already begins with it (a case-sensitive
     * check); otherwise joins the capitalized maker and the unchanged model with a space.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return StringUtils.capitalize(model);
        } else {
            return StringUtils.capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Reads the version name of this app's own package; a NameNotFoundException from
     * PackageManager passes straight to the caller.
     */
    public static String getAppVersionName(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo pInfo =
                context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, PackageManager.GET_META_DATA);
        return pInfo.versionName;
    }

    /**
     * Both showToast overloads use a long duration and always post to the main thread, so they can
     * be called from a background thread.
     */
    public static void showToast(Context context, int id) {
        postToast(context, id, Toast.LENGTH_LONG, false);
    }

    public static void showToast(Context context, String text) {
        runToast(context, text, Toast.LENGTH_LONG, false);
    }

    /**
     * forceShowToast runs the toast on the calling thread at once, which needs a thread with a
     * Looper; otherwise it is queued on mainHandler.
     */
    public static void postToast(Context context, int id, int duration, boolean forceShowToast) {
        Runnable r = new ToastResourceRunnable(context, id, duration);
        if (forceShowToast) {
            r.run();
        } else {
            postOnMainThread(r);
        }
    }

    /**
     * Same flow as postToast, but with literal text instead of a string resource id.
     */
    public static void runToast(Context context, String text, int duration, boolean forceShowToast) {
        Runnable r = new ToastTextRunnable(context, text, duration);
        if (forceShowToast) {
            r.run();
        } else {
            postOnMainThread(r);
        }
    }

    /**
     * Does nothing for a null context, and builds a new Handler on every call instead of reusing
     * mainHandler.
     */
    @Deprecated
    public static void runOnMainThread(Context context, Runnable r) {
        if (context != null) {
            Handler h = new Handler(context.getMainLooper());
            h.post(r);
        }
    }

    public static void postOnMainThread(Runnable r) {
        mainHandler.post(r);
    }

    /**
     * Determines an MD5 hex value for a string. Will attempt to use the platform's MessageDigest. If that fails, will
     * fall back to the implementation in {@link Utilities}.
     *
     * @param input an input string
     * @return MD5 digest as a hexadecimal String
     */
    public static synchronized String md5Hex(final String input) {
        // A cache hit returns at once; a miss is computed below and stored, fallback results
        // included.
        String digest = digestCache.get(input);

        if (digest == null) {
            try {
                // If md5Digest is null, the resulting exception lands in the catch and
                // Utilities.md5 is used instead.
                byte[] digestArray = md5Digest.digest(toUtf8Bytes(input));
                // Signum 1 reads the bytes as a positive number, so toString(16) has no minus sign
                // but drops leading zero digits.
                BigInteger md5 = new BigInteger(1, digestArray);
                digest = md5.toString(16);
                // Restores those zeros up to 32 hex chars: a digest whose first byte is 0x0a gives
                // a 31-char string, so one '0' is prepended; two or more missing chars are filled
                // from a zeroed char array.
                int paddingLen = 32 - digest.length();
                if (paddingLen > 0) {
                    if (paddingLen > 1) {
                        char[] zeroPadding = new char[paddingLen];
                        Arrays.fill(zeroPadding, '0');
                        digest = new String(zeroPadding) + digest;
                    } else {
                        digest = "0" + digest;
                    }
                }
            } catch (Exception e) {
                // fall back to the bundled MD5 implementation
                digest = Utilities.md5(input);
            }
            // Stored whether the value came from MessageDigest or from Utilities.md5.
            digestCache.put(input, digest);
        }

        return digest;
    }

    /**
     * Determines an MD5 hex value for a file.
     *
     * @param file a file
     * @return MD5 digest as a hexadecimal String, null if the file could not be read
     */
    public static synchronized String md5OfFile(final File file) {
        // Clears any partial state left in the shared digest before hashing starts.
        md5Digest.reset();

        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);

            byte[] buffer = new byte[1024];
            int bytesRead = -1;

            // read returns -1 at end of stream; the loop also stops on a read of 0 bytes.
            while ((bytesRead = fis.read(buffer)) > 0) {
                md5Digest.update(buffer, 0, bytesRead);
            }

            // Closed and nulled here so the finally block does not close the stream a second time.
            fis.close();
            fis = null;

            // digest() also resets the MessageDigest, leaving it ready for the next caller.
            byte[] digest = md5Digest.digest();

            StringBuilder sb = new StringBuilder();

            for (byte b : digest) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps two with a leading
                // zero: byte 0x05 becomes 0x105, then "105", then "05".
                sb.append(Integer.toHexString((b & 0xFF) + 0x100).substring(1));
            }

            return sb.toString();
        } catch (IOException e) {
            // Drops the bytes already fed in, so a failed read cannot taint the next digest.
            md5Digest.reset();
            Log2.error(TAG, "Error generating file MD5: " + file, e);
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    private static byte[] toUtf8Bytes(String string) {
        try {
            // encode resets the encoder and encodes the whole input; the remaining bytes of the
            // returned buffer are the UTF-8 form.
            ByteBuffer bb = utf8Encoder.encode(CharBuffer.wrap(string.toCharArray()));

            byte[] utf8 = new byte[bb.remaining()];
            bb.get(utf8, 0, utf8.length);

            return utf8;
        } catch (Exception e) {
            // On any encoding error, such as malformed input, the bytes come from ByteUtils
            // instead.
            return ByteUtils.encodeString(string);
        }
    }

    /**
     * Returns the package names of all installed apps; when names are given, only the given names
     * that are installed are returned, and a null or empty filter returns everything.
     */
    public static Set<String> getInstalledPackages(Context context, String... packageNames) {
        Set<String> packages = new HashSet<String>();
        Set<String> desiredPackages;

        List<ApplicationInfo> applicationList = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

        final int count = applicationList.size();
        for (int i = 0; i < count; i++) {
            packages.add(applicationList.get(i).packageName);
        }

        if ((packageNames != null) && (packageNames.length > 0)) {
            desiredPackages = packages;
            // retainAll narrows the same set in place to names found in both; duplicates in
            // packageNames change nothing.
            desiredPackages.retainAll(Arrays.asList(packageNames));
        } else {
            desiredPackages = packages;
        }

        return desiredPackages;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Tries the SIM country, then the network country, then the default locale; the first
     * non-empty value wins.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        final String simCountry = tm.getSimCountryIso();
        if ((simCountry != null) && (simCountry.length() > 0)) {
            // Locale.US keeps upper-casing independent of the device locale, which could map
            // letters such as 'i' differently.
            return simCountry.toUpperCase(Locale.US);
        } else {
            final String networkCountry = tm.getNetworkCountryIso();
            if ((networkCountry != null) && (networkCountry.length() > 0)) {
                return networkCountry.toUpperCase(Locale.US);
            } else {
                return Locale.getDefault().getCountry();
            }
        }
    }

    /**
     * Each constant holds the class name of a vendor home activity; UNKNOWN, with an empty name,
     * is the result when none matches.
     */
    public enum CustomLauncher {
        Sense("com.htc.launcher.Launcher"), LG("com.lge.launcher.Launcher"), UNKNOWN("");

        String launcherClassName;

        CustomLauncher(String launcherClassName) {
            this.launcherClassName = launcherClassName;
        }
    }

    /**
     * Holds the first detection result for the life of the process and is never cleared.
     */
    private static CustomLauncher cachedLauncher;

    public static final CustomLauncher getCustomLauncher(Context context) {
        if (cachedLauncher == null) {
            // Set before the query, so when nothing matches, later calls return UNKNOWN without
            // querying again.
            cachedLauncher = CustomLauncher.UNKNOWN;
            PackageManager pManager = context.getPackageManager();

            // Find the activities that handle the home intent
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_HOME);
            int xFlags = PackageManager.MATCH_DEFAULT_ONLY;

            // MATCH_DEFAULT_ONLY keeps only activities that accept the default category.
            List<ResolveInfo> rList = pManager.queryIntentActivities(mainIntent, xFlags);
            for (ResolveInfo resolveInfo : rList) {
                if (resolveInfo.activityInfo != null) {
                    for (CustomLauncher l : CustomLauncher.values()) {
                        // Matched on the activity's full class name; the first match across all
                        // resolved home activities is cached and returned.
                        if (l.launcherClassName.equals(resolveInfo.activityInfo.name)) {
                            cachedLauncher = l;
                            return l;
                        }
                    }
                }
            }
        }

        return cachedLauncher;
    }

    /**
     * Formats a timestamp relative to now at minute resolution, with abbreviated month, date and
     * year, in the 12- or 24-hour style set on the device.
     */
    public static CharSequence formatRelativeTime(Context context, long dateMillis) {
        final long now = System.currentTimeMillis();

        // A time within the last 24 hours but on another day of the month is moved back to
        // midnight of its own day. Example: now is 09:00 and the date is yesterday 22:00, so 22 h
        // (79,200,000 ms) is subtracted and the span becomes 33 hours, not 11.
        if (now - dateMillis < DateUtils.DAY_IN_MILLIS) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dateMillis);
            if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - cal.get(Calendar.DAY_OF_MONTH) != 0) {
                // Milliseconds since midnight of dateMillis's day in the default time zone; this
                // fits in an int because a day is 86,400,000 ms.
                int unaccountedSince = (cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND))
                        * 1000 + cal.get(Calendar.MILLISECOND);

                dateMillis -= unaccountedSince;
            }
        }

        return DateUtils.getRelativeTimeSpanString(dateMillis, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                | (DateFormat.is24HourFormat(context) ? DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_12HOUR));
    }

    /**
     * Turns a manifest receiver on or off; PackageManager keeps this setting across restarts.
     */
    public static void setReceiverEnabled(Context context, Class<?> receiverClass, boolean enable) {
        Log2.debug(TAG, "Changing state for receiver " + receiverClass.getName() + " to " + String.valueOf(enable));
        ComponentName receiver = new ComponentName(context.getApplicationContext(), receiverClass);

        PackageManager pm = context.getPackageManager();
        int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        // set the state without killing the app
        pm.setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP);
    }

    /**
     * A null active network means no connection, so the result is false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Simple heuristic to figure out if the code is running in an emulator.
     *
     * @return true, if the code is running on the emulator
     */
    public static boolean isEmulator() {
        // Treats any product name containing "sdk" as an emulator. RalneRexApplication uses this to
        // decide on StrictMode.
        return (Build.PRODUCT == null || Build.PRODUCT.contains("sdk"));
    }

    /**
     * Reuses convertView only when its id equals wrapperId, so a recycled view built from another
     * layout is not reused; attachToRoot is false because the adapter adds the view itself.
     */
    public static View getOrInflateView(LayoutInflater inflater, View convertView, ViewGroup parent, int wrapperId, int layoutId) {
        if (convertView == null || convertView.getId() != wrapperId) {
            convertView = inflater.inflate(layoutId, parent, false);
        }
        return convertView;
    }

    public static void copyToClipboard(Context context, String text) {
        // The content ClipboardManager exists from Honeycomb on; older releases use the text
        // variant. The text also serves as the clip's label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager)context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        }
    }

    /**
     * Returns the package that owns a fixed resource id; Resources throws NotFoundException if
     * that id does not exist.
     */
    public static String getResourcePackageName2(Context context) {
        return context.getApplicationContext().getResources().getResourcePackageName(2131361824);
    }

    public static boolean isHoneycombMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }
}

package com.ralnerex.android.commons;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Screen utilities, including methods to retrieve screen size, get screen
 * orientation and lock the orientation of the screen to the current screen
 * orientation.
 */
public final class ScreenUtils {
    
    /**
     * Locks the orientation of the device, to the current orientation. For
     * example, if the device is in landscape mode, its orientation will be
     * locked in landscape mode.
     * 
     * @param activity
     *            the calling activity whose orientation will be locked.
     */
    public static void lockOrientation(Activity activity) {
        // Lock the orientation to the orientation the device is in at config
        // time.
        WindowManager wm = (WindowManager) activity.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        
        // Under Android 2.2+, we can use the getRotation() method in Display to
        // retrieve the Rotation.
        final int rotation;
        // Display.getRotation() exists from API 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            rotation = display.getRotation();
        } else {
            // Older versions only offer getOrientation().
            rotation = display.getOrientation();
        }
        
        // ROTATION_0 and any other unlisted value lock to portrait. ROTATION_90 locks to
        // landscape.
        switch (rotation) {
        case Surface.ROTATION_90:
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
        case Surface.ROTATION_270:
            // The reverse orientation constants exist from API 9. Older versions fall back to the
            // non-reversed orientation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            break;
        case Surface.ROTATION_180:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            break;
        default:
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Returns whether we are in landscape mode or not.
     * 
     * @param activity
     *            the caller activity.
     * @return true if the activity is in landscape mode, false otherwise.
     */
    public static boolean isLandscape(Activity activity) {
        Point size = getScreenSize(activity);
        // A square screen counts as portrait.
        return size.x > size.y;
    }
    
    /**
     * Returns the screen size.
     * 
     * @param activity
     *            the caller activity whose screen will be used to calculate the
     *            size.
     * @return the screen size.
     */
    @SuppressWarnings("deprecation")
    public static Point getScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size;
        // Display.getSize() exists from API 13. Older versions use the deprecated width and height
        // getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            size = new Point();
            display.getSize(size);
        } else {
            size = new Point(display.getWidth(), display.getHeight());
        }
        return size;
    }
    
    /**
     * Converts the density-independent pixel value to pixel.
     * 
     * @param context
     *            the application {@link Context}.
     * @param dp
     *            the dp value.
     * @return the pixel value for the dp.
     */
    public static int dpToPx(Context context, int dp) {
        int px = 0;
        // A null context yields 0 px.
        if (context != null) {
        	Resources r = context.getResources();
        	// The cast truncates. 10 dp at density 1.5 gives 15 px, and 1 dp gives 1.5, which
        	// truncates to 1.
        	px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
        			r.getDisplayMetrics());
        }
        return px;
    }

    /**
     * Returns the number of columns that fit on the screen depending on the
     * screen orientation.
     * 
     * @param landscape
     *            should the latop screen width be use for calculate columnCount
     *            or it should be portrait screen width.
     * @param margin
     *            the total margin for the left and right side of the container.
     * @param padding
     *            the distance between two columns.
     * @param imageSize
     *            the image size to fit in columns.
     * @return the number of columns that fit on the screen depending on the
     *         screen orientation, landscape vs. portrait.
     */
    public static int columnCount(Activity activity, boolean landscape, int margin, int padding,
            int imageSize) {
        
        Point size = getScreenSize(activity);
        int width;
        if (landscape) {
            // The longer side is used for landscape and the shorter for portrait, whatever the
            // current orientation.
            width = size.x > size.y ? size.x : size.y;
        } else {
            width = size.x < size.y ? size.x : size.y;
        }

        // n columns need n*imageSize + (n-1)*padding + margin <= width. Width 480, margin 20,
        // padding 10, imageSize 100 gives 470 / 110 = 4. imageSize + padding must not be 0.
        return (width + padding - margin) /
                (imageSize + padding);
    }
}

package com.ralnerex.android.xms.ui;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ralnerex.android.xms.immersive.ImmersiveMode;

/**
 * Media viewer that hides the system UI shortly after start;
 * clicking the content toggles it.
 */
public abstract class FullscreenMediaViewerActivity extends MediaViewerActivity implements View.OnClickListener {

    private static final String TAG = FullscreenMediaViewerActivity.class.getSimpleName();

    // Controls the visibility of the system UI
    ImmersiveMode mediaHelper;

    // An indicator of whether we should automatically hide the ActionBar
    private final boolean autoHide = true;

    // The delay before hiding the UI controls
    private final int hideDelayMillis = 3000;

    private final boolean showOnStart = true;

    /**
     * Both the status bar and the navigation bar are hidden when the controls hide.
     */
    private final int controlsFlags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    // A handler for delayed execution & queueing jobs
    Handler handler = new Handler();

    // Runnable to hide the navbar after a delay
    Runnable hideRunnable = new FullscreenViewerStopRunnable(this);

    public FullscreenMediaViewerActivity(final int shareType, final String mimeType, final int shareTitleId, final int layoutId) {
        super(shareType, mimeType, shareTitleId, layoutId);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // We can't call requestWindowFeature after having set the content view,
        // so deal with this first.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        // Use a fullscreen window on older platforms.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Subclasses build the view after super.onCreate, so their layout lookups can succeed.
        final View contentView = createContentView();

        mediaHelper = ImmersiveMode.create(this, contentView, controlsFlags);

        mediaHelper.setup();
        mediaHelper.setListener(new FullscreenControlsListener(this));

        contentView.setOnClickListener(this);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created.
        if (showOnStart){
            // The UI hides 100 ms after creation.
            scheduleHide(100);
        }
    }

    /**
     * Schedules a call to hide() in [delay] milliseconds, canceling any
     * previously scheduled calls.
     * @param delay to hide the UI.
     */
    void scheduleHide(int delay) {

        if (autoHide) {
            // Removing first keeps at most one hide pending.
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, delay);
        }
    }

    @Override
    protected void onDestroy() {
        mediaHelper = null;
        super.onDestroy();
    }

    @Override
    public void onClick(final View v) {
        onShown();
    }

    // Toggles the visibility of the system UI.
    protected final void onShown() {
        // A click on the content view toggles the system UI through the immersive helper.
        mediaHelper.toggle();
    }
    protected abstract View createContentView();
}

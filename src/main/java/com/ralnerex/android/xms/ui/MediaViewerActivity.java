/*
 * Base screen that displays one media item named by the intent's data URI, using a layout, a menu
 * and a loadMedia implementation from the subclass. The constructor arguments fix the layout, the
 * menu, and how sharing is labelled. The share item passes the URI, share type and title to
 * ChatHelper.shareMedia, and home closes the screen.
 */
package com.ralnerex.android.xms.ui;

import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.helpers.ChatHelper;
import com.ralnerex.android.xms.ui.base.ActionBarActivity;

public abstract class MediaViewerActivity extends ActionBarActivity {

    private static final String TAG = MediaViewerActivity.class.getSimpleName();

    private final int shareType;

    private final String shareTitle;

    private Uri mediaUri;

    private final int menuResId;

    private final int layoutResId;

    private final FlurryLogger flurryLogger;

    public MediaViewerActivity(final int shareType,
            final String shareTitle,
            final int menuResId,
            final int layoutResId) {
        // Uses the shared logger instance; the five-argument constructor accepts any logger.
        this(shareType, shareTitle, menuResId, layoutResId, FlurryLogger.getInstance());
    }

    public MediaViewerActivity(final int shareType,
            final String shareTitle,
            final int menuResId,
            final int layoutResId,
            final FlurryLogger flurryLogger) {
        this.shareType = shareType;
        this.shareTitle = shareTitle;
        this.menuResId = menuResId;
        this.layoutResId = layoutResId;
        this.flurryLogger = flurryLogger;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);

        mediaUri = getIntent().getData();

        // A missing URI shows an error toast, and calling finish() inside onCreate makes the
        // platform go straight to onDestroy, so onStart and loadMedia do not run.
        if (mediaUri == null) {
            AndroidUtils.showToast(getApplicationContext(), R.string.txt_error_afile);
            finish();
        }
    }

    protected final Uri getMediaUri() {
        return mediaUri;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportMenuInflater().inflate(menuResId, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        boolean result = true;
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.menu_share_view) {
            // Share does nothing while mediaUri is null.
            if (mediaUri != null) {
                ChatHelper.shareMedia(this, mediaUri, shareType, shareTitle);
            }
        } else {
            result = super.onMenuItemSelected(featureId, item);
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the intent data on every start, so returning to the screen loads the media again.
        loadMedia(getIntent().getData());
        flurryLogger.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        flurryLogger.endSession(this);
    }

    /**
     * Subclasses display the media at the given URI; this runs on each onStart.
     */
    protected abstract void loadMedia(Uri dataUri);
}

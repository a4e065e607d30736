/*
 * Shows a received video as a thumbnail and passes playback to an external viewer. loadMedia
 * resolves the content URI to a local file through the XMSMediaManager and draws the thumbnail
 * into imageView, which is looked up in onStart before super.onStart and released in onStop.
 * Playback starts on a tap of the play control or once on resume when EXTRA_AUTO_PLAY is set, and
 * the first playback of a video flagged as unseen logs VIDEO_WATCHED.
 */
package com.ralnerex.android.xms.ui;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ralnerex.android.commons.ImageUtils;
import com.ralnerex.android.commons.MediaType;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.FlurryLogger.EventType;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XMSMediaManager;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.util.Log2;

import java.io.File;
import java.io.FileNotFoundException;

public class VideoViewerActivity extends MediaViewerActivity implements View.OnClickListener {

    public static final String TAG = VideoViewerActivity.class.getSimpleName();
    private ImageView imageView;
    private final FlurryLogger flurryLogger;
    private final XMSMediaManager mediaManager;

    public VideoViewerActivity(final FlurryLogger flurryLogger, final XMSMediaManager mediaManager, final XmsControl xmsControl) {
        super(3, "video/mp4", 2131689478, 2130903150);
        // The default constructor passes null, so setXmsApp is only called when a control is
        // supplied.
        if (xmsControl != null) {
            setXmsApp(xmsControl);
        }
        this.flurryLogger = flurryLogger;
        this.mediaManager = mediaManager;
    }

    public VideoViewerActivity() {
        this(FlurryLogger.getInstance(), XmsControl.getInstance().getLifecycle(), null);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.media_viewer_video_play_pause).setOnClickListener(this);
    }

    @Override
    protected final void loadMedia(final Uri mediaUri) {
        Uri realVideoUri = null;
        final File videoFile = mediaManager.getFileForUri(mediaUri, "video/mp4");
        // If no file is found realVideoUri stays null and is still passed on to setImageFromUri.
        if (videoFile != null) {
            realVideoUri = Uri.fromFile(videoFile);
        } else {
            Log2.logError(TAG, "error fetching file for: " + mediaUri);
        }
        Log2.debug(TAG, "realVideoUri --> " + realVideoUri);

        final BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_play_bg);
        ImageUtils.setImageFromUri(getContentResolver(), imageView, realVideoUri, MediaType.VIDEO,
                true, drawable);
    }

    @Override
    protected void onStart() {
        // Assigned before super.onStart is called, so imageView is already set during the base
        // class's start.
        imageView = (ImageView) (findViewById(R.id.media_viewer_video_image));
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        final boolean autoPlay = getIntent().getBooleanExtra("EXTRA_AUTO_PLAY", false);
        if (autoPlay) {
            // The extra is removed after use, so autoplay happens once and not on every later
            // resume, such as coming back from the viewer.
            getIntent().removeExtra("EXTRA_AUTO_PLAY");
            onShown();
        }
    }

    @Override
    protected void onStop() {
        if (imageView != null) {
            // Dropping the drawable and the view reference lets the thumbnail bitmap be released
            // while stopped; onStart looks the view up again.
            imageView.setImageDrawable(null);
            imageView = null;
        }
        super.onStop();
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.media_viewer_video_play_pause) {
            onShown();
        }
    }

    private void onShown() {
        final Bundle extras = getIntent().getExtras();
        // The unseen flag is removed once logged, so VIDEO_WATCHED is sent at most once per intent
        // however often the video is replayed.
        if (extras != null &&
                extras.getBoolean("EXTRA_VIDEO_WAS_NOT_SEEN")) {
            getIntent().removeExtra("EXTRA_VIDEO_WAS_NOT_SEEN");
            flurryLogger.logEvent(FlurryLogger.EventType.VIDEO_WATCHED);
        }
        // Plays getMediaUri with the intent's own MIME type rather than the local file URI built
        // in loadMedia.
        ImageUtils.openInNativeViewer(this, getMediaUri(), getIntent().getType(), true);
    }
}

/*
 * Base screen for previewing a photo or a video before returning it to the caller. A subclass
 * passes 0 for a photo or 1 for a video to the constructor, and that choice picks the layout, the
 * intent extra that holds the URI, and the analytics event. onCreate opens the home screen instead
 * when the session is unavailable. finishWithResult returns the URI and the media type on the
 * launching intent, together with any extras the subclass supplies.
 */
package com.ralnerex.android.xms.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.ui.base.ActionBarActivity;
import com.ralnerex.util.Log2;

public abstract class MediaPreviewActivity extends ActionBarActivity implements View.OnClickListener {

    private static final String TAG = MediaPreviewActivity.class.getSimpleName();

    /**
     * Fixed at construction; any value other than 0 or 1 makes onCreate throw
     * IllegalArgumentException.
     */
    private final int mediaType;
    /**
     * Read in onCreate from PHOTO_URI or VIDEO_URI, then returned as the result data by
     * finishWithResult.
     */
    protected Uri mediaUri;

    /**
     * Assigned only for video, so it stays null for photos.
     */
    protected ImageView imageView;

    public MediaPreviewActivity(final int mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log2.debug(TAG, "onCreate() started :: Activity == " + this);
        super.onCreate(savedInstanceState);

        // If XmsControl is not available, getInstance throws IllegalStateException. The screen
        // then opens home and skips the rest of its setup.
        try {
            XmsControl.getInstance();
        } catch (final IllegalStateException e) {
            ActivityHelper.openHome((Context) this);
            return;
        }

        // The intent must carry extras here; the URI key and the layout both follow the media
        // type.
        switch (mediaType) {
            case 0:
                setContentView(R.layout.layout_chat_image_preview);
                mediaUri = getIntent().getExtras().getParcelable("PHOTO_URI");
                break;

            case 1:
                setContentView(R.layout.layout_chat_video_preview);
                mediaUri = getIntent().getExtras().getParcelable("VIDEO_URI");
                imageView = (ImageView) findViewById(R.id.image_viewer);
                break;

            default:
                throw new IllegalArgumentException("Incorrect source type selected!");
        }

        // Cancel and share are wired only when both ids exist in the chosen layout.
        final View cancel = findViewById(R.id.login_button);
        final View share = findViewById(R.id.settings_button);
        if (cancel != null && share != null) {
            cancel.setOnClickListener(this);
            share.setOnClickListener(this);
        }

        Log2.debug(TAG, "onCreate() finished :: Activity == " + this);
    }

    @Override
    protected void onResume() {
        Log2.debug(TAG, "onResume() started :: Activity == " + this);
        super.onResume();

        Log2.debug(TAG, "onResume() finished :: Activity == " + this);
    }

    @Override
    protected void onPause() {
        Log2.debug(TAG, "onPause() started :: Activity == " + this);
        super.onPause();

        Log2.debug(TAG, "onPause() finished :: Activity == " + this);
    }

    @Override
    protected void onDestroy() {
        Log2.debug(TAG, "onDestroy() started :: Activity == " + this);
        super.onDestroy();

        Log2.debug(TAG, "onDestroy() finished :: Activity == " + this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryLogger.getInstance().startSession(this);

        // Type 0 logs a photo-preview event and type 1 a video-preview event; other values log
        // nothing.
        switch (mediaType) {
            case 0:
                FlurryLogger.getInstance().logEvent(FlurryLogger.EventType.ACT_PHOTO_PREVIEW);
                break;

            case 1:
                FlurryLogger.getInstance().logEvent(FlurryLogger.EventType.ACT_VIDEO_PREVIEW);
                break;

            default:
        }
    }

    /**
     * Disables cancel and share together, and only when both are present in the layout.
     */
    protected void onShown() {
        final View cancel = findViewById(R.id.login_button);
        final View share = findViewById(R.id.settings_button);
        if (cancel != null && share != null) {
            cancel.setEnabled(false);
            share.setEnabled(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryLogger.getInstance().endSession(this);
    }

    /**
     * Reuses the launching intent as the result, so its original extras go back too, along with
     * MEDIA_SOURCE_TYPE and any extras passed in; a null bundle adds nothing.
     */
    protected final void finishWithResult(final Bundle sharedMediaExtras) {
        final Intent activityResult = getIntent();
        activityResult.setData(mediaUri).putExtra("MEDIA_SOURCE_TYPE", mediaType);
        if (sharedMediaExtras != null) {
            activityResult.putExtras(sharedMediaExtras);
        }
        setResult(RESULT_OK, activityResult);
        finish();
    }
}

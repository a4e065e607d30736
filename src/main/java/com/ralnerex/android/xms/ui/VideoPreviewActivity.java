/*
 * Previews a chosen video before it is returned to the caller: draws its thumbnail with a play
 * overlay, reads MIME type, duration and size from MediaStore, and shows the duration when one is
 * known. The play control opens the video in an external viewer, small_button_3 finishes, and
 * small_button_1 hands the three values back through finishWithResult. imageView and mediaUri come
 * from MediaPreviewActivity.
 */
package com.ralnerex.android.xms.ui;

import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.ralnerex.android.commons.ImageUtils;
import com.ralnerex.android.commons.MediaType;
import com.ralnerex.android.xms.R;
import com.ralnerex.util.Log2;

public class VideoPreviewActivity extends MediaPreviewActivity implements View.OnClickListener {
    private static final String TAG = VideoPreviewActivity.class.getSimpleName();
    private long fileSize;
    private String mimeType;
    private long duration;

    public VideoPreviewActivity() {
        super(1);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageView.setOnClickListener(this);

        // True only when the PREVIOUS_SCREEN_ORIENTATION extra is 1 and MEDIA_SOURCE is "Camera";
        // getExtras is expected to be non-null here.
        final boolean isCameraSource = 1 == getIntent().getExtras().getInt("PREVIOUS_SCREEN_ORIENTATION", -1)
                && "Camera".equals(getIntent().getExtras().getString("MEDIA_SOURCE"));

        final BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_play_bg);
        ImageUtils.setImageFromUri(getContentResolver(), imageView, mediaUri, MediaType.VIDEO,
                isCameraSource, drawable);

        // fetch file info based on given media stream
        final Cursor cursor = MediaStore.Video.query(
                getContentResolver(),
                mediaUri,
                new String[]{
                        MediaStore.Video.VideoColumns.DURATION,
                        MediaStore.Video.VideoColumns.SIZE,
                        MediaStore.Video.VideoColumns.MIME_TYPE
                });

        // If the query returns null or no row, the three fields keep their defaults of null and 0.
        if ((cursor != null) && cursor.moveToFirst()) {
            mimeType = cursor.getString(cursor.getColumnIndex(
                    MediaStore.Video.VideoColumns.MIME_TYPE));
            duration = cursor.getLong(cursor.getColumnIndex(
                    MediaStore.Video.VideoColumns.DURATION));
            fileSize = cursor.getLong(cursor.getColumnIndex(
                    MediaStore.Video.VideoColumns.SIZE));
            Log2.debug(TAG, "Video file size == " + fileSize);
        }
        if (cursor != null) {
            cursor.close();
        }

        // A missing or zero duration from MediaStore is retried through
        // ImageUtils.getVideoDuration.
        if (duration <= 0) {
            Log2.debug(TAG, "Oops...no duration for the previewVideo, duration:" + duration + ", ...trying retrieve the duration in another way.");
            duration = ImageUtils.getVideoDuration(getApplicationContext(), mediaUri);
        }

        if (duration > 0) {
            final TextView textView = (TextView) findViewById(R.id.media_preview_video_duration);
            textView.setVisibility(View.VISIBLE);
            // Duration is in milliseconds and formatElapsedTime takes seconds: 95000 becomes 95,
            // shown as "01:35".
            textView.setText(DateUtils.formatElapsedTime(duration / 1000));
        }
    }

    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        if (id == R.id.media_preview_video_play_pause) {
            ImageUtils.openInNativeViewer(this, mediaUri, "video/*", true);
        } else if (id == R.id.small_button_3) {
            finish();
        } else if (id == R.id.small_button_1) {
            // The play control is disabled before the result goes back so the video cannot be
            // reopened in the meantime.
            onShown();
            final Bundle data = new Bundle();
            data.putString("MEDIA_PARAM_CONTENT_TYPE", mimeType);
            data.putLong("MEDIA_PARAM_DURATION", duration);
            data.putLong("MEDIA_PARAM_FILE_SIZE", fileSize);
            // The caller receives MEDIA_PARAM_CONTENT_TYPE, MEDIA_PARAM_DURATION and
            // MEDIA_PARAM_FILE_SIZE; these are null or 0 when neither lookup found them.
            finishWithResult(data);
        }
    }

    @Override
    protected final void onShown() {
        super.onShown();
        final View imageView = findViewById(R.id.media_preview_video_play_pause);
        if (imageView != null) {
            imageView.setEnabled(false);
        }
    }
}

/*
 * Shows one image fullscreen in a zoomable touch view, giving the fullscreen base viewer the
 * content view and media loading it calls for; createContentView finds the image view, fits it to
 * the screen and adds a single-tap listener, loadMedia sets the picture from a URI, and onStop
 * clears the drawable.
 */
package com.ralnerex.android.xms.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;

import com.ralnerex.android.xms.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

/**
 * A thin wrapper around the photo viewing activity.
 */
public class FullscreenPhotoViewerActivity extends FullscreenMediaViewerActivity {

    @SuppressWarnings("UnusedDeclaration")
    static final String TAG = FullscreenPhotoViewerActivity.class.getSimpleName();

    private ImageViewTouch imageView;

    public FullscreenPhotoViewerActivity() {
        super(1, "image/jpeg", 2131689478, R.layout.photo_viewer);

    }

    @Override
    protected final View createContentView() {
        imageView = (ImageViewTouch) findViewById(R.id.image);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        imageView.setSingleTapListener(new FullscreenPhotoZoomListener(this));
        return imageView;
    }

    @Override
    protected final void loadMedia(final Uri uri) {

        imageView.setImageURI(uri);

        BitmapDrawable d;
        d = (BitmapDrawable)imageView.getDrawable();
        // A null drawable leaves the view as setImageURI left it; otherwise its bitmap is set
        // again through setImageBitmap.
        if (d != null) {
            final Bitmap bm = d.getBitmap();
            imageView.setImageBitmap(bm);
        }
    }

    @Override
    protected void onStop() {

        // The view is null if createContentView has not yet run.
        if (imageView != null) {
            // Let go of the underlying resources
            imageView.setImageDrawable(null);
        }
        super.onStop();
    }
}

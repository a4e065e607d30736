/*
 * Shows a contact's large profile picture over a dimmed backdrop, zooming it out of and back into
 * the on-screen rectangle it was opened from. start packs that rectangle and the current
 * orientation into the intent. onCreate loads the bitmap, from saved state when there is one, and
 * sizes the image view. On a fresh start with animations enabled, it leaves the entry animation to
 * a pre-draw listener. animateIn and animateOut share startX, startY and the start scales, and
 * back presses go through animateOut. Without animation support the picture simply appears and
 * closes.
 */
package com.ralnerex.android.xms.ui;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;

public class ProfilePictureViewActivity extends Activity {

    ImageView imageView;
    FrameLayout container;
    int startX;
    int startY;
    float startScaleX;
    float startScaleY;
    int targetHeight;
    int targetWidth;
    ColorDrawable backgroundDrawable;

    private Bitmap profileBitmap;
    private int orientation;
    /**
     * Static, and reassigned from the thumb_item_width dimension on each onCreate.
     */
    private static int thumbnailMaxWidth;

    private static final TimeInterpolator interpolator = new DecelerateInterpolator();
    /**
     * The entry and exit animations rely on ViewPropertyAnimator, available from Honeycomb MR1, so
     * this flag gates them.
     */
    private static final boolean animationsEnabled = AndroidUtils.isHoneycombMr1OrLater();


    View.OnTouchListener touchListener = new ProfilePictureTouchListener(this);


    /**
     * left, top, width and height describe where the thumbnail sits. The orientation is recorded
     * so animateOut can tell whether the screen has rotated since.
     */
    public static void start(Context context, String contactId, int left, int top, int width, int height) {
        int orientation = context.getResources().getConfiguration().orientation;
        Intent intent = new Intent(context, ProfilePictureViewActivity.class);
        intent.putExtra("CONTACT_ID", contactId)
                .putExtra("com.ralnerex.android.xms.ui.orientation", orientation).putExtra("com.ralnerex.android.xms.ui.left", left)
                .putExtra("com.ralnerex.android.xms.ui.top", top).putExtra("com.ralnerex.android.xms.ui.width", width)
                .putExtra("com.ralnerex.android.xms.ui.height", height);
        context.startActivity(intent);
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_picture_view_activity);

        thumbnailMaxWidth = getResources().getDimensionPixelSize(R.dimen.thumb_item_width);

        imageView = (ImageView) findViewById(R.id.contact_image);
        container = (FrameLayout) findViewById(R.id.container);

        Bundle extras = getIntent().getExtras();
        int top = extras.getInt("com.ralnerex.android.xms.ui.top");
        int left = extras.getInt("com.ralnerex.android.xms.ui.left");
        int width = extras.getInt("com.ralnerex.android.xms.ui.width");
        int height = extras.getInt("com.ralnerex.android.xms.ui.height");
        String contactId = extras.getString("CONTACT_ID");
        orientation = extras.getInt("com.ralnerex.android.xms.ui.orientation");

        if (savedInstanceState != null) {
            // A bitmap saved by onSaveInstanceState is reused, so a configuration change does not
            // fetch it again. profileBitmap must be non-null after this, since its width is read
            // below.
            profileBitmap = savedInstanceState.getParcelable("profile_image");
        }
        if (profileBitmap == null) {
            profileBitmap = XmsControl.getInstance().getDataManager().getPicture(contactId, "large");
        }
        Resources res = getResources();
        BitmapDrawable drawable = new BitmapDrawable(res, profileBitmap);

        // Pictures narrower than the thumb width are scaled up to that width, keeping the aspect
        // ratio, and centred. For example, 100 x 150 with a 200 px thumb width gives a ratio of
        // 2.0 and a 200 x 300 view. Wider pictures fill the container.
        if (profileBitmap.getWidth() < thumbnailMaxWidth) {
            targetWidth = thumbnailMaxWidth;
            float ratio = (float) targetWidth / profileBitmap.getWidth();
            targetHeight = (int) (profileBitmap.getHeight() * ratio);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(targetWidth, targetHeight);
            layoutParams.gravity = Gravity.CENTER;
            imageView.setLayoutParams(layoutParams);
        } else {
            targetHeight = FrameLayout.LayoutParams.MATCH_PARENT;
            targetWidth = FrameLayout.LayoutParams.MATCH_PARENT;
        }

        imageView.setImageDrawable(drawable);

        // A translucent black backdrop whose alpha animateIn and animateOut animate.
        backgroundDrawable = new ColorDrawable(0xdf000000);
        container.setBackgroundDrawable(backgroundDrawable);

        if (animationsEnabled) {
            // On a fresh start, the entry animation waits for a pre-draw listener that is given
            // the launch rectangle. Touch listeners are set here only after a restore or when
            // animations are off.
            if (savedInstanceState == null) {
                imageView.getViewTreeObserver().addOnPreDrawListener(
                        new ProfilePictureLayoutListener(this, left, top, width, height));
            } else {
                // restore attached listener after configuration change
                imageView.setOnTouchListener(touchListener);
                container.setOnTouchListener(touchListener);
            }
        } else {
            imageView.setOnTouchListener(touchListener);
            container.setOnTouchListener(touchListener);
        }
    }


    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (profileBitmap != null) {
            outState.putParcelable("profile_image", profileBitmap);
        }
    }


    public final void animateIn() {

        // The pivot is the top-left corner, so scale and translation together place the view over
        // the thumbnail's rectangle before it grows back to full size in 500 ms.
        imageView.setPivotX(0);
        imageView.setPivotY(0);
        imageView.setScaleX(startScaleX);
        imageView.setScaleY(startScaleY);
        imageView.setTranslationX(startX);
        imageView.setTranslationY(startY);
            
        // now animate back to center
        imageView
                .animate()
                .setDuration(500)
                .scaleX(1.0F)
                .scaleY(1.0F)
                .translationX(0)
                .translationY(0)
                .setInterpolator(interpolator)
                .setListener(new ProfilePictureTouchRestoreListener(this));

        // Fades the backdrop in over the same 500 ms.
        ObjectAnimator anim = ObjectAnimator.ofInt(backgroundDrawable, "alpha", new int[] { 0, 255 } );
        anim.setDuration(500);
        anim.start();
        
    }


    public void onBackPressed() {
        animateOut();
    }


    /**
     * With animations on, the default window transition is suppressed because the view animation
     * has already played the exit.
     */
    public void finish() {
        super.finish();
        if (animationsEnabled) {
            overridePendingTransition(0, 0);
        }
    }


    final void animateOut() {

        if (animationsEnabled) {

            ProfilePictureFinisher finishRunner = new ProfilePictureFinisher(this);
            final boolean orientationChanged;

            // If the device has rotated since launch, the thumbnail rectangle no longer applies.
            // The image then shrinks about its own centre and fades out instead of flying back.
            if (getResources().getConfiguration().orientation != orientation) {
                orientationChanged = true;
                imageView.setPivotX(imageView.getWidth() / 2);
                imageView.setPivotY(imageView.getHeight() / 2);
                startX = 0;
                startY = 0;
            } else {
                orientationChanged = false;
            }

            // animate the image back to its original position
            ViewPropertyAnimator animator = imageView.animate()
                    .setDuration(500)
                    .scaleX(startScaleX)
                    .scaleY(startScaleY)
                    .translationX(startX)
                    .translationY(startY)
                    .setListener(new ProfilePictureTouchDisableListener(this, finishRunner));

            if (orientationChanged)
                animator.alpha(0.0f);

            // Fades the backdrop to transparent alongside the image.
            ObjectAnimator bgAnim = ObjectAnimator.ofInt(backgroundDrawable, "alpha", new int[] { 0 } );
            bgAnim.setDuration(500);
            bgAnim.start();
        } else {
            finish();
        }
    }
}

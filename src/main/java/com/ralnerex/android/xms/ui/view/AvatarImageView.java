package com.ralnerex.android.xms.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A contact picture. It can draw a small badge in its bottom right corner (SMS forwarding or
 * co-branding, set through any of the overlay setters), a theme badge in its top right corner,
 * and shows deleted contacts in grey.
 */
public class AvatarImageView extends ImageView {
    private Drawable overlay;
    private Drawable themeOverlay;

    public AvatarImageView(final Context context) {
        super(context);
    }

    public AvatarImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void setOverlay(final boolean show, final Drawable drawable) {
        overlay = show ? drawable : null;
        invalidate();
    }

    public final void setSmsIndicator(final boolean show, final Drawable drawable) {
        setOverlay(show, drawable);
    }

    public final void showPlaceholder(final boolean show, final Drawable drawable) {
        setOverlay(show, drawable);
    }

    public final void setThemeOverlay(final boolean show, final Drawable drawable) {
        themeOverlay = show ? drawable : null;
        invalidate();
    }

    public final void setDeleted(final boolean deleted) {
        if (deleted) {
            final ColorMatrix grey = new ColorMatrix();
            grey.setSaturation(0f);
            setColorFilter(new ColorMatrixColorFilter(grey));
        } else {
            clearColorFilter();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (overlay != null) {
            final int w = Math.min(overlay.getIntrinsicWidth(), getWidth() / 2);
            final int h = Math.min(overlay.getIntrinsicHeight(), getHeight() / 2);
            overlay.setBounds(getWidth() - w, getHeight() - h, getWidth(), getHeight());
            overlay.draw(canvas);
        }
        if (themeOverlay != null) {
            final int w = Math.min(themeOverlay.getIntrinsicWidth(), getWidth() / 2);
            final int h = Math.min(themeOverlay.getIntrinsicHeight(), getHeight() / 2);
            themeOverlay.setBounds(getWidth() - w, 0, getWidth(), h);
            themeOverlay.draw(canvas);
        }
    }
}

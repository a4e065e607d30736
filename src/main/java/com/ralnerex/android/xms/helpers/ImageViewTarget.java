/*
 * Puts a bitmap into an ImageView, or shows the empty-avatar drawable when the placeholder is
 * enabled and the view has nothing shown. Equality and hashing use only the target class and the
 * view, so two targets for the same view and class are equal even when their usePlaceholder values
 * differ.
 */
package com.ralnerex.android.xms.helpers;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.ralnerex.android.xms.R;
import com.squareup.picasso.r;

public final class ImageViewTarget implements r {

	private final ImageView imageView;
	/**
	 * Must not be null, because hashCode and equals call methods on it directly.
	 */
	private final Class<?> targetClass;
	private final boolean usePlaceholder;

	public ImageViewTarget(ImageView imageView, Class<?> targetClass,
			boolean usePlaceholder) {
		this.targetClass = targetClass;
		this.imageView = imageView;
		this.usePlaceholder = usePlaceholder;
	}

	@Override
	public void a(Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
	}

	@Override
	public void a() {
		// Leaves an image that is already shown in place, so the placeholder never replaces a
		// picture.
		if (usePlaceholder && imageView.getDrawable() == null) {
			imageView.setImageResource(R.drawable.avatar_empty_medium);
		}
	}

	@Override
	public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + targetClass.hashCode();
        result = prime * result + ((imageView == null) ? 0 : imageView.hashCode());
        return result;
	}

	/**
	 * Two targets are equal when they share the target class and the image view.
	 */
	 @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ImageViewTarget other = (ImageViewTarget) obj;
        if (!targetClass.equals(other.targetClass)) {
            return false;
        }
        if (imageView == null) {
            if (other.imageView != null) {
                return false;
            }
        } else if (!imageView.equals(other.imageView)) {
            return false;
        }
        return true;
    }
}

package com.ralnerex.android.xms.ui.movables;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.ralnerex.android.xms.ui.SelectStampActivity;

/**
 * A movable for stamps. Knows only the index of the image to be displayed.
 */
public final class StampMovable extends Movable {

	private final int imageIndex;
	/**
	 * Unscaled image size. It is loaded once and refreshed by every getBitmap.
	 */
	private Point size;
	private final BitmapProvider provider;

	public StampMovable(final MovableManager manager, final int imageIndex,
			final int x, final int y, final String text,
			final SelectStampActivity.StampCategory category,
			final BitmapProvider provider) {
		super(manager, x, y, text, category);
		this.imageIndex = imageIndex;
		this.provider = provider;
	}

	/**
	 * Returns the exact width of the stamp
	 *
	 * @note Is an expensive operation since it loads the stamp image to determine its size.
	 */
	@Override
	public int getWidth2() {
		if (size == null) {
			loadSize();
		}
		// getScale may compute the fit scale, which loads the image again.
		return (int) (size.x * super.getScale());
	}

	/**
	 * Returns the exact height of the stamp.
	 *
	 * @note Is an expensive operation since it loads the stamp image to determine its size.
	 */
	@Override
	public int getHeight2() {
		if (size == null) {
			loadSize();
		}
		return (int) (size.y * super.getScale());
	}

	/**
	 * The provider must return a bitmap here; null would throw.
	 */
	private void loadSize() {
		Bitmap bmp = provider.loadBitmap(imageIndex);
		this.size = new Point(bmp.getWidth(), bmp.getHeight());
	}

	@Override
	public Bitmap getBitmap() {
		Bitmap bmp = provider.loadBitmap(imageIndex);
		this.size = new Point(bmp.getWidth(), bmp.getHeight());
		return bmp;
	}

}

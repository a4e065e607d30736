package com.ralnerex.android.xms.ui.movables;

import android.graphics.Bitmap;

/**
 * MovableManager passes -1 for the background. Other indices select stamp images.
 */
public interface BitmapProvider {

	/**
	 * Loads the bitmap for the given index; may return null
	 */
	Bitmap loadBitmap(int imageIndex);

}

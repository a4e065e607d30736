package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Adapter: picasso's Target under the obfuscated name the code uses: a(bitmap) is called when the
 * bitmap is loaded, a() when the load fails.
 */
public interface r extends Target {

    void a(Bitmap bitmap);

    void a();

    @Override
    default void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        a(bitmap);
    }

    @Override
    default void onBitmapFailed(Drawable errorDrawable) {
        a();
    }

    @Override
    default void onPrepareLoad(Drawable placeHolderDrawable) {
    }
}

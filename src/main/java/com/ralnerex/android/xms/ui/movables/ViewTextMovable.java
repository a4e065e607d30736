/*
 * Produces a stamp bitmap by inflating a layout, putting the text and asset typeface into its
 * TextView and drawing the view at its natural size. Rendering measures the view with unspecified
 * limits, lays it out at the origin and draws it into an ARGB bitmap held through a weak
 * reference. getBitmap renders again after the reference is cleared. setText renders before
 * notifying. Scale limits are derived from the manager width in computeFitScale, which also starts
 * the stamp at its minimum scale.
 */
package com.ralnerex.android.xms.ui.movables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.ui.SelectStampActivity.StampCategory;

import java.lang.ref.WeakReference;

/**
 * This Movable relies on a TextView installed over a container to produce
 * bitmap to be edited. Shares a pattern with {@link TypefaceTextMovable} much.
 */
public final class ViewTextMovable extends Movable implements Labelled
{
    private final View view;
    private final TextView textView;

    private WeakReference<Bitmap> cachedBitmap;
    private String text;

    /**
     * Per instance, so each stamp keeps the limits set by its own computeFitScale.
     */
    private float minScale = 0.2f;
    private float maxScale = 1f;

    public ViewTextMovable(MovableManager movableManager, Context context, int layoutId, String text, String fontAssetPath, int textSize,
            int shape, int maskId, String label, StampCategory category)
    {
        super(movableManager, shape, maskId, label, category);
        final Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetPath);
        this.text = text;
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        paint.setDither(true);
        setShape(2);

        view = LayoutInflater.from(context).inflate(layoutId, null);
        textView = (TextView) view.findViewById(R.id.text);
        textView.setTypeface(typeface);
    }

    @Override
    public int getWidth2()
    {
        return (int) (getBitmap().getWidth() * getScale());
    }

    @Override
    public int getHeight2()
    {
        return (int) (getBitmap().getHeight() * getScale());
    }

    @Override
    public Bitmap getBitmap()
    {
        Bitmap bitmap = (cachedBitmap == null) ? null : cachedBitmap.get();
        if (bitmap == null)
        {
            bitmap = renderView();
        }

        return bitmap;
    }

    private Bitmap renderView()
    {
        textView.setText(text);
        int UNSPECIFIED = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Unspecified specs let the view take exactly the size its text needs; the bitmap uses
        // that size.
        view.measure(UNSPECIFIED, UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        // Caching here lets both getBitmap and setText fill the weak cache.
        cachedBitmap = new WeakReference<Bitmap>(bitmap);
        return bitmap;
    }

    @Override
    public final String getText()
    {
        return text;
    }

    @Override
    public void setText(final String newText)
    {
        this.text = newText;
        renderView();
        notifyBitmapChanged();
    }

    @Override
    protected final void computeFitScale()
    {
        // derive the scale limits from the manager width
        float min = (2 * manager.getWidth()) / 3f;
        float max = manager.getWidth() * 2f;
        if (min > getBitmap().getWidth())
        {
            // Limits example: a manager width of 300 gives min 200 and max 600. A 100 px bitmap
            // yields 100 / 200 = 0.5 here and 600 / 100 = 6 below. A 400 px bitmap yields 200 /
            // 400 = 0.5 and 600 / 400 = 1.5.
            minScale = getBitmap().getWidth() / min;
        }
        else
        {
            minScale = min / getBitmap().getWidth();
        }

        if (max > getBitmap().getWidth())
        {
            maxScale = max / getBitmap().getWidth();
        }
        else
        {
            maxScale = getBitmap().getWidth() / max;
        }

        // The stamp starts at the lower limit just computed.
        setScale(minScale);
    }

    @Override
    protected final float getMinScale()
    {
        return minScale;
    }

    @Override
    protected final float getMaxScale()
    {
        return maxScale;
    }
}

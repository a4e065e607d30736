/*
 * Builds a stamp bitmap by setting the message in a typeface loaded from assets. The stamp image
 * is drawn stretched over the whole bitmap. Short single words are laid out at their natural
 * width. Longer text is narrowed or widened for up to five passes until the ratio of longest line
 * to height is within 25 percent of a target ratio. Padding around the text is derived from its
 * size. The bitmap is kept through a weak reference: getBitmap re-renders it after collection, and
 * setText renders it again before notifying.
 */
package com.ralnerex.android.xms.ui.movables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.ralnerex.android.xms.ui.SelectStampActivity.StampCategory;

import java.lang.ref.WeakReference;

/**
 * This Movable uses Android's internal text rendering logic to create bitmap that contains user-defined message.
 * 
 */
public final class TypefaceTextMovable extends Movable implements Labelled
{
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Context context;

    private WeakReference<Bitmap> cachedBitmap;
    private final Typeface typeface;
    private final int textSize;
    private final int resId;
    private String text;

    public TypefaceTextMovable(MovableManager movableManager, Context context, int resId, String text, String fontAssetPath, int textSize,
            int shape, int maskId, String label, StampCategory category)
    {
        super(movableManager, shape, maskId, label, category);
        this.resId = resId;
        this.context = context;
        // The text size is clamped to at least 16.
        this.textSize = Math.max(16, textSize);
        this.typeface = Typeface.createFromAsset(context.getAssets(), fontAssetPath);
        this.text = text;
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    private Bitmap renderBitmap()
    {
        final StaticLayout layout;
        final String text2 = text;
        final Bitmap stampBitmap;
        final TextPaint textPaint = new TextPaint();

        textPaint.setTypeface(typeface);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);

        Rect textRect = new Rect();
        textPaint.getTextBounds(text2, 0, text2.length(), textRect);

        // Starts with the single-line width plus 40 px of slack.
        final int desiredSize = textRect.width() + 40;
        String trimmed = text2.trim();
        // Trimmed text under 15 characters with no space stays on one centred line.
        if ((trimmed.length() < 15) && (trimmed.lastIndexOf(' ') < 0))
        {
            layout = new StaticLayout(trimmed, textPaint, desiredSize, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        }
        else
        {
            // narrow or widen the layout until its aspect ratio is close to the target ratio
            boolean oscillate = true;
            int oscillateCount = 5;
            int prevWidth = desiredSize;
            int minWidth = 0;
            StaticLayout staticLayout = null;
            int width = desiredSize;
            while (oscillate && (oscillateCount > 0))
            {
                staticLayout = new StaticLayout(trimmed, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
                final float ratio = measureLongestLine(staticLayout) / staticLayout.getHeight();
                final float targetRatio = 1.4957983f;
                // A ratio more than 1.25 times away from the target on either side triggers
                // another pass.
                if (Math.max(targetRatio, ratio) / Math.min(targetRatio, ratio) > 1.25)
                {
                    if (ratio > targetRatio)
                    {
                        // Too wide: the width halves toward minWidth, e.g. 500 with minWidth 0
                        // becomes 250, and 500 becomes the upper bound.
                        int mid = minWidth + ((width - minWidth) / 2);
                        prevWidth = width;
                        width = mid;
                    }
                    else
                    {
                        // Too tall: the current width becomes the lower bound and the next width
                        // is midway to the upper bound, e.g. 250 and 500 give 375.
                        int mid = (prevWidth + width) / 2;
                        minWidth = width;
                        width = mid;
                    }
                }
                else
                {
                    oscillate = false;
                }
                oscillateCount--;
            }
            layout = staticLayout;
        }

        final int textWidth = (int) measureLongestLine(layout);
        final int textHeight = layout.getHeight() + 20;

        // Padding example: a text width of 120, text size 30 and layout height 40 give spacingX
        // min(100, max(80, 60)) = 80 and spacingY max(45, 40) = 45, so the bitmap is 200x105.
        final int spacingX = Math.min(100, Math.max(2 * textWidth / 3, textSize * 2));
        final int spacingY = Math.max(3 * textHeight / 4, 4 * textSize / 3);
        final int width = textWidth + spacingX;
        final int height = textHeight + spacingY;

        stampBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Bitmap src = BitmapFactory.decodeResource(context.getResources(), resId);

        final Canvas canvas = new Canvas(stampBitmap);
        if (src != null)
        {
            // A null clip source rect with the full canvas bounds stretches the stamp image over
            // the whole bitmap.
            canvas.drawBitmap(src, null, canvas.getClipBounds(), paint);
        }
        // Shifts x by the unused layout width so the centred text falls in the middle; y uses 5/12
        // of the vertical padding, e.g. 18 px for 45.
        canvas.translate((spacingX - (layout.getWidth() - textWidth)) / 2, 5 * spacingY / 12);
        layout.draw(canvas);
        return stampBitmap;
    }

    private static float measureLongestLine(Layout layout)
    {
        // Starting at -1 means the first line's width always replaces it.
        float longestLine = -1;

        for (int lineIndex = layout.getLineCount() - 1; lineIndex >= 0; lineIndex--)
        {
            if (layout.getLineWidth(lineIndex) > longestLine)
            {
                longestLine = layout.getLineWidth(lineIndex);
            }
        }
        return longestLine;
    }

    @Override
    public int getWidth2()
    {
        // Reports the rendered width times the current scale; it triggers rendering if no bitmap
        // is cached.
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
            bitmap = renderBitmap();
            cachedBitmap = new WeakReference<Bitmap>(bitmap);
        }
        return bitmap;
    }

    private void updateBitmap()
    {
        cachedBitmap = new WeakReference<Bitmap>(renderBitmap());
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
        updateBitmap();
        notifyBitmapChanged();
    }

    @Override
    protected final void computeFitScale()
    {
        setScale(1);
    }

    @Override
    protected final float getMinScale()
    {
        return 0.5f;
    }

    @Override
    protected final float getMaxScale()
    {
        return 2f;
    }
}

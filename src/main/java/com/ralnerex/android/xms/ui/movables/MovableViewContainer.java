/*
 * Lays out a background image and the movable views over it at one shared scale. The scale fits
 * the source into the container and is never above 1. In onMeasure the scale and a centring origin
 * are computed. A changed layout then rescales the background bitmap, which onDraw paints at the
 * origin. As a MovableManager listener it adds, removes and raises TouchMovableView children for
 * movables. setMovableSource must come before the first measure, since later steps dereference the
 * source.
 */
package com.ralnerex.android.xms.ui.movables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Container that draws a scaled background and hosts the movable views.
 * 
 */
public class MovableViewContainer extends FrameLayout implements MovableManagerListener
{
    private MovableManager movableSource;
    private OnLongClickListener longClickListener;
    private MovableListener movableListener;

    private Bitmap bitmap;
    private float scale = 1.0f;
    private final PointF origin;

    public MovableViewContainer(Context context)
    {
        super(context);
        // FrameLayout skips onDraw by default; this enables it so the background is painted.
        setWillNotDraw(false);
        origin = new PointF();
    }

    public MovableViewContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setWillNotDraw(false);
        origin = new PointF();
    }

    public final void setMovableSource(MovableManager movableSource)
    {
        this.movableSource = movableSource;
        this.movableSource.addListener(this);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener)
    {
        // The listener is kept for movable views added later instead of being set on the container
        // itself.
        longClickListener = listener;
    }

    public final void setMovableListener(MovableListener listener)
    {
        movableListener = listener;
    }
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // fit into canvas
        final float widthScale = (float) width / movableSource.getWidth();
        final float heightScale = (float) height / movableSource.getHeight();
        // The smaller ratio wins, e.g. 480x800 for a 960x1280 source gives 0.5 and 0.625, so the
        // scale is 0.5.
        scale = Math.min(heightScale, widthScale);
        if (scale > 1)
        {
            scale = 1;
        }

        setMeasuredDimension(width, height);

        Rect bounds = movableSource.getBounds();
        // Centres the scaled bounds: 960x1280 bounds at a 0.5 scale in 480x800 give an origin of
        // (0, 80).
        origin.x = (width / 2f) - ((bounds.width() * scale) / 2);
        origin.y = (height / 2f) - ((bounds.height() * scale) / 2);
    }

    public final void recycleBitmap()
    {
        if (bitmap != null)
        {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public final RectF getMovableBounds()
    {
        Rect bounds = movableSource.getBounds();
        // The result is in container pixels, with the same origin and scale used for drawing.
        return new RectF(origin.x, origin.y, origin.x + (bounds.width() * scale), origin.y + (bounds.height() * scale));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (bitmap != null)
        {
            canvas.drawBitmap(bitmap, origin.x, origin.y, null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // The background is reloaded only when the size or position changed, so plain relayouts
        // keep the current bitmap.
        if (changed)
        {
            Bitmap bitmapSource = movableSource.loadBackground();
            if (bitmapSource != null)
            {
                recycleBitmap();
                bitmap = Bitmap.createScaledBitmap(bitmapSource, (int) (movableSource.getWidth() * scale), (int) (movableSource.getHeight() * scale), true);
                // The source is recycled only if scaling produced a new bitmap, so the bitmap
                // being drawn is never recycled.
                if (!bitmap.equals(bitmapSource))
                {
                    bitmapSource.recycle();
                }
            }
        }
    }

    @Override
    public final void onMovableAdded(Movable movable)
    {
        // Each view receives the current scale and origin.
        final TouchMovableView view = new TouchMovableView(getContext(), movable, scale, origin);
        movable.setListener(view);
        movable.center();

        view.setOnLongClickListener(longClickListener);
        view.setTouchListener(movableListener);

        addView(view);
        // Selects the new view; getSelectedView returns the first selected child in child order.
        view.setSelected(true);
    }

    @Override
    public final void onMovableRemoved(Movable movable)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if ((child instanceof TouchMovableView) && ((MovableView) child).getMovable().equals(movable))
            {
                removeView(child);
                // Only the first matching view is removed.
                break;
            }
        }
        invalidate();
    }

    public final View getSelectedView()
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child.isSelected())
            {
                return child;
            }
        }
        return null;
    }

    @Override
    public final void onMovableMoved(Movable movable)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if ((child instanceof MovableView) && ((MovableView) child).getMovable().equals(movable))
            {
                // Moving the child to the end of the order draws it above the others.
                bringChildToFront(child);
                invalidate();
                break;
            }
        }
    }
}

/*
 * Shades the part of the view to the right of the given percentage with a translucent fill and
 * leaves the left part undrawn.
 */
package com.ralnerex.android.xms.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ProgressBarView extends View {
    /**
     * setAlpha in onDraw replaces whatever alpha these color constants carry.
     */
    private final static int COLOR = 0x00a4ff;
    private final static int COLOR_ALTERNATE = 0xFFFFFF;
    private final static int ALPHA = 127;

    private int percentage;
    private boolean alternateMode = false;

    public ProgressBarView(Context context) {
        super(context);
    }

    public ProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param percentage
     *            the percentage to set this bar to. Range 0-100
     */
    public void setPercentage(int percentage) {
        // Values outside 0 to 100 throw. A valid value calls postInvalidate, which can be called
        // from any thread.
        if (percentage < 0 || percentage > 100) {
            throw new IllegalArgumentException("Percentage < 0 or > 100");
        } else {
            this.percentage = percentage;
            postInvalidate();
        }
    }

    public void setAlternate(boolean alternateMode) {
        this.alternateMode = alternateMode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint p = new Paint();
        p.setColor(alternateMode ? COLOR_ALTERNATE : COLOR);
        p.setAlpha(ALPHA);
        p.setStyle(Paint.Style.FILL);

        // Example: a width of 200 and a percentage of 25 give left = 50, so x from 50 to 200 is
        // shaded and 0 to 50 stays clear.
        int left = getWidth() * percentage / 100;
        Rect progressBarRect = new Rect(left, 0, getWidth(), getHeight());
        canvas.drawRect(progressBarRect, p);
    }
}

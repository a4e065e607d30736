/*
 * Turns one matched smiley code into an ImageSpan, loading each drawable once and reusing it from
 * the manager's cache afterwards.
 */
package com.ralnerex.android.xms.smiley;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.ImageSpan;

final class ImageSpanReplacer implements SpanReplacer {
    final SmileyManager manager;

    ImageSpanReplacer(SmileyManager manager) {
        this.manager = manager;
    }

    @Override
    public final boolean replace(Editable text, String match, int start, int end) {
        // An unknown code returns false without touching the text.
        Integer resId = manager.codeToResId.get(match);
        if (resId != null) {
            ImageSpan[] spans = text.getSpans(start, end, ImageSpan.class);
            // A range already covered by an ImageSpan is left alone, so applying smileys twice to
            // the same text adds no second image.
            boolean spaceAvailable = (spans == null || spans.length == 0);
            if (spaceAvailable) {
                try {
                    BitmapDrawable resDrawable = manager.drawableCache.get(resId);
                    if (resDrawable == null) {
                        // getDrawable throws Resources.NotFoundException for a missing resource,
                        // for example a code whose getIdentifier lookup gave 0; the catch then
                        // reports the match as not replaced.
                        resDrawable = (BitmapDrawable) manager.resources.getDrawable(resId);
                        resDrawable.setFilterBitmap(true);
                        resDrawable.setAntiAlias(true);
                        // A 21 dp square in pixels: at density 2.0 the bounds are 42 by 42. The
                        // cached instance is shared by every span that uses it.
                        resDrawable.setBounds(0, 0, (int) (manager.density * 21), (int) (manager.density * 21));
                        manager.drawableCache.put(resId, resDrawable);
                    }
                    text.setSpan(new ImageSpan(resDrawable), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return true;
                } catch (Resources.NotFoundException e) {
                    // Failed to retrieve smiley!
                }
            }
        }
        return false;
    }
}

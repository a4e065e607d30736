/*
 * Ignores requests to become pressed while its parent view is already pressed, so a press on the
 * parent does not also press this layout.
 */
package com.ralnerex.android.gambiarras;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A {@link RelativeLayout} that does not take over the pressed state of its parent.
 */
public class NoParentPressRelativeLayout extends RelativeLayout {
    @SuppressWarnings({"UnusedDeclaration"})
    public NoParentPressRelativeLayout(Context context) {
        super(context);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public NoParentPressRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public NoParentPressRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setPressed(boolean pressed) {
        // Clearing the pressed state always goes through; setting it is dropped while the parent
        // is pressed. The cast requires the parent to be a View.
        if (!pressed || !((View) getParent()).isPressed()) {
            super.setPressed(pressed);
        }
    }
}

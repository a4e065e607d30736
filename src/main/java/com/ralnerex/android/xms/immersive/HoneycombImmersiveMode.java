package com.ralnerex.android.xms.immersive;

import android.app.Activity;
import android.view.View;

/**
 * hide and show only request a change. visibleState flips later, in SystemUiListener.
 */
public final class HoneycombImmersiveMode extends LegacyImmersiveMode {

    int showFlags = 0;
    final int lowProfileFlag = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    /**
     * Always contains low profile, which SystemUiListener uses to tell the hidden state from the
     * shown one.
     */
    private int hideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

    boolean visibleState = true;
    private final View.OnSystemUiVisibilityChangeListener visibilityListener = new SystemUiListener(this);

    protected HoneycombImmersiveMode(Activity activity, View view, int flags) {
        super(activity, view, flags);

        // With bit 2, both states keep the layout fullscreen so content does not move. Hiding also
        // removes the status bar.
        if ((this.flags & 2) != 0) {
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            hideFlags |= (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    public final void setup() {
        // Must be called before hide or show, or visibleState and the listener never update.
        view.setOnSystemUiVisibilityChangeListener(visibilityListener);
    }

    @Override
    public final void hide() {
        view.setSystemUiVisibility(hideFlags);
    }

    @Override
    public final void show() {
        view.setSystemUiVisibility(showFlags);
    }

    @Override
    public final boolean isVisible() {
        return visibleState;
    }

}

package com.ralnerex.android.xms.immersive;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Visibility is kept in a field set by hide and show. It is never read back from the window.
 */
public class LegacyImmersiveMode extends ImmersiveMode {
    private boolean visible = true;

    protected LegacyImmersiveMode(Activity activity, View view, int flags) {
        super(activity, view, flags);
    }

    @Override
    public void setup() {
        // With the mode 6 that create passes, (6 & 1) == 0, so the layout flags are always set.
        if((flags & 1) == 0) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                                          WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void hide() {
        // Applies only when bit 2 is set. With mode 6 it is, since 6 & 2 == 2.
        if((flags & 2) != 0) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                          WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The listener runs before visible changes, so isVisible called inside the callback still
        // returns the old state.
        listener.onVisibilityChanged(false);
        this.visible = false;

        // Only Sherlock activities get their action bar toggled. A missing action bar is skipped.
        if(activity instanceof SherlockFragmentActivity) {
            ActionBar actionBar = ((SherlockFragmentActivity) activity).getSupportActionBar();
            if(actionBar != null) {
                actionBar.hide();
            }
        }
    }

    @Override
    public void show() {
        if((flags & 2) != 0) {
            activity.getWindow().setFlags(0,
                                          WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Same order as hide: the listener is called before visible is updated.
        listener.onVisibilityChanged(true);
        this.visible = true;

        if(activity instanceof SherlockFragmentActivity) {
            ActionBar actionBar = ((SherlockFragmentActivity) activity).getSupportActionBar();
            if(actionBar != null) {
                actionBar.show();
            }
        }
    }
}

package com.ralnerex.android.xms.immersive;

import android.os.Build;
import android.view.View;
import android.view.WindowManager;

final class SystemUiListener implements View.OnSystemUiVisibilityChangeListener {
    final HoneycombImmersiveMode owner;

    SystemUiListener(final HoneycombImmersiveMode owner) {
        this.owner = owner;
    }


    @Override
    public final void onSystemUiVisibilityChange(int flags) {
        // The low profile bit being present is what counts as hidden. Any other change is treated
        // as shown.
        if ((owner.lowProfileFlag & flags) != 0) {
            // Action bar and fullscreen flag are left alone on API 16 and 17
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                owner.activity.getActionBar().hide();
                owner.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // The listener is called before visibleState changes, so isVisible inside the callback
            // still reports the previous state.
            owner.listener.onVisibilityChanged(false);
            owner.visibleState = false;

        } else {
            // Reapplies showFlags whenever low profile is absent, so any change made outside hide
            // falls back to the shown flags.
            owner.view.setSystemUiVisibility(owner.showFlags);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                owner.activity.getActionBar().show();
                // A value of 0 under the FULLSCREEN mask clears the fullscreen window flag.
                owner.activity.getWindow().setFlags(0,
                                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            owner.listener.onVisibilityChanged(true);
            owner.visibleState = true;
        }
    }
}

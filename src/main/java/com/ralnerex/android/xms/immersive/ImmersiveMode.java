package com.ralnerex.android.xms.immersive;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public abstract class ImmersiveMode {
    protected Activity activity;
    protected View view;
    protected int flags;

    /**
     * Never null: setListener replaces null with the shared no-op listener.
     */
    protected ImmersiveListener listener = DEFAULT_LISTENER;
    private static ImmersiveListener DEFAULT_LISTENER = new NoOpListener();

    protected ImmersiveMode(Activity activity, View view, int flags) {
        this.activity = activity;
        this.view = view;
        this.flags = flags;
    }

    /**
     * HONEYCOMB is API 11. Older devices fall back to window flags and the action bar.
     */
    public static ImmersiveMode create(Activity activity, View view, int flags) {
        // The flags argument is not used; mode 6 is always applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new HoneycombImmersiveMode(activity, view, 6);
        } else {
            return new LegacyImmersiveMode(activity, view, 6);
        }
    }

    public abstract void setup();

    public abstract boolean isVisible();

    public abstract void hide();

    public abstract void show();

    /**
     * Relies on the subclass's idea of visibility. In the Honeycomb mode that comes from the last
     * system UI callback.
     */
    public final void toggle() {
        if(isVisible()) {
            hide();
        } else {
            show();
        }
    }

    public final void setListener(ImmersiveListener newListener) {
        listener = (newListener != null) ? newListener : DEFAULT_LISTENER;
    }
}

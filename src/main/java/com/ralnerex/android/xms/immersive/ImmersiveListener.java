package com.ralnerex.android.xms.immersive;

/**
 * In the Honeycomb mode this is called only once the system reports the change, not when hide or
 * show is called.
 */
public interface ImmersiveListener {
    void onVisibilityChanged(boolean isVisible);
}

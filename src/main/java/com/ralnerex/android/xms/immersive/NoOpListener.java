package com.ralnerex.android.xms.immersive;

/**
 * Shared default, so code calling listener never needs a null check.
 */
final class NoOpListener implements ImmersiveListener {
    @Override
    public final void onVisibilityChanged(boolean isVisible) { }
}

/*
 * Whenever the immersive controls become visible, the viewer activity calls scheduleHide(3000) to
 * hide them again. A change to hidden does nothing.
 */
package com.ralnerex.android.xms.ui;

final class FullscreenControlsListener
    implements com.ralnerex.android.xms.immersive.ImmersiveListener {

  @Override
  public final void onVisibilityChanged(boolean controlsVisible) {
    if (controlsVisible) {
      this.activity.scheduleHide(3000);
    }
  }

  FullscreenControlsListener(FullscreenMediaViewerActivity activity) {
    this.activity = activity;
  }

  final FullscreenMediaViewerActivity activity;
}

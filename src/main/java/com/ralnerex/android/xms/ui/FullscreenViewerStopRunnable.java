/*
 * Hides the viewer's media helper when run and does nothing while mediaHelper is null, so it can
 * be posted before the helper exists.
 */
package com.ralnerex.android.xms.ui;

final class FullscreenViewerStopRunnable implements Runnable {

  @Override
  public final void run() {
    if(activity.mediaHelper != null)
      activity.mediaHelper.hide();
  }

  FullscreenViewerStopRunnable(FullscreenMediaViewerActivity fullscreenmediavieweractivity) {
      activity = fullscreenmediavieweractivity;
  }

  final FullscreenMediaViewerActivity activity;
}

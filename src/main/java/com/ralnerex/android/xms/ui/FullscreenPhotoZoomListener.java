/*
 * Each confirmed single tap on the zoomable image view calls onShown on
 * FullscreenPhotoViewerActivity; no tap position or zoom state is passed along.
 */
package com.ralnerex.android.xms.ui;

final class FullscreenPhotoZoomListener implements it.sephiroth.android.library.imagezoom.ImageViewTouch.OnImageViewTouchSingleTapListener {

  @Override
  public final void onSingleTapConfirmed() {
    String tag = FullscreenPhotoViewerActivity.TAG;
    activity.onShown();
  }

  FullscreenPhotoZoomListener(FullscreenPhotoViewerActivity fullscreenphotovieweractivity) {
      activity = fullscreenphotovieweractivity;
  }

  final FullscreenPhotoViewerActivity activity;
}

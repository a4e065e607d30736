package com.ralnerex.android.xms.ui;

final class FullscreenPhotoZoomListener implements it.sephiroth.android.library.imagezoom.c {

  /**
   * Toggles the viewer controls each time this callback fires.
   */
  @Override
  public final void a() {
    String tag = FullscreenPhotoViewerActivity.TAG;
    activity.toggleControls();
  }

  FullscreenPhotoZoomListener(FullscreenPhotoViewerActivity fullscreenphotovieweractivity) {
      activity = fullscreenphotovieweractivity;
  }

  final FullscreenPhotoViewerActivity activity;
}

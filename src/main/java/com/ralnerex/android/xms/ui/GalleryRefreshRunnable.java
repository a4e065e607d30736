/*
 * Tells the gallery adapter its data changed and, when messageId is positive, shows that string
 * resource as a toast; pass 0 to refresh silently.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.android.commons.AndroidUtils;

final class GalleryRefreshRunnable
    implements Runnable {

  @Override
  public final void run() {
    activity.adapter.notifyDataSetChanged();
    if (messageId > 0) {
      AndroidUtils.showToast(activity.getApplicationContext(), messageId);
    }
  }

  GalleryRefreshRunnable(GalleryActivity galleryactivity, int i) {
      activity = galleryactivity;
      messageId = i;
  }

  final GalleryActivity activity;
  final int messageId;
}

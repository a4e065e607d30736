/*
 * When the gallery list view moves a row to its scrap heap for reuse, this passes that row to the
 * static MonthGroupAdapter.recycleRows.
 */
package com.ralnerex.android.xms.ui;

import android.view.View;
import android.widget.AbsListView;

import com.ralnerex.android.xms.adapters.MonthGroupAdapter;

final class GalleryRecyclerListener
    implements AbsListView.RecyclerListener {

  @Override
  public final void onMovedToScrapHeap(View row) {
    MonthGroupAdapter.recycleRows(row);
  }

  GalleryRecyclerListener(GalleryActivity galleryactivity) {
      activity = galleryactivity;
  }

  final GalleryActivity activity;
}

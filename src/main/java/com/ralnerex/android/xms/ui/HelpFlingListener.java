/*
 * Detects a hidden gesture on the help screen. A left fling followed within 500 ms by a right
 * fling makes hiddenView visible and sets the activity as click listener of hiddenTriggerView.
 * lastFlingTime carries the left fling's time between calls.
 */
package com.ralnerex.android.xms.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class HelpFlingListener extends GestureDetector.SimpleOnGestureListener {

  // A left fling quickly followed by a right fling reveals the hidden view.
  @Override
  public final boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY) {
      try {
          // Flings moving over 250 px vertically are ignored, and each direction needs over 120 px
          // horizontally at over 200 px/s. Example: a left fling at t=1000 and a right fling at
          // t=1300 reveal the view, since 300 < 500.
          if (!(Math.abs(motionEvent1.getY() - motionEvent2.getY()) > 250F)) {
              if (motionEvent1.getX() - motionEvent2.getX() > 120.0F && Math.abs(velocityX) > 200F)
                  lastFlingTime = System.currentTimeMillis();
              else
                  if (motionEvent2.getX() - motionEvent1.getX() > 120.0F && Math.abs(velocityX) > 200F) {
                      if (System.currentTimeMillis() - lastFlingTime < 500L) {
                          activity.hiddenView.setVisibility(View.VISIBLE);
                          activity.hiddenTriggerView.setOnClickListener(activity);
                      }
                      // Resetting after any right fling means each reveal needs a fresh left fling
                      // first.
                      lastFlingTime = 0L;
                  }
          }
      }
      catch (Exception exception) {
          return false;
      }
      // The fling is never consumed, so other gesture handling still sees it.
      return false;
  }

HelpFlingListener(HelpActivity helpactivity) {
    super();
    activity = helpactivity;
}
  final HelpActivity activity;
  long lastFlingTime;
}

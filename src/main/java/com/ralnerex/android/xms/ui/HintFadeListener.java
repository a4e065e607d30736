package com.ralnerex.android.xms.ui;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the photo editor's hint once its fade-out has ended.
 */
final class HintFadeListener implements Animation.AnimationListener {
    final PhotoPreviewActivity activity;

    HintFadeListener(PhotoPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        activity.hintLayout.setVisibility(View.GONE);
    }
}

package com.ralnerex.android.xms.ui.promo;

import android.app.Activity;

/**
 * Interface to manage promotional screen within the application
 */
public interface PromoPolicy {
    /**
     * Checks if promotional screen should be presented
     *
     * @return true if the promo screen should be presented, otherwise false
     */
    boolean shouldShow();

    /**
     * Shows the promotion screen
     *
     * @param activity An Activity
     */
    void show(Activity activity);
}

package com.ralnerex.android.xms.ui;

/**
 * Saved by ordinal in the instance state, so reordering these changes what is restored.
 */
enum WebXmsLoginActivity$States {
    LOADING, READY, EXPIRED, ERROR
}

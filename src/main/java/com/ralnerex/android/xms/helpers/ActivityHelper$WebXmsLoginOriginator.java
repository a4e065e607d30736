package com.ralnerex.android.xms.helpers;

/**
 * Origins for a web login request; constant order fixes each ordinal.
 */
public enum ActivityHelper$WebXmsLoginOriginator {
    INTERSTITIAL,
    SETTINGS
}

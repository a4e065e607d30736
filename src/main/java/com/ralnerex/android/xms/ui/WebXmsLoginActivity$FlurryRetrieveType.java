package com.ralnerex.android.xms.ui;

/**
 * Only PAGE_OPEN is reported as "Page Open"; the other value is reported as "Refresh".
 */
enum WebXmsLoginActivity$FlurryRetrieveType {
    PAGE_OPEN, REFRESH_BUTTON
}

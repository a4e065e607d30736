/*
 * Chrome client that logs each page console message, with its line and source, under the debug tag
 * "MyApplication".
 */
package com.ralnerex.android.xms.ui.fragments;

import android.webkit.WebChromeClient;

import com.ralnerex.util.Log2;

final class WebConsoleChromeClient extends WebChromeClient {
    final WebFragment fragment;

    WebConsoleChromeClient(WebFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onConsoleMessage(String message, int lineNumber, String sourceID) {
        Log2.debug("MyApplication", message + " -- From line " + lineNumber + " of " + sourceID);
    }
}

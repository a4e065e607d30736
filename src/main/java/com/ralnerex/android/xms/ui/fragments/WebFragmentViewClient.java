/*
 * WebView client that ties page loading to the fragment. A load error switches to the default URL,
 * a page start calls the static WebFragment.initHook(), and a finished page refreshes the
 * fragment's content. Each override calls super before its own step.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class WebFragmentViewClient extends WebViewClient {
    final WebFragment fragment;

    WebFragmentViewClient(WebFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        fragment.loadDefaultUrl();
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        WebFragment.initHook();
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        fragment.refreshContent();
    }

    @Override
    public final void onFormResubmission(WebView view, Message dontResend, Message resend) {
        // Resend the form data without asking for confirmation.
        resend.sendToTarget();
    }
}

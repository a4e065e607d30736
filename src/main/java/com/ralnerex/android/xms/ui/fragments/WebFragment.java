/*
 * A base class for screens that show a web page inside AsyncFragment's loading, content and error
 * frame. It creates one WebView lazily and keeps it in a field, so the same view moves into the
 * new container whenever the content view is rebuilt or the configuration changes. Its state is
 * restored from and saved to the instance bundle. Subclasses supply the start URL, which loads
 * once the activity exists; onRetry reloads the page, and a result for request code 1 is handed to
 * filePathCallback.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;

public abstract class WebFragment extends AsyncFragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // The fragment starts in the loading state; other code switches it to content or error.
        showLoading();

        return view;
    }

    @Override
    protected View createContentView(final LayoutInflater inflater, final View container, final Bundle savedInstanceState) {
        final View content = inflater.inflate(R.layout.web_fragment_scrollable, null);
        attachWebView(content);
        // Restoring after the attach puts back the history and page saved in onSaveInstanceState.
        webView.restoreState(savedInstanceState);

        return content;
    }

    private void attachWebView(final View content) {
        webContainer = (ViewGroup) content.findViewById(R.id.web_container);
        // The WebView and its settings are created only once; later calls just move the existing
        // view into the new container.
        if (webView == null) {
            webView = new WebView(content.getContext());
            webView.setWebViewClient(webViewClient);
            webView.requestFocus(View.FOCUS_DOWN);
            webView.setOnTouchListener(new WebTouchListener(this));

            final WebSettings webSettings = webView.getSettings();
            // An app token is appended to the default user agent rather than replacing it.
            webSettings.setUserAgentString(webSettings.getUserAgentString() + " examplemessenger_android/1.2");
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDefaultTextEncodingName("utf-8");

            // setDisplayZoomControls exists from Honeycomb on. It hides the on-screen zoom buttons
            // while pinch zoom keeps working.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webSettings.setDisplayZoomControls(false);
            }

            webView.setWebChromeClient(new WebConsoleChromeClient(this));
        }
        // A view can have only one parent, and addView throws if the WebView is still inside an
        // old container.
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webContainer.addView(webView);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // detach the web view so it can be attached again to the current view
        if (webView != null) {
            webContainer.removeView(webView);
        }

        super.onConfigurationChanged(newConfig);
        // getView returns the current root view, which must contain the web_container view.
        attachWebView(getView());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    protected abstract String getInitialUrl();

    /**
     * With a null client the WebView handles link navigation itself instead of through
     * WebFragmentViewClient. Enabling it again restores the same shared client instance.
     */
    public final void setWebClientEnabled(boolean enabled) {
        if (enabled) {
            webView.setWebViewClient(webViewClient);
        } else {
            webView.setWebViewClient(null);
        }
    }

    /**
     * Any {NAME} is replaced with the signed-in user's name. For example, "profile/{NAME}" becomes
     * "profile/sam". With no activity the placeholder becomes an empty string.
     */
    protected final String replaceNamePlaceholder(final String url) {
        String userName = "";

        if (getActivity() != null) {
            //get the user name
            final XmsControl control = XmsControl.initialize((Context) getActivity());
            userName = control.getClient().getUserName();
        }

        return url.replace("{NAME}", userName);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The start URL is loaded once the activity exists, after the view and the WebView have
        // been built.
        loadInitialUrl();
    }

    protected static void initHook() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled here. A cancelled or empty result still delivers null, so
        // the WebView is answered, and the callback is cleared so it is used once.
        if (requestCode != 1) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (filePathCallback != null) {
            Uri result = null;
            if (data != null && resultCode == Activity.RESULT_OK) {
                result = data.getData();
            }
            filePathCallback.onReceiveValue(result);
            filePathCallback = null;
        }
    }

    @Override
    protected void onRetry() {
        showLoading();
        webView.reload();
    }

    protected final void loadInitialUrl() {
        webView.loadUrl(getInitialUrl());
    }

    protected final void loadDefaultUrl() {
        showError(null);
    }

    protected final void refreshContent() {
        showContent();
    }

    /**
     * This single client instance is used by attachWebView and by setWebClientEnabled.
     */
    private final WebViewClient webViewClient = new WebFragmentViewClient(this);
    private ViewGroup webContainer;
    public WebView webView;
    /**
     * Holds the pending file-chooser callback; onActivityResult completes it for request code 1.
     */
    protected ValueCallback<Uri> filePathCallback;
}

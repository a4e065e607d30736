package com.ralnerex.android.xms;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Android's WebView takes a null state to restore (a first start saved none) and restores nothing;
 * Robolectric's throws. Named in robolectric.properties.
 */
@Implements(WebView.class)
public class NullStateWebView extends ShadowWebView {
	@Implementation
	@Override
	protected WebBackForwardList restoreState(Bundle inState) {
		return inState == null ? null : super.restoreState(inState);
	}
}

/*
 * Fragment base that wraps a subclass's content view in a layout with a loading panel and an error
 * panel, showing one of the three at a time. onCreateView asks the subclass for its content first
 * and looks up the panel views afterwards, so the show methods must not be called from
 * createContentView. showContent, showError and showLoading switch the panels and record the
 * matching Status. runOnUiThread and getUiHandler let workers reach the UI thread, doing nothing
 * or returning null once the fragment is detached.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ralnerex.android.xms.R;

public abstract class AsyncFragment extends SherlockFragment
{
    public final void runOnUiThread(Runnable runnable)
    {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    protected final Handler getUiHandler()
    {
        FragmentActivity activity = getActivity();
        // The decor view's handler is itself null while that view is not attached to a window, so
        // callers must null-check either way.
        return activity == null ? null : activity.getWindow().getDecorView().getHandler();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.async_fragment, container, false /* attachToRoot */);
        contentView = createContentView(inflater, root, savedInstanceState);
        root.addView(contentView);
        loadingView = root.findViewById(R.id.loading_container);
        loadingText = (TextView) loadingView.findViewById(R.id.loading_text);
        statusContainer = root.findViewById(R.id.async_status_container);
        errorIcon = (ImageView) statusContainer.findViewById(R.id.async_error_icon);
        errorText = (TextView) statusContainer.findViewById(R.id.async_error_text);
        retryButton = (TextView) statusContainer.findViewById(R.id.async_retry_button);
        retryButton.setOnClickListener(new AsyncFragmentClickListener(this));
        return root;
    }

    protected final void showContent()
    {
        loadingView.setVisibility(View.GONE);
        statusContainer.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        status = Status.DEFAULT;
    }

    /**
     * Subclasses may return 0 to hide the error text entirely.
     */
    protected int getErrorMessageResId()
    {
        return R.string.error_default_msg;
    }

    protected void showError(String errorMessage)
    {
        loadingView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        errorIcon.setVisibility(View.GONE);

        // An explicit message wins; with null the text comes from getErrorMessageResId.
        if (errorMessage != null) {
            errorText.setText(errorMessage);
        } else {
            setTextResOrHide(errorText, getErrorMessageResId());
        }

        setTextResOrHide(retryButton, R.string.async_retry_button);
        statusContainer.setVisibility(View.VISIBLE);
        status = Status.ERROR;
    }

    public final void showLoading()
    {
        statusContainer.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        setTextResOrHide(loadingText, R.string.async_loading_text);
        status = Status.LOADING;
    }

    /**
     * Called during onCreateView before the panel fields are set; the returned view is added to
     * the root.
     */
    protected abstract View createContentView(LayoutInflater inflater, View container, Bundle state);

    /**
     * Retry hook; the default does nothing.
     */
    protected void onRetry()
    {
    }

    private static void setTextResOrHide(TextView textView, int stringResId)
    {
        // Resource id 0 means no text, so the view is hidden instead of being given an invalid id.
        if (stringResId == 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(stringResId);
            textView.setVisibility(View.VISIBLE);
        }
    }

    private View contentView;
    protected ImageView errorIcon;
    protected TextView errorText;
    private View loadingView;
    protected TextView loadingText;
    private Status status = null;
    protected View statusContainer;
    protected TextView retryButton;

    public enum Status
    {
        DEFAULT, ERROR, LOADING
    }
}

/*
 * List fragment base that inflates its own layout holding the list plus loading and status panels,
 * and returns that list from getListView. The retry button is wired to an AsyncListClickListener
 * bound to this fragment, and empty text is shown in the status panel's error text.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.ralnerex.android.xms.R;

public class AsyncListFragment extends SherlockListFragment
{

    protected static void reset()
    {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.async_list_fragment, container, false /* attachToRoot */);
        // The layout must contain a ListView with android.R.id.list; dividers are removed.
        listView = (ListView) root.findViewById(android.R.id.list);
        listView.setDividerHeight(0);
        loadingView = root.findViewById(R.id.async_loading_container);
        loadingText = (TextView) loadingView.findViewById(R.id.async_loading_text);
        statusContainer = root.findViewById(R.id.async_status_container);
        errorIcon = (ImageView) statusContainer.findViewById(R.id.async_error_icon);
        errorText = (TextView) statusContainer.findViewById(R.id.async_error_text);
        retryButton = (TextView) statusContainer.findViewById(R.id.async_retry_button);
        retryButton.setOnClickListener(new AsyncListClickListener(this));
        return root;
    }

    /**
     * Writes into the status panel's error text, so it works only after onCreateView has run.
     */
    public void setEmptyText(CharSequence text)
    {
        errorText.setText(text);
    }

    /**
     * Returns the list found in onCreateView, or null before that.
     */
    public ListView getListView()
    {
        return listView;
    }

    protected ImageView errorIcon;
    protected TextView errorText;
    private ListView listView;
    private View loadingView;
    protected TextView loadingText;
    private Status status = null;
    protected View statusContainer;
    protected TextView retryButton;

    public enum Status
    {
        DEFAULT_OR_LIST, ERROR, LOADING, NO_RESULTS
    }
}

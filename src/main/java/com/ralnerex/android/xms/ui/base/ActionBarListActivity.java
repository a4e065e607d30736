/*
 * Action-bar list screen that manages a ListView with the id android.R.id.list. Subclasses return
 * their layout from onShown. Setting that layout triggers onContentChanged, which finds the list,
 * binds the optional empty view and routes clicks to onListItemClick through
 * ActionBarListItemClickForwarder. After the first change it also re-applies the stored adapter,
 * and it posts ActionBarListFocusRunnable. ensureContentView sets the layout lazily when the list
 * is still missing.
 */
package com.ralnerex.android.xms.ui.base;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public abstract class ActionBarListActivity extends ActionBarActivity
{
    /**
     * Runs the focus runnable; onDestroy removes any pending one.
     */
    private Handler handler = new Handler();
    ListView listView;
    /**
     * Becomes true after the first content change; from then on, each new content view gets the
     * stored adapter again.
     */
    private boolean contentChangedOnce = false;
    private ListAdapter listAdapter;

    private Runnable focusRunnable = new ActionBarListFocusRunnable(this);
    private AdapterView.OnItemClickListener itemClickListener = new ActionBarListItemClickForwarder(this);

    public ActionBarListActivity() {
        super();
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Triggers onContentChanged, which already finds the list and binds the empty view.
        this.setContentView(this.onShown());
        this.listView = (ListView) this.findViewById(android.R.id.list);

        // bind the empty view, if present
        final View empty = this.findViewById(android.R.id.empty);
        if (empty != null) {
            this.listView.setEmptyView(empty);
        }
    }

    /**
     * Hook for subclasses, called for each item click through ActionBarListItemClickForwarder.
     */
    protected void onListItemClick(ListView list, View view, int position, long id) { }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        // Makes sure the list exists before the framework restores saved state.
        this.ensureContentView();
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onDestroy() {
        this.handler.removeCallbacks(this.focusRunnable);
        super.onDestroy();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        final View empty = this.findViewById(android.R.id.empty);
        this.listView = (ListView) this.findViewById(android.R.id.list);

        // Fails fast when the layout from onShown has no list.
        if (this.listView == null) {
            throw new RuntimeException("Your content must have a ListView whose id attribute is " +
                    "'android.R.id.list' or override 'getListViewId()' to return a valid ID");
        }

        if (empty != null) {
            this.listView.setEmptyView(empty);
        }

        this.listView.setOnItemClickListener(this.itemClickListener);

        // If the list was previously initialized, then re-set the adapter
        if (this.contentChangedOnce) {
            // A freshly inflated list has no adapter, so the last one is set again.
            this.setListAdapter(this.listAdapter);
        }

        this.handler.post(this.focusRunnable);

        this.contentChangedOnce = true;
    }


    /**
     * Set the adapter to be used
     *
     * @param adapter The Adapter instance
     */
    public final void setListAdapter(final ListAdapter adapter) {
        // Synchronized on the activity while the adapter is stored and applied.
        synchronized (this) {
            this.ensureContentView();
            this.listAdapter = adapter;
            this.listView.setAdapter(adapter);
        }
    }

    public final ListView getListView() {
        this.ensureContentView();
        return this.listView;
    }

    /**
     * Returns the layout resource id. The private onShown in ActionBarActivity is a separate
     * method, since private methods are not inherited.
     */
    protected abstract int onShown();

    public final ListAdapter getListAdapter() {
        // Null until setListAdapter has been called.
        return this.listAdapter;
    }

    // sets the content view if the list view has not been set up yet
    private void ensureContentView() {
        if (this.listView == null) {
           // setContentView runs onContentChanged, which sets listView or throws.
           this.setContentView(this.onShown());
        }
    }
}

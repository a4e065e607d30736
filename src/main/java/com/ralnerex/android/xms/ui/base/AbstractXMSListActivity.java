/*
 * List-screen base on top of the connection-aware activity. Setting the content view triggers
 * onContentChanged, which finds the ListView, binds the optional empty view and routes item clicks
 * through ListItemClickForwarder to onListItemClick. On later content changes it also re-applies
 * the stored adapter, and it posts a focus runnable. onShown, called from setListAdapter,
 * getListView and onRestoreInstanceState, sets the content view if the list is still missing.
 */
package com.ralnerex.android.xms.ui.base;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public abstract class AbstractXMSListActivity extends AbstractXMSActivity {

	ListView listView;
	/**
	 * Holds the pending focus runnable, which onDestroy removes.
	 */
	private Handler handler2;
	/**
	 * False until the first onContentChanged, so the stored adapter is re-set only on later
	 * content changes.
	 */
	private boolean listInitialized;
	private ListAdapter listAdapter;

	private Runnable focusRunnable;
	private AdapterView.OnItemClickListener itemClickListener;

	public AbstractXMSListActivity() {
		this.handler2 = new Handler();
		this.listInitialized = false;
		this.focusRunnable = new ListFocusRunnable(this);
		this.itemClickListener = new ListItemClickForwarder(this);
	}

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// super.onCreate already set the content and ran onContentChanged; this looks up the list
    	// again with the same id.
    	this.listView = (ListView) this.findViewById(this.getListViewId2());

        // bind the empty view, if present
        final View empty = this.findViewById(android.R.id.empty);
        if (empty != null) {
        	this.listView.setEmptyView(empty);
        }
    }

    /**
     * Subclasses may override this to use another list id; onCreate and onContentChanged both use
     * it.
     */
    protected int getListViewId2() {
    	return android.R.id.list;
    }

    /**
     * Hook that ListItemClickForwarder calls for each list item click.
     */
    protected void onListItemClick(ListView list, View view, int position, long id) {
    	// does nothing by default
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
    	// Makes sure the list exists before the framework restores saved view state.
    	this.onShown();
        super.onRestoreInstanceState(state);
    }

	@Override
	protected void onDestroy() {
		this.handler2.removeCallbacks(this.focusRunnable);
		super.onDestroy();
	}

	@Override
    public void onContentChanged() {
        super.onContentChanged();

        final View empty = this.findViewById(android.R.id.empty);
        this.listView = (ListView) this.findViewById(this.getListViewId2());

        // Fails fast when the layout has no view with the id from getListViewId2.
        if (this.listView == null) {
            throw new RuntimeException("Your content must have a ListView whose id attribute is " +
                    "'android.R.id.list' or override 'getListViewId()' to return a valid ID");
        }

        if (empty != null) {
            this.listView.setEmptyView(empty);
        }

        this.listView.setOnItemClickListener(this.itemClickListener);

		// If the list was previously initialized, then re-set the adapter
		if (this.listInitialized) {
            // A freshly set content view brings a new ListView without an adapter, so the last
            // adapter is applied to it.
            this.setListAdapter(this.listAdapter);
        }

        // Focus is offered later through the handler, after this callback has returned.
        this.handler2.post(this.focusRunnable);

        this.listInitialized = true;
    }

	/**
     * Set the adapter to be used
     *
     * @param adapter The Adapter instance
     */
    public final void setListAdapter(final ListAdapter adapter) {
        // Locks on the activity while the adapter is stored and applied.
        synchronized (this) {
        	this.onShown();
            this.listAdapter = adapter;
            this.listView.setAdapter(adapter);
        }
    }

    public final ListView getListView() {
    	this.onShown();
    	return this.listView;
    }

    // sets the content view if the list view has not been set up yet
    private void onShown() {
        // setContentView leads to onContentChanged, which fills listView, so afterwards the field
        // is set or an exception was thrown.
        if (listView == null) {
        	this.setContentView(this.getContentLayoutId());
        }
    }
}

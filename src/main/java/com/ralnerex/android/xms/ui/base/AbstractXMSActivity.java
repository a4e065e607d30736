/*
 * Base activity that watches the client's connection status and shows a connection-issues bar
 * while the client is not connected. A disconnection posts a ConnectionBarRunnable on the
 * activity's handler, normally 30 seconds later, and that runnable reveals the bar and sets
 * showingConnectionIssuesBar. A reconnection removes any pending runnable and hides the bar. While
 * disconnected, the activity registers on the event bus, so connectionStateChanged receives later
 * status events and replays them on the UI thread through ConnectionStatusUpdater. The showing
 * flag survives recreation through the saved instance state, and on resume the bar is restored
 * without animation before the status is checked again.
 */
package com.ralnerex.android.xms.ui.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ViewAnimator;
import com.ralnerex.sdk.events.ConnectionStatusEvent;
import com.ralnerex.sdk.events2.BusProvider;
import com.ralnerex.sdk.network.ConnectionStatus;
import com.squareup.otto.Subscribe;

public abstract class AbstractXMSActivity extends FacebookEnabledActionBarActivity {

	/**
	 * Dialog id handled by onCreateDialog and requested by ShowDialogClickListener.
	 */
	static final int SHOW_DIALOG_CONNECTION_ISSUES = 100;

	// connection issues bar stuff
	private ConnectionBarRunnable connectionBarRunnable = null;
	/**
	 * Null when the layout has no bar view; both applyConnectionBarState and ConnectionBarRunnable
	 * check for that before touching it.
	 */
	ViewAnimator connectionIssuesBar;
    /**
     * Set true only when ConnectionBarRunnable actually runs, so it stays false during the delay
     * before the bar appears.
     */
    boolean showingConnectionIssuesBar;
	/**
	 * Created in onCreate on the UI thread, so posted runnables run on the main looper.
	 */
	private Handler handler;

	@Subscribe
	public void connectionStateChanged(final ConnectionStatusEvent event) {
		// The update touches views and the handler, so it is moved onto the UI thread whatever
		// thread the bus event came from.
		this.runOnUiThread(new ConnectionStatusUpdater(this, event));
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place before the bar views are looked up below.
		setContentView(this.getContentLayoutId());
		this.handler = new Handler();
		View cib = this.findViewById(2131362029);
        // The bar is wrapped, and the second view gets a click handler that opens the
        // connection-issues dialog, only when the layout contains the bar.
        if (cib != null) {
            this.connectionIssuesBar = new ViewAnimator(this, cib, 2130968578, 2130968579);
            this.findViewById(2131362032).setOnClickListener(new ShowDialogClickListener(this));
        }

		// Restores whether the bar was showing so onResume can show it again;
		// onRestoreInstanceState reads the same key.
		if (savedInstanceState != null)
			this.showingConnectionIssuesBar = savedInstanceState.getBoolean("com.ralnerex.android.xms.ui.AbstractXMSActivity.SI_SHOWING_CONNECTION_ISSUES_BAR", false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels a pending show so it cannot fire while stopped; the showing flag is kept, so
		// onResume redisplays the bar.
		if (this.connectionBarRunnable != null) {
			handler.removeCallbacks(this.connectionBarRunnable);
			connectionBarRunnable = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// if we were showing the "connection issues" bar, we need to show it again
		if (this.showingConnectionIssuesBar) {
			// Posts only when nothing is pending, so an earlier runnable is not duplicated.
			if (connectionBarRunnable == null) {
				connectionBarRunnable = new ConnectionBarRunnable(this);
	            // show it again right away, without animation
	            connectionBarRunnable.showBar = false;
	            // Posted without delay, so the bar comes back on the next loop pass instead of
	            // after the usual 30-second wait.
	            handler.post(connectionBarRunnable);
			}
			// Runs before the posted runnable: if the client is connected again, the hide branch
			// removes that runnable before it runs and clears the flag.
			this.refreshConnectionState();
		}
	}

	@Override
    protected void onPause() {
        super.onPause();
        // The bus is touched here only once XmsControl has been initialized.
        if (XmsControl.isInitialized())
            BusProvider.getBus().unregister(this);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState) {
    	// Same key as onCreate and onSaveInstanceState; defaults to false when the key is absent.
    	this.showingConnectionIssuesBar = inState.getBoolean("com.ralnerex.android.xms.ui.AbstractXMSActivity.SI_SHOWING_CONNECTION_ISSUES_BAR", false);
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Saves the flag under the key that onCreate and onRestoreInstanceState read.
        outState.putBoolean("com.ralnerex.android.xms.ui.AbstractXMSActivity.SI_SHOWING_CONNECTION_ISSUES_BAR", this.showingConnectionIssuesBar);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	// if no dialog was created here, fall back to the default dialog creation
    	Dialog dialog = null;
    	// Only SHOW_DIALOG_CONNECTION_ISSUES builds a dialog here; any other id leaves dialog null
    	// and falls through to the superclass.
    	switch (id) {
    		case SHOW_DIALOG_CONNECTION_ISSUES:
        		final AlertDialog.Builder b = new AlertDialog.Builder(this);
                // Message and title come from string resources; the OK button just dismisses the
                // dialog.
                b.setMessage(2131165590).setTitle(2131165587).setNeutralButton(android.R.string.ok, new DismissDialogListener(this));
                dialog = b.create();
    	}
    	return dialog == null ? super.onCreateDialog(id) : dialog;
    }

    protected abstract int getContentLayoutId();

    /**
     * Passes false for the immediate flag, so a show requested here always waits the full 30000 ms
     * before the bar appears.
     */
    protected final void setConnectionBarVisible(final boolean visible, final boolean animate) {
    	this.applyConnectionBarState(visible, animate, false);
    }

    /**
     * Showing is deferred and hiding is immediate. With visible true, animate false and
     * forceImmediateVisibilityUpdate false, a runnable is posted and reveals the bar without
     * animation 30000 ms later, unless a hide removes it first. A hide removes any pending
     * runnable, hides the bar if one exists and clears the flag.
     */
    private void applyConnectionBarState(final boolean visible, final boolean animate, final boolean forceImmediateVisibilityUpdate) {
    	if (visible) {
			// A non-null runnable means a show is pending or already done, so repeated disconnect
			// reports do not restart the wait.
			if (connectionBarRunnable == null) {
				connectionBarRunnable = new ConnectionBarRunnable(this);
	            // the bar is shown after a delay unless an immediate update is forced
	            connectionBarRunnable.showBar = animate;
	            this.handler.postDelayed(connectionBarRunnable, forceImmediateVisibilityUpdate ? 1 : 30000);
			}
    	} else {
    		// connection to server restored - hide the bar
    		if (connectionBarRunnable != null) {
    			this.handler.removeCallbacks(connectionBarRunnable);
    			connectionBarRunnable = null;
    		}
    		if (this.connectionIssuesBar != null)
    			this.connectionIssuesBar.setVisible(false, animate);
    		this.showingConnectionIssuesBar = false;
    	}
	}

    /**
     * Checks the current connection state and possibly shows or hides the application's connection issues bar.
     *
     * @return <code>true</code> if the connection issues bar is not showing.
     */
    public final boolean refreshConnectionState() {
    	// Reads the current status straight from the shared client instead of waiting for a bus
    	// event.
    	final ConnectionStatus connectionStatus = XmsControl.getInstance().getClient().getConnectionStatus();
		return this.handleConnectionStatus(connectionStatus, false);
    }

	/**
	 * Package-private so ConnectionStatusUpdater can call it. Any status other than CONNECTED,
	 * including null, counts as a connection problem, because the equals call is made on the
	 * CONNECTED constant.
	 */
	boolean handleConnectionStatus(final ConnectionStatus connectionStatus, final boolean forceImmediateVisibilityUpdate) {
		if (!ConnectionStatus.CONNECTED.equals(connectionStatus)) {
			this.applyConnectionBarState(true, false, forceImmediateVisibilityUpdate);
			// Registering keeps status events reaching connectionStateChanged while disconnected;
			// the connected branch unregisters again.
			BusProvider.getBus().register(this);

		} else {
			this.applyConnectionBarState(false, false, false);
			BusProvider.getBus().unregister(this);

		}
		// Reports the flag, not the status: right after a disconnect the bar is only pending, so
		// the result is still true until ConnectionBarRunnable has run.
		return !this.showingConnectionIssuesBar;
	}
}

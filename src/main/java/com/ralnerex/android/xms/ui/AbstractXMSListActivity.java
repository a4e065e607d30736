/*
 * Base list screen that lays out a subclass-supplied view, wires a connection-issues bar with
 * in/out animations and a help dialog, and keeps whether that bar is shown across activity
 * recreation. Subclasses toggle the bar through setConnectionIssuesBarVisibility, which drives the
 * AnimatedViewHelper and records the flag. The flag is written to the saved-state bundle and read
 * back in both onCreate and onRestoreInstanceState.
 */
package com.ralnerex.android.xms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.ralnerex.android.xms.R;

public abstract class AbstractXMSListActivity extends ListActivity {
	/**
	 * Bundle key for the bar flag; the save and both restore paths must use this same key.
	 */
	private static final String SAVED_INSTANCE_SHOWING_CONNECTION_ISSUES_BAR =
		"com.ralnerex.android.xms.ui.InvitationActivity" +
			".SI_SHOWING_CONNECTION_ISSUES_BAR";
	private static final int DIALOG_NO_CONNECTION_HELP = 100;
	private AnimatedViewHelper connectionIssuesBar;
	/**
	 * Last requested bar state, not the view's actual visibility; it is set before any animation
	 * finishes.
	 */
	private boolean showingConnectionIssuesBar;

	/**
	 * Implementors of this class must use a layout XML that includes
	 * the connection issues bar.
	 */
	protected abstract int getLayoutId();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the lookups below, and it must contain the question mark
		// view or setting its click listener fails.
		setContentView(getLayoutId());

		View connectionIssuesBarView = findViewById(R.id.connection_issues_bar);
		connectionIssuesBar = new AnimatedViewHelper(this,
			connectionIssuesBarView,
			R.anim.blue_bar_notification_in,
			R.anim.blue_bar_notification_out);

		findViewById(R.id.connection_issues_question_mark).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_NO_CONNECTION_HELP);
			}
		});
		// Only the flag is restored here; the bar view itself is not shown or hidden, so a
		// subclass calls setConnectionIssuesBarVisibility to apply it.
		if (savedInstanceState != null) {
			showingConnectionIssuesBar = savedInstanceState
				.getBoolean(SAVED_INSTANCE_SHOWING_CONNECTION_ISSUES_BAR, false);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restore whether or not the no connection bar should be displayed
		showingConnectionIssuesBar = savedInstanceState.getBoolean(
			SAVED_INSTANCE_SHOWING_CONNECTION_ISSUES_BAR, false);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(SAVED_INSTANCE_SHOWING_CONNECTION_ISSUES_BAR,
			showingConnectionIssuesBar);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_NO_CONNECTION_HELP: {
				AlertDialog.Builder builder =
					new AlertDialog.Builder(AbstractXMSListActivity.this);
				builder.setMessage(R.string.no_data_connection_message)
					.setTitle(R.string.no_data_connection)
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				dialog = builder.create();
			}
			default:
				break;
		}

		// Any id other than DIALOG_NO_CONNECTION_HELP leaves dialog null and is handed to the
		// superclass.
		return (dialog == null ? super.onCreateDialog(id) : dialog);
	}

	/**
	 * Show / Hide the "no connection" bar.
	 *
	 * @param visible  If true, the bar is displayed.
	 * @param animated If true, the view will show with an animation, if not it is shown directly.
	 */
	protected void setConnectionIssuesBarVisibility(boolean visible, boolean animated) {
		connectionIssuesBar.setVisibility(visible, animated);
		showingConnectionIssuesBar = visible;
	}

	protected boolean isConnectionIssuesBarVisible() {
		return showingConnectionIssuesBar;
	}

}

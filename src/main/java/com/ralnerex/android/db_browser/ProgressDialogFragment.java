/*
 * Shows a non-cancelable progress dialog whose message travels in the fragment arguments, so the
 * dialog can be rebuilt when the fragment is re-created. Callers dismiss it by removing the
 * fragment.
 */
package com.ralnerex.android.db_browser;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class ProgressDialogFragment extends SherlockDialogFragment {

	public static ProgressDialogFragment newInstance(String msg) {
		ProgressDialogFragment prog = new ProgressDialogFragment();
		prog.setCancelable(false);
		Bundle data = new Bundle();
		data.putString("msg", msg);
		prog.setArguments(data);
		return prog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String msg = getArguments().getString("msg");
		final ProgressDialog prog = new ProgressDialog(getActivity());
		prog.setMessage(msg);
		prog.setCancelable(false);
		return prog;
	}
}

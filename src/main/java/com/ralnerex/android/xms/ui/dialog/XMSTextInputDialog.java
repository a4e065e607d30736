package com.ralnerex.android.xms.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.ralnerex.android.xms.R;

/**
 * Edits a short text. The activity, a {@link ShareDialogCallback}, receives the text on OK, and
 * onCancel whenever the dialog closes.
 */
public class XMSTextInputDialog extends SherlockDialogFragment implements DialogInterface.OnClickListener {
    private EditText input;

    public static XMSTextInputDialog newInstance(final int titleId, final String text, final int maxLength, final boolean multiLine) {
        final XMSTextInputDialog dialog = new XMSTextInputDialog();
        final Bundle args = new Bundle();
        args.putInt("titleId", titleId);
        args.putString("text", text);
        args.putInt("maxLength", maxLength);
        args.putBoolean("multiLine", multiLine);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final View view = getActivity().getLayoutInflater().inflate(R.layout.xms_textinput_dialog, null);
        input = (EditText) view.findViewById(R.id.xms_textinput_dialog_text);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(args.getInt("maxLength")) });
        input.setSingleLine(!args.getBoolean("multiLine"));
        if (savedInstanceState == null) {
            input.setText(args.getString("text"));
            input.selectAll();
        }
        return new AlertDialog.Builder(getActivity()).setTitle(args.getInt("titleId")).setView(view)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this).create();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final ShareDialogCallback callback = (ShareDialogCallback) getActivity();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            callback.onResult(input.getText().toString());
        }
        callback.onCancel();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        ((ShareDialogCallback) getActivity()).onCancel();
    }
}

/*
 * Base for yes/no confirmation dialogs that act on one contact id. createDialog builds a subclass
 * by reflection and stores the id. onCreateDialog builds an alert from the subclass's title and
 * message resources, and onClick runs performAction only for the positive button. The id is
 * written to the saved state so it survives recreation of the fragment.
 */
package com.ralnerex.android.xms.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.ralnerex.util.Log2;

abstract class ContactActionDialog extends SherlockDialogFragment
    implements DialogInterface.OnClickListener
{
    String contactId;

    protected static <T extends ContactActionDialog> T createDialog(Class<T> clazz, String contactId)
    {
        ContactActionDialog dialog = null;

        try {
            // Class.newInstance needs an accessible no-argument constructor; if anything throws,
            // the error is logged and null is returned, so callers must check the result.
            dialog = (ContactActionDialog) clazz.newInstance();
            dialog.contactId = contactId;
        } catch (Exception e) {
            Log2.error(clazz.getSimpleName(), "Exception intantiating " + clazz, e);
        }

        return (T) dialog;
    }

    public Dialog onCreateDialog(Bundle state)
    {
        if (state != null) {
            // After recreation the field set by createDialog is gone, so the id is read back from
            // the bundle written in onSaveInstanceState.
            contactId = state.getString(EXTRA_CONTACT_ID);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(getTitleResId())
                .setMessage(getMessageResId(contactId))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, this)
                .setNegativeButton(android.R.string.no, null)
                .create();
    }

    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString(EXTRA_CONTACT_ID, contactId);
        super.onSaveInstanceState(outState);
    }

    public void onClick(DialogInterface dialog, int which)
    {
        // The negative button has a null listener and only dismisses, so only "yes" reaches
        // performAction.
        if (which == DialogInterface.BUTTON_POSITIVE)
            performAction(contactId);
    }

    protected abstract int getTitleResId();

    protected abstract int getMessageResId(String contactId);

    protected abstract void performAction(String contactId);

    static final String EXTRA_CONTACT_ID = "com.ralnerex.android.xms.ui.dialog.ContactActionDialog.CONTACT_ID";
}

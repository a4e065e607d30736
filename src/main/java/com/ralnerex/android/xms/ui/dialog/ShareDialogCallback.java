/*
 * Callback reporting either a cancelled share dialog or the chosen type string.
 */
package com.ralnerex.android.xms.ui.dialog;

public interface ShareDialogCallback {
    public abstract void onCancel();

    public abstract void onResult(String type);
}

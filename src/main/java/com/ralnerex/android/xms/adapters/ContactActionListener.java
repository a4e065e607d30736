/*
 * Callback that receives the clicked view, its contact, and whether the action adds (true) or
 * rejects (false).
 */
package com.ralnerex.android.xms.adapters;

import android.view.View;

import com.ralnerex.sdk.model.ContactBase;

public interface ContactActionListener {
    void onActionClicked(View view, ContactBase base, boolean isAdd);
}

/*
 * Opens the anonymous compose screen for the open chat's contact when its dialog is clicked,
 * carrying over the text already typed. The display name comes from the network controller's
 * resolveDisplayName and the number from the contact's PHONE_NUMBER field.
 */
package com.ralnerex.android.xms.ui;

import android.content.DialogInterface;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactBase;
import com.ralnerex.sdk.model.ContactField;

final class ChatAnonymousPopupListener implements DialogInterface.OnClickListener {
    final ChatActivity activity;

    ChatAnonymousPopupListener(ChatActivity chatactivity)
    {
        activity = chatactivity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        ContactControl contactcontrol = XmsControl.getInstance().getClient().getNetworkController();
        Contact contact = activity.getContact();
        String s = contactcontrol.resolveDisplayName((ContactBase) contact);
        String s1 = contact.getString(ContactField.PHONE_NUMBER);
        // The input text is read here, before clearInput below empties the field, so the compose
        // screen receives what the user typed.
        ActivityHelper.openComposeAnonymous(activity, s, s1, activity.inputField.getText().toString(), activity.contactId, "Inactive anonymous popup");
        activity.clearInput();
    }
}

package com.ralnerex.android.xms.ui.fragments;

import java.util.concurrent.Callable;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.model.Contact;

final class ContactProfileBlockCallable implements Callable<Boolean> {
    final ContactProfileFragment fragment;

    ContactProfileBlockCallable(ContactProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Boolean call() {
        // Returns Boolean true when the conversation holds more than chat info. The cast requires fragment.contact
        // to be a Contact.
        return !XmsControl.getInstance().getClient().getCredentialControl().getMessageStore().containsOnlyChatInfo((Contact)fragment.contact);
    }
}

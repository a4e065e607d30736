/*
 * Sends SMS invitations in order: it gathers the invitees' phone numbers, opens an SMS composer
 * addressed to them with text from the context's string resources, and marks the invitees as sent.
 * Only then does it report the numbers to the server. A failed report is logged and does not undo
 * the earlier steps.
 */
package com.ralnerex.sdk.control;

import android.content.Context;

import com.ralnerex.android.commons.SmsUtils;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.util.Log2;

import java.io.IOException;
import java.util.List;

final class SmsInvitationTask implements Runnable {
    final InvitationControl control;
    final InvitationControl.ContactInvitee[] invitees;
    final Context context;

    SmsInvitationTask(InvitationControl parent, InvitationControl.ContactInvitee[] list, Context c) {
        this.control = parent;
        this.invitees = list;
        this.context = c;
    }

    @Override
    public void run() {
        List<String> phoneNumbers = InvitationControl.collectPhoneNumbers(invitees, true);
        SmsUtils.composeSms(context.getString(2131165374), phoneNumbers, context);

        InvitationControl.markSentInvitees(control, invitees, true);

        try {
            InvitationControl.requestClientSms(control, phoneNumbers);
        } catch (ProtocolException2 pe) {
            Log2.error(InvitationControl.TAG, "SMS invitation send log failed", pe);
        } catch (IOException ioe) {
            Log2.error(InvitationControl.TAG, "SMS invitation send log failed", ioe);
        }
    }
}

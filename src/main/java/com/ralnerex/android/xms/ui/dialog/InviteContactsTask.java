/*
 * Background task that sends an SMS invitation to the phone number held by an
 * InvitePhoneContactDialog. It wraps the number as one typed value of unknown phone type inside a
 * number-identified invitee and hands that invitee to the invitation control.
 */
package com.ralnerex.android.xms.ui.dialog;

import android.os.AsyncTask;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.PhoneType;
import com.ralnerex.sdk.TypedValue2;
import com.ralnerex.sdk.control.InviteeField;
import com.ralnerex.sdk.control.InvitationControl;
import com.ralnerex.sdk.control.InvitationControl.ContactInvitee;
import com.ralnerex.sdk.model.ContactIdType;

import java.util.Vector;

final class InviteContactsTask extends AsyncTask
{
  final InvitePhoneContactDialog dialog;

  InviteContactsTask(InvitePhoneContactDialog dialog)
  {
    this.dialog = dialog;
  }

  protected final Object doInBackground(Object[] params)
  {
    Vector vector = new Vector();
    vector.addElement(new TypedValue2(dialog.phoneNumber, PhoneType.UNKNOWN));
    ContactInvitee contactInvitee = new ContactInvitee(ContactIdType.NUMBER);
    contactInvitee.setProperty(InviteeField.PHONE_NUMBERS, vector);

    // Without an initialized XmsControl nothing is sent and no error is reported; the task still
    // returns null.
    if (XmsControl.isInitialized()) {
      XmsControl xmsControl = XmsControl.getInstance();
      InvitationControl invitationControl = xmsControl.getInvitationControl();
      invitationControl.sendSmsAsync(new ContactInvitee[]{contactInvitee}, xmsControl.getAppContext());
    }

    return null;
  }
}

/*
 * Follows contact events for ComposeAnonymousActivity while it waits on its phone number. An added
 * or updated contact with a matching number is stored on the activity and ends the loading state.
 * A successful lookup closes the activity and opens that contact's chat. A failed lookup shows a
 * toast naming the caller id and closes the activity. All work that closes the activity is posted
 * through runOnUiThread.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.sdk.control.ContactEventListener;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactField;
import com.ralnerex.sdk.events2.PhoneNumberMap;

final class ContactLookupListener
    implements ContactEventListener {

  @Override
  public final void onEvent(ContactEvent contactEventObject) {
    if (contactEventObject.getType().equals(ContactEvent.Type.CONTACT_AUTOADDED)
        || contactEventObject.getType().equals(ContactEvent.Type.CONTACT_UPDATE)) {
      Contact contact = (Contact)contactEventObject.getData();
      if (contact != null) {
        String contactIdProperty = (String)contact.getProperty(ContactField.PHONE_NUMBER);
        if (contactIdProperty != null) {
          // Contacts with no phone number property are skipped. Otherwise the activity's number
          // goes into a fresh PhoneNumberMap, and PhoneNumberMap.hasKey decides whether the
          // contact's number matches it.
          PhoneNumberMap pnm = new PhoneNumberMap();
          pnm.put(activity.phoneNumber, (Object) contactIdProperty);
          if (pnm.hasKey(contactIdProperty)) {
            activity.contact = contact;
            activity.setLoading(false);
            activity.onShown();
          }
        }
      }
    } else if (contactEventObject.getType().equals(ContactEvent.Type.CONTACT_LOOKUP_OK)) {
      Contact contact = (Contact)contactEventObject.getData();
      activity.runOnUiThread(new OpenContactRunnable(this, contact));
    } else if (contactEventObject.getType().equals(ContactEvent.Type.CONTACT_LOOKUP_FAILED)
        || contactEventObject.getType().equals(ContactEvent.Type.CONTACT_LOOKUP_FAILED_NO_USER)) {
      String callerId = (String)contactEventObject.getData();
      activity.runOnUiThread(new ShowLookupFailedRunnable(this, callerId));
    }
  }
  ContactLookupListener(ComposeAnonymousActivity activity1) {
      activity = activity1;
  }

  final ComposeAnonymousActivity activity;
}

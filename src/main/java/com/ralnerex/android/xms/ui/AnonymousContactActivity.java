/*
 * Shows an anonymous phonebook contact: its name, invite avatar, a notice that uses the first
 * name, and one row per phone number with a localized type label. Tapping a row opens anonymous
 * compose for that number. While open, the screen listens to the network controller's contact
 * events. It posts AnonymousContactFinisher when a pinned anonymous contact shares one of this
 * contact's numbers, and AnonymousContactCloser on any successful lookup.
 */
package com.ralnerex.android.xms.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnerex.android.xms.ContactCache;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.ui.base.ActionBarActivity;
import com.ralnerex.sdk.PhoneType;
import com.ralnerex.sdk.TypedValue2;
import com.ralnerex.sdk.control.ContactEventListener;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.events2.PhoneNumberMap;
import com.ralnerex.sdk.events2.UserUtils;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactEntity;
import com.ralnerex.sdk.model.ContactField;
import com.ralnerex.sdk.model.ExtendedContactProperty;

import java.util.Vector;

public class AnonymousContactActivity extends ActionBarActivity implements View.OnClickListener, ContactEventListener {

    /**
     * Loaded from the contact cache by the CONTACT_ID extra. If it is null, onCreate finishes at
     * once.
     */
    private ContactEntity contact;

    @Override
    public final void onEvent(ContactEvent contactEvent) {
        if (ContactEvent.Type.CONTACT_UPDATE.equals(contactEvent.getType())) {
            Contact newContact = (Contact) contactEvent.getData();
            if (newContact.isAnonymous() && newContact.isPinned()) {
                String newNumber = (String) newContact.getProperty(ContactField.PHONE_NUMBER);
                // Matching goes through PhoneNumberMap.hasKey rather than a direct string compare,
                // so it follows that map's key rules.
                PhoneNumberMap checkMap = new PhoneNumberMap();
                checkMap.put(newNumber, (Object) newNumber);
                for (TypedValue2 tv: (Vector<TypedValue2>)
                        contact.getProperty(ExtendedContactProperty.PHONE_NUMBERS)) {
                    if (checkMap.hasKey(tv.getValue())) {
                        // Reactions are posted with runOnUiThread, so they run on the UI thread
                        // whatever thread delivers the event.
                        runOnUiThread(new AnonymousContactFinisher(this));
                        // Stopping at the first match posts the finisher only once per event.
                        break;
                    }
                }
            }
        }
        // Checked separately from the update branch. Any lookup-OK event posts the closer,
        // whichever contact it is about.
        if (ContactEvent.Type.CONTACT_LOOKUP_OK.equals(contactEvent.getType())) {
            runOnUiThread(new AnonymousContactCloser(this));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.anonymous_contact);

        ContactCache contactStore =
                (ContactCache) XmsControl.getInstance().getClient().getNetworkController();
        String contactId = getIntent().getStringExtra("CONTACT_ID");
        contact = contactStore.getContact2(contactId);

        if (contact != null) {
            String name = contact.getString(ExtendedContactProperty.DISPLAY_NAME);
            // The first name comes from splitting the display name and is used only in the notice.
            String firstName = UserUtils.splitName(name).firstName;

            getSupportActionBar().setTitle(name);
            ((TextView) this.findViewById(R.id.entityname)).setText(name);

            ImageView pictureView = ((ImageView) this.findViewById(R.id.anonymouspicture));
            // The avatar is looked up by contact id under the phonebook invite type. If none
            // exists, the layout's default image stays.
            Bitmap bm = XmsControl.getInstance().getDataManager()
                    .getInviteAvatar("INV_TYPE_PHONEBOOK", contactId);
            if (bm != null) {
                pictureView.setImageBitmap(bm);
            }

            ((TextView) this.findViewById(R.id.notice)).setText(getString(
                    R.string.anonymous_profile_notice, firstName));

            LinearLayout numbers = (LinearLayout) this.findViewById(R.id.numberlist);
            // Each number gets its own inflated row, tagged with its TypedValue2 so that onClick
            // can read the number back.
            for (Object connObj: (Vector) contact.getProperty(ExtendedContactProperty.PHONE_NUMBERS)) {
                TypedValue2 conn = (TypedValue2) connObj;
                View line = View.inflate(this, R.layout.stream_item_single_line, null);

                TextView from = (TextView) line.findViewById(R.id.from);
                from.setText(R.string.anonymous_profile_phone_type);
                TextView label = (TextView) line.findViewById(R.id.label);

                PhoneType phoneType = conn.getType();
                // Any other type, including null, falls through to the other label. For example, a
                // WORK number shows the work string followed by the number.
                String type = this.getString(
                        phoneType == PhoneType.MAIN? R.string.phone_type_main:
                            phoneType == PhoneType.HOME? R.string.phone_type_home:
                                phoneType == PhoneType.MOBILE? R.string.phone_type_mobile:
                                    phoneType == PhoneType.WORK? R.string.phone_type_work:
                                        R.string.phone_type_other);

                label.setText(type + ": " + conn.getValue());

                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins are in pixels: 5 above and 5 below each row.
                lp.setMargins(0,5,0,5);

                line.setOnClickListener(this);
                line.setTag(conn);

                numbers.addView(line, lp);
            }

            // The listener is added only when a contact was found; onDestroy calls removeListener
            // in every case.
            XmsControl.getInstance().getClient().getNetworkController().addListener(this);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        XmsControl.getInstance().getClient().getNetworkController().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the number rows built in onCreate carry a TypedValue2 tag, so taps on other views
        // do nothing.
        if (v.getTag() instanceof TypedValue2) {
            TypedValue2 tv = (TypedValue2) v.getTag();

            ActivityHelper.openComposeAnonymousWithPhone(this, contact.getString(
                    ExtendedContactProperty.DISPLAY_NAME), tv.getValue());
        }
    }
}

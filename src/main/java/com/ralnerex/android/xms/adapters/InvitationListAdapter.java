/*
 * Backs the invitation screen list with one flat items list that mixes Contact objects,
 * ContactInvitee objects and marker strings for headers and the "more contacts" row, and
 * getItemViewType maps each kind to one of six view types. buildItemList assembles that list. The
 * constructor fills it once from the invitation control's current invitees. reload hands a
 * ReloadItemsTask to the TaskExecutor, which rebuilds with freshly loaded invitees off the UI
 * thread and applies the result through ApplyItemsTask. Contact events and image updates go to the
 * RefreshHelper, whose onRefresh callback posts a RefreshTask. Clicking an invitee row or its
 * checkbox toggles the invitee's selection in the InvitationControl.
 */
package com.ralnerex.android.xms.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnerex.android.commons.RefreshCallback;
import com.ralnerex.android.commons.RefreshHelper;
import com.ralnerex.android.commons.cache.ImageCacheListener;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.ui.InvitationActivity;
import com.ralnerex.util.TaskExecutor;
import com.ralnerex.sdk.control.ContactEventListener;
import com.ralnerex.sdk.control.InvitationControl;
import com.ralnerex.sdk.control.InvitationControl.ContactInvitee;
import com.ralnerex.sdk.control.InvitationControl.ContactInvitee.BadgeType;
import com.ralnerex.sdk.control.InviteeField;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactIdType;
import com.ralnerex.sdk.model.ExtendedContactProperty;
import com.ralnerex.sdk.model.ContactGroupNode;
import com.ralnerex.sdk.model.SuggestedGrouper.ContactType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Provides list and checkbox functionality for the Invitation page.
 */
public class InvitationListAdapter extends BaseAdapter implements View.OnClickListener, ImageCacheListener,
                RefreshCallback, ContactEventListener
{
    /**
     * Passed as the name of this adapter's RefreshHelper.
     */
    private static final String TAG = InvitationListAdapter.class.getSimpleName();

    /**
     * Marker strings stored directly in items and matched with equals in getItemViewType, so each
     * value must stay distinct.
     */
    private static final String ROW_MORE_CONTACTS = "ROW_MORE_CONTACTS";
    private static final String HEADER_CONTACT = "HEADER_CONTACT";
    private static final String HEADER_INVITEE = "HEADER_INVITEE";
    private static final String HEADER_FREE_SMS = "HEADER_FREE_SMS";

    private final XmsControl app;
    private final InvitationControl invitationControl;
    final InvitationActivity activity;
    /**
     * Filled in the constructor and later replaced as a whole by ApplyItemsTask; getCount, getItem
     * and getView read it.
     */
    final List<Object> items = new ArrayList<Object>();
    private final LayoutInflater inflater;
    /**
     * When true, no regular contacts are collected, the free-SMS header is never added, and the
     * invitee header uses the empty-header layout.
     */
    private final boolean suppressContacts;
    /**
     * Seeded from the invitation control in the constructor; setFreeSmsCount changes it and
     * reloads only when the value differs.
     */
    private int freeSmsCount = 0;
    /**
     * Starts false, so at most three contacts are listed; showAllContacts sets it and nothing here
     * resets it.
     */
    private boolean showAllContacts;
    /**
     * Total of collected contacts from the last buildItemList, not only the shown ones; the
     * contact header and the "more" row display it, and it is 0 when contacts are suppressed.
     */
    private int contactCount;
    private final RefreshHelper refresher; // for background update of avatars

    @Override
    public final void onEvent(ContactEvent event)
    {
        // Assumes this listener is registered for contact events only; any other Event type fails
        // the cast.
        if (event.getData() instanceof Contact) {
            // Only reachable, non-service contacts schedule a refresh, the same test
            // collectContacts uses, so changes to contacts that are never listed cause no reload.
            Contact contact = (Contact) event.getData();
            if (contact.isReachable() && !contact.isServiceAccount()) {
                // Leaves the reload to the refresh helper, which calls back onRefresh on this
                // adapter as its RefreshCallback.
                refresher.recordEvent();
            }
        }
    }

    /**
     * @param activity
     *            the activity this adapter is run from
     * @param suppressContacts
     *            true if the adapter should not display sdk regular contacts, false if it should
     */
    public InvitationListAdapter(InvitationActivity activity, boolean suppressContacts, XmsControl app)
    {
        this.app = app;
        this.invitationControl = app.getInvitationControl();
        this.activity = activity;
        this.suppressContacts = suppressContacts;
        inflater =
                        (LayoutInflater) activity.getApplicationContext().
                                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The adapter itself is the callback this helper calls.
        refresher = new RefreshHelper(TAG, this);
        freeSmsCount = invitationControl.getFreeSmsCount();
        // Passing false makes buildItemList take getInvitees instead of calling loadContacts.
        List<Object> stuff = buildItemList(false);
        // If any invitee reports invalid, the list starts empty and is filled only by a later
        // reload.
        if (allInviteesValid(stuff)) {
            items.addAll(stuff);
        }
    }

    /**
     * Returns false at the first ContactInvitee whose isValid is false and skips other kinds of
     * item, so an empty list, or one with no invitees, counts as valid.
     */
    private static boolean allInviteesValid(List<Object> stuff)
    {
        for (Object object : stuff) {
            if (object instanceof ContactInvitee && !((ContactInvitee) object).isValid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every row reports disabled, so the list's own item clicks are not used; getView attaches
     * click listeners to the rows directly.
     */
    @Override
    public boolean isEnabled(int position)
    {
        return false;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Must cover the six values 0 to 5 that getItemViewType returns.
     */
    @Override
    public int getViewTypeCount()
    {
        return 6; // see getItemViewType
    }

    /**
     * Example: items [HEADER_CONTACT, c1, c2, c3, ROW_MORE_CONTACTS, HEADER_INVITEE, inv1] give
     * the types 0, 2, 2, 2, 4, 1, 3.
     */
    @Override
    public int getItemViewType(int position)
    {
        Object item = getItem(position);
        // total is: normal contact, invitee, invitee header, contact header, more
        // contacts, free sms info
        // - see getViewTypeCount
        if (item instanceof Contact) {
            return 2;
        }
        else if (item instanceof ContactInvitee) {
            return 3;
        }
        else if (HEADER_CONTACT.equals(item)) {
            return 0;
        }
        else if (ROW_MORE_CONTACTS.equals(item)) {
            return 4;
        }
        else if (HEADER_INVITEE.equals(item)) {
            return 1;
        }
        else if (HEADER_FREE_SMS.equals(item)) {
            return 5;
        }
        // -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so a view for such an item is not recycled;
        // buildItemList adds only the kinds above.
        return -1;
    }

    /**
     * Builds each view for both normal contacts and invitees. To allow reuse of views, we put all those fields into a
     * single view with a checkbox that is only shown for invitees.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Object object = getItem(position);
        // handle the plain contacts the app already knows
        int itemViewType = getItemViewType(position);
        // Contact rows share the invitation_row layout with invitee rows, so a view recycled from
        // either type fits.
        if (itemViewType == 2) {
            // might have scrolled in from item view 3 (which is different)
            Contact contact = (Contact) object;
            // The id check keeps a recycled header or "more" view from being used as a row, since
            // only the invitation_row layout carries that root id.
            if (convertView == null || convertView.getId() != R.id.invitation_row) {
                convertView = inflater.inflate(R.layout.invitation_row, parent, false);
            }

            final InvitationViewHolder viewHolder;
            // On a view's first use its children are looked up once and kept as the tag; later
            // binds reuse that holder.
            if (convertView.getTag() == null) {
                viewHolder = new InvitationViewHolder();
                convertView.setTag(viewHolder);
                viewHolder.avatar = (ImageView) convertView.findViewById(R.id.invitation_avatar);
                viewHolder.title = (TextView) convertView.findViewById(R.id.invitation_title);
                viewHolder.checkBox =
                                (CheckBox) convertView.findViewById(R.id.invitation_checkbox);
                viewHolder.badge = (TextView) convertView.findViewById(R.id.invitation_badge);
            }
            else {
                viewHolder = (InvitationViewHolder) convertView.getTag();
            }

            String displayName =
                            app.getClient().getNetworkController()
                                            .resolveDisplayName(contact);
            viewHolder.title.setText(displayName);
            viewHolder.avatar.setImageBitmap(app.getDataManager().getBitmap2(contact.getContactId()));

            // INVISIBLE still reserves the checkbox's space in the layout, while GONE removes the
            // badge from it entirely.
            viewHolder.checkBox.setVisibility(View.INVISIBLE);
            viewHolder.badge.setVisibility(View.GONE);

        }
        else if (itemViewType == 3) { // might have scrolled in from item view 2
            ContactInvitee invitee = (ContactInvitee) object;

            if (convertView == null || convertView.getId() != R.id.invitation_row) {
                convertView = inflater.inflate(R.layout.invitation_row, parent, false);
            }

            final InvitationViewHolder viewHolder;
            if (convertView.getTag() == null) {
                viewHolder = new InvitationViewHolder();
                convertView.setTag(viewHolder);
                viewHolder.avatar = (ImageView) convertView.findViewById(R.id.invitation_avatar);
                viewHolder.title = (TextView) convertView.findViewById(R.id.invitation_title);
                viewHolder.checkBox =
                                (CheckBox) convertView.findViewById(R.id.invitation_checkbox);
                viewHolder.badge = (TextView) convertView.findViewById(R.id.invitation_badge);

            }
            else {
                viewHolder = (InvitationViewHolder) convertView.getTag();

            }
            viewHolder.title.setText(invitee.getString(InviteeField.DISPLAY_NAME));
            // Invitee avatars are fetched with a type key chosen by whether the invitee's contact
            // id type is the Facebook one.
            final String inviteeType =
                            invitee.getContact() == ContactIdType.FACEBOOK_ID ? "INV_TYPE_FACEBOOK" : "INV_TYPE_PHONEBOOK";
            viewHolder.avatar.setImageBitmap(app.getDataManager().getInviteAvatar(inviteeType, invitee.getContactId()));
            // The checkbox carries the invitee as its tag; onClick reads it from there for direct
            // checkbox clicks, and through the holder for row clicks.
            viewHolder.checkBox.setTag(invitee);
            viewHolder.checkBox.setOnClickListener(this);
            convertView.setOnClickListener(this);
            // The checked state is set on every bind, because a recycled row may still show the
            // previous invitee's state.
            final boolean enabled = invitee.isSelected();
            viewHolder.checkBox.setChecked(enabled);
            final BadgeType badgeType = invitee.getBadgeType();

            // Each known badge type sets its text, colour and visibility; any other type hides the
            // badge, which also clears one left by a recycled row.
            switch (badgeType) {
                case FreeSms:
                    viewHolder.badge.setText(activity.getString(R.string.invitation_sms_free));
                    viewHolder.badge.setBackgroundColor(activity.getResources().getColor(
                                    R.color.invitation_adatper_badge_sms_free));
                    viewHolder.badge.setVisibility(View.VISIBLE);
                    break;
                case NormalSms:
                    viewHolder.badge.setText(activity.getString(R.string.invitation_sms_paid));
                    viewHolder.badge.setBackgroundColor(activity.getResources().getColor(
                                    R.color.invitation_adatper_badge_sms_paid));
                    viewHolder.badge.setVisibility(View.VISIBLE);
                    break;
                case Invited:
                    viewHolder.badge.setText(activity.getString(R.string.invitation_invited));
                    viewHolder.badge.setBackgroundColor(activity.getResources().getColor(
                                    R.color.invitation_adatper_badge_invited));
                    viewHolder.badge.setVisibility(View.VISIBLE);
                    break;
                default:
                    viewHolder.badge.setVisibility(View.GONE);
            }

        }
        else if (itemViewType == 0) { // Contacts category header
            if (convertView == null || convertView.getId() != R.id.invitation_row_header_contact) {
                convertView = inflater.inflate(R.layout.invitation_row_header_contact, parent, false);
            }
            TextView headerView = (TextView) convertView.findViewById(R.id.invitation_row_header_contact_count);
            // contactCount is passed to the format string as text.
            headerView.setText(activity.getString(R.string.invitation_header_contact, contactCount + ""));
        }
        else if (itemViewType == 1) {
            // invitees header
            if (suppressContacts) {
                // the "empty" text header
                if (convertView == null || convertView.getId() != R.id.invitation_row_empty) {
                    // This is the empty-text layout used when contacts are suppressed; the id
                    // check in each branch keeps a recycled header of the other layout from being
                    // reused.
                    convertView = inflater.inflate(R.layout.invitation_row_empty_header, parent, false);
                }
                ((TextView) convertView.findViewById(R.id.invitation_row_empty_header_text)).setText(R.string
                                .invitation_suggest_header);

            }
            else {
                // the suggested invitees header
                if (convertView == null || convertView.getId() != R.id.invitation_row_header) {
                    convertView = inflater.inflate(R.layout.invitation_row_header, parent, false);
                }
            }
        }
        else if (itemViewType == 4) {
            if (convertView == null || convertView.getId() != R.id.invitation_row_more_contacts) {
                convertView = inflater.inflate(R.layout.invitation_row_more_contacts, parent, false);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.invitation_more_contacts);
            // Shows the total contact count, including the three already listed above this row.
            tv.setText(activity.getString(R.string.invitation_more_contacts, contactCount));
            // A new listener is created on every bind; a click lists every contact through
            // showAllContacts.
            convertView.setOnClickListener(new ShowAllContactsListener(this));
        }
        else if (itemViewType == 5) {
            if (convertView == null || convertView.getId() != R.id.invitation_row_free_sms) {
                convertView = inflater.inflate(R.layout.invitation_row_free_sms_header, parent, false);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.invitation_remaining_free_sms);
            // Shows freeSmsCount as it stands at bind time; setFreeSmsCount reloads the list when
            // the count changes.
            tv.setText(activity.getString(R.string.invitation_free_sms, freeSmsCount));

        }
        return convertView;
    }

    /**
     * Called when a checkbox or the whole row is clicked.
     */
    @Override
    public void onClick(View v)
    {
        // Row clicks arrive with the holder as the tag, and checkbox clicks with the invitee
        // itself; both paths pass toggleInvitee a view whose tag is the invitee.
        if (v.getTag() instanceof InvitationViewHolder) {
            InvitationViewHolder holder = (InvitationViewHolder) v.getTag();
            if (holder.checkBox.getTag() instanceof ContactInvitee) {
                toggleInvitee(holder.checkBox);
            }
        }
        else if (v.getTag() instanceof ContactInvitee) {
            toggleInvitee(v);
        }
    }

    /**
     * Changes the status of the given view's invitee from invited to not invited and vice versa.
     *
     * @param v
     *            a view with the ContactInvitee object as its tag
     */
    private void toggleInvitee(View v)
    {
        ContactInvitee invitee = (ContactInvitee) v.getTag();
        // A selected invitee is deselected at once. Selecting depends on the phone number count:
        // with 2 numbers the activity's dialog decides, with 1 the invitee is selected here.
        if (invitee.isSelected()) {
            invitationControl.deselectInvitee(invitee);
        }
        else {
            Vector phoneNumbers = (Vector) invitee.getProperty(ExtendedContactProperty.PHONE_NUMBERS);
            if (phoneNumbers.size() > 1) {
                // if multiple phone numbers, show selection dialog
                activity.showPhoneSelectDialog(invitee);
            }
            else {
                invitationControl.selectInvitee(invitee);
            }
        }
        // Runs in every case, including when only the phone dialog was shown.
        activity.refresh();
    }

    /**
     * Called when a cached image was updated; schedules a refresh.
     */
    @Override
    public final void onImageUpdated(String notificationId)
    {
        refresher.recordEvent();
    }

    /**
     * No action: only image updates schedule a refresh.
     */
    @Override
    public final void onImageInvalidated(String name)
    {
    }

    /**
     * Updates the number of free SMS shown and reloads the list if it changed.
     */
    public final void setFreeSmsCount(int freeSmsCount)
    {
        // Equal counts skip the reload, so repeated calls with the same value rebuild nothing.
        if (this.freeSmsCount != freeSmsCount) {
            this.freeSmsCount = freeSmsCount;
            reload();
        }
    }

    /**
     * Rebuilds the item list on a background worker and applies it on the UI thread.
     */
    public final void reload()
    {
        // The task builds the list with loadContacts in the background; the visible items change
        // only when its ApplyItemsTask runs on the UI thread.
        TaskExecutor.getInstance().submit(new ReloadItemsTask(this));
    }

    /**
     * Builds the whole item list ({@link #items}) from considered contacts and/or known invitees.
     *
     * @param refreshInvitees
     *            whether to reload the invitation control's invitees
     * @return the completely loaded list of items in the form the adapter prefers and wants to display them
     */
    List<Object> buildItemList(boolean refreshInvitees)
    {
        List<Contact> contacts = Collections.synchronizedList(new ArrayList<Contact>());
        List<ContactInvitee> knownInvitees;
        List<Object> retval = new ArrayList<Object>();

        if (!suppressContacts) {
            collectContacts(contacts);
        }
        // Counts every collected contact before any limit to three is applied.
        contactCount = contacts.size();

        List<ContactInvitee> tempInviteesCollection;
        // true, from a background reload, loads invitees afresh; false, from the constructor,
        // takes the control's current list.
        if (refreshInvitees) {
            tempInviteesCollection = invitationControl.loadContacts();
        }
        else {
            tempInviteesCollection = invitationControl.getInvitees();
        }
        // Copied into a new list, so later changes to the control's collection do not alter this
        // build.
        knownInvitees = Collections.synchronizedList(new ArrayList<ContactInvitee>(tempInviteesCollection));

        // headers are only added when there are entries below them
        if (!contacts.isEmpty()) {
            // Each header is added only when entries follow it.
            retval.add(HEADER_CONTACT);

            if (!showAllContacts) {
                // show at most 3 contacts until "more contacts" is clicked
                for (int i = 0, l = Math.min(contacts.size(), 3); i < l; i++) {
                    // Example: with 5 contacts the list gets the header, the first 3 and
                    // ROW_MORE_CONTACTS; with 2 it gets the header and both, with no "more" row.
                    retval.add((contacts.get(i)));
                }

                if (contacts.size() > 3) {
                    retval.add(ROW_MORE_CONTACTS);
                }
            }
            else {
                retval.addAll(contacts);
            }
        }

        if (!knownInvitees.isEmpty()) {
            retval.add(HEADER_INVITEE);

            // The free-SMS row needs contacts not suppressed and a count above 0; it sits between
            // the invitee header and the invitees.
            if (!suppressContacts) {
                if (freeSmsCount > 0) {
                    retval.add(HEADER_FREE_SMS);
                }
            }

            retval.addAll(knownInvitees);
        }
        return retval;
    }

    /**
     * Collects the reachable, non-service contacts of the CONTACT groups.
     */
    private void collectContacts(List<Contact> contacts)
    {
        // Only top-level children whose user data is ContactType.CONTACT are scanned, keeping
        // reachable, non-service contacts.
        for (ContactGroupNode node : (List<ContactGroupNode>) app.getClient().getNetworkController().getContactModel().getChildren()) {
            if (node.getUserData() == ContactType.CONTACT) {
                for (Contact contact : (List<Contact>) node.getContacts()) {
                    if (contact.isReachable() && !contact.isServiceAccount()) {
                        contacts.add(contact);
                    }
                }
            }
        }
    }

    public final void showAllContacts()
    {
        // The flag stays set, so this reload and every later one list all contacts.
        this.showAllContacts = true;
        reload();
    }

    /**
     * @return the refresh helper of this adapter
     */
    public final RefreshHelper getRefresher()
    {
        return refresher;
    }

    /**
     * Called by {@link #refresher}; reloads the contents on the UI thread.
     */
    @Override
    public final void onRefresh()
    {
        // update contents and UI
        activity.runOnUiThread(new RefreshTask(this));
    }

}

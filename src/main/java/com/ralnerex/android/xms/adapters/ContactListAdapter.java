/*
 * Android list adapter that shows the contacts produced by ContactFilter and also acts as that
 * filter's listener. Count, items and section-index data are all read from the filter's last
 * published state. getView picks one of four row layouts from the item's class and the published
 * filter type, recycling views through a ViewHolder. Image updates and contact events call
 * filter.notifyChanged, and cobranding bus events re-filter, so rows are rebound rather than
 * edited in place. registerBus and unregisterBus subscribe and unsubscribe the adapter on the
 * shared bus, and cobranding events arrive only while it is registered.
 */
package com.ralnerex.android.xms.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ralnerex.android.cobranding.ActivationFlag;
import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.commons.cache.ImageCacheListener;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.forwarding.SmsForwarding;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.ui.view.AvatarImageView;
import com.ralnerex.sdk.control.ContactEventListener;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.events2.BusProvider;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactBase;
import com.ralnerex.sdk.model.ContactEntity;
import com.ralnerex.sdk.model.ContactIdType;
import com.ralnerex.sdk.model.ContactProperty;
import com.ralnerex.sdk.model.LocationKey;
import com.ralnerex.sdk.model.SuggestedContact;
import com.ralnerex.util.Digest;
import com.ralnerex.util.Log2;
import com.ralnerex.util.StringUtils;
import com.squareup.otto.Subscribe;

public class ContactListAdapter extends BaseAdapter
        implements View.OnClickListener, Filterable, SectionIndexer,
        ImageCacheListener, ContactFilterListener, ContactEventListener {

    private static final String TAG = ContactListAdapter.class.getSimpleName();

    private final Activity activity;
    private final XmsControl appInstance;
    private final ContactFilter filter;
    private final LayoutInflater inflater;
    private final AdapterListener listener;
    private final ContactActionListener clickListener;

    /**
     * Overlay for the SMS indicator; null when SMS forwarding is off.
     */
    private Drawable cobrandingDrawable = null;

    /**
     * Placeholder for distribution lists, loaded on first need and then reused for every bind.
     */
    private Bitmap placeholderBitmap;

    public ContactListAdapter(final XmsControl xms, final AdapterListener listener, final Activity activity,
                              ContactListFilterType filterType, final ContactActionListener clickListener) {
        this.listener = listener;
        this.appInstance = xms;

        // The adapter is the filter's listener, so results arrive in onFilterComplete; the three
        // strings label the nearby, suggestion and second-degree groups.
        filter = new ContactFilter(xms, filterType, this,
                activity.getString(R.string.label_contact_group_nearby),
                activity.getString(R.string.label_contact_group_suggestions),
                activity.getString(R.string.label_contact_group_second_degree_suggestions));

        this.activity = activity;
        this.clickListener = clickListener;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // region Filtering methods

    @Override
    public Filter getFilter() {
        return filter;
    }

    public final void setFilterType(ContactListFilterType type) {
        filter.setFilterType(type);
    }

    // endregion

    // region Items inspection & rendering

    private static final int VIEW_TYPE_RAW = 0, VIEW_TYPE_SUGGESTED = 1, VIEW_TYPE_PENDING = 2, VIEW_TYPE_GROUP = 3;

    /**
     * Must equal the number of VIEW_TYPE constants, because ListView keeps one recycled-view pool
     * per type and getItemViewType must stay below this count.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getCount() {
        return filter.getCount();
    }

    /**
     * Number of matching reachable contacts, which can exceed the visible positions when the list
     * was cut off.
     */
    public final int getFilterCount() {
        return filter.getStateCount();
    }

    @Override
    public Object getItem(int position) {
        return filter.getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id refers to a different row after each re-filter.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        int rt;

        // A Contact in the suggestions list gets the horizontal layout, split into pending and
        // suggested; other ContactBase items use the plain row, and anything else is treated as a
        // group header.
        final Object ob = getItem(position);
        if (ob instanceof ContactBase) {
            rt = VIEW_TYPE_RAW;
            if (ob instanceof Contact && filter.getFilterTypeValue() == ContactListFilterType.SUGGESTIONS) {
                rt = ((Contact) ob).isPending() ? VIEW_TYPE_PENDING : VIEW_TYPE_SUGGESTED;
            }
        } else {
            rt = VIEW_TYPE_GROUP;
        }
        return rt;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // disable clicks on group header
        return !(getItem(position) instanceof ContactGroup);
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        View rt;
        final Object ob = getItem(index);

        final int type = getItemViewType(index);
        if (type == VIEW_TYPE_RAW) {
            view = (rt = inflateOrReuse(view, parent, R.id.contact_item, R.layout.contact_item));
            bindContactView(rt, (ContactBase) ob);
        } else if (type == VIEW_TYPE_SUGGESTED || type == VIEW_TYPE_PENDING) {
            view = (rt = inflateOrReuse(view, parent, R.id.contact_horizontal_item, R.layout.contact_horizontal_item));
            bindContactView(rt, (ContactBase) ob);
        } else if (type == VIEW_TYPE_GROUP) {
            view = (rt = inflateOrReuse(view, parent, R.id.contact_group_item, R.layout.contact_group_item));

            final ContactGroup group = (ContactGroup) ob;
            final TextView label = (TextView) rt.findViewById(R.id.contact_group_item_name);
            // For a group of size 5 the header reads its name followed by " (5)".
            label.setText(group.getName() + " (" + group.getSize() + ")");
        }

        return view;
    }

    private void bindContactView(View rt, ContactBase contact) {
        ViewHolder holder;
        // A holder is built once per view. The suggestion-only views are looked up only if the
        // published type is SUGGESTIONS at that moment, so a holder built in another mode leaves
        // them null.
        if (rt.getTag() == null) {
            holder = new ViewHolder();
            holder.avatarView = (AvatarImageView) rt.findViewById(R.id.contact_picture);
            holder.avatarView.setOnClickListener(this);
            holder.nameView = (TextView) rt.findViewById(R.id.contact_name);
            holder.statusView = (TextView) rt.findViewById(R.id.contact_status);
            holder.countView = (TextView) rt.findViewById(R.id.contact_distance);
            holder.badgeView = (TextView) rt.findViewById(R.id.contact_state);
            holder.iconView = (ImageView) rt.findViewById(R.id.contact_feature);

            if (filter.getFilterTypeValue() == ContactListFilterType.SUGGESTIONS) {
                holder.progressView = (ProgressBar) rt.findViewById(R.id.contact_invite_progress);
                holder.acceptButton = (ImageButton) rt.findViewById(R.id.contact_accept);
                holder.rejectButton = (ImageButton) rt.findViewById(R.id.contact_reject);
            }

            rt.setTag(holder);
        } else {
            holder = (ViewHolder) rt.getTag();
        }

        // onClick reads this tag to open the contact's profile.
        holder.avatarView.setTag(contact);

        // The controller's display name takes precedence, and the DISPLAY_NAME property is the
        // fallback.
        String name = appInstance.getClient().getNetworkController().getDisplayName(contact.getContactId());
        if (name == null) {
            name = contact.getString(ContactProperty.DISPLAY_NAME);
        }

        final boolean smsEnabled = SmsForwarding.isEnabled() && contact instanceof Contact &&
                ((Contact) contact).isSms();
        holder.avatarView.setSmsIndicator(smsEnabled, cobrandingDrawable);
        holder.nameView.setText(name);
        // Style and status are reset on every bind because recycled views keep the state of
        // earlier rows.
        holder.nameView.setTextAppearance(activity, R.style.contact_name);
        holder.statusView.setVisibility(View.GONE);

        Bitmap avatar = null;

        boolean iconVisible = false;
        if (contact instanceof Contact) {
            final Contact uc = (Contact) contact;
            // The feature icon appears only in the ALL list for non-SMS contacts, and is hidden
            // again for anonymous contacts.
            if (filter.getFilterTypeValue() == ContactListFilterType.ALL && !uc.isSms()) {
                iconVisible = true;
            }
            if (uc.isAnonymous()) {
                holder.badgeView.setText(R.string.label_contact_anonymous);
                holder.badgeView.setBackgroundResource(R.drawable.badge_anonymous);
                holder.badgeView.setVisibility(View.VISIBLE);
                iconVisible = false;
            } else {
                // The "new" badge is suppressed in the suggestions list.
                final boolean newContact = uc.isNew() && filter.getFilterTypeValue() != ContactListFilterType.SUGGESTIONS;
                if (newContact) {
                    holder.badgeView.setText(R.string.label_contact_new);
                    holder.badgeView.setBackgroundResource(R.drawable.badge_new);
                }
                holder.badgeView.setVisibility(newContact ? View.VISIBLE : View.GONE);
            }

            if (holder.iconView != null) {
                holder.iconView.setVisibility(iconVisible ? View.VISIBLE : View.GONE);
            }

            final boolean favorite = uc.isFavorite();
            if (favorite) {
                final String tag = activity.getString(R.string.label_contact_favorite);
                // Appends the favorite label after a space and bolds only that label. For a
                // 3-character name and a 3-character label the text is 7 long and the span covers
                // 4 to 7.
                SpannableStringBuilder sp = new SpannableStringBuilder(name)
                        .append(' ')
                        .append(tag);

                sp.setSpan(new StyleSpan(Typeface.BOLD), sp.length() - tag.length(), sp.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.nameView.setText(sp);
                holder.nameView.setTextAppearance(activity, R.style.contact_favorite_name);
            }

            // rejectButton is non-null only for holders built in suggestions mode. A pending
            // contact is cast to SuggestedContact to read its mutual friends, whose count replaces
            // the first %s of the label.
            if (holder.rejectButton != null) {
                if (uc.isPending()) {
                    final int size = ((SuggestedContact) uc).getMutualFriends().size();
                    if (size > 0) {
                        final String txt = StringUtils.replaceFirst(activity.getString(R.string.label_contact_suggestion_mutual),
                                "%s", String.valueOf(size));
                        holder.statusView.setText(txt);
                        holder.statusView.setVisibility(View.VISIBLE);
                    }
                }
                holder.rejectButton.setVisibility(View.VISIBLE);
            }

            if (uc.isDistributionList()) {
                // A non-bitmap drawable leaves the field null, so loading is retried on the next
                // bind.
                if (placeholderBitmap == null) {
                    final Drawable drawable = activity.getResources().getDrawable(R.drawable.ic_add_contact);
                    if (drawable != null && drawable instanceof BitmapDrawable) {
                        placeholderBitmap = ((BitmapDrawable) drawable).getBitmap();
                    }
                }
                avatar = placeholderBitmap;
            }
            // The placeholder, or null, is passed to getAvatar with the contact id, and the result
            // replaces avatar.
            avatar = appInstance.getDataManager().getAvatar(contact.getContactId(), avatar, true);
        } else {
            holder.badgeView.setVisibility(View.GONE);
            if (holder.iconView != null) {
                holder.iconView.setVisibility(View.GONE);
            }

            // Other entries get an invite avatar keyed by source: Facebook entries use the
            // Facebook type, all others the phonebook type.
            if (contact instanceof ContactEntity) {
                String type = "INV_TYPE_PHONEBOOK";
                if (((ContactEntity) contact).getContact() == ContactIdType.FACEBOOK_ID) {
                    type = "INV_TYPE_FACEBOOK";
                }
                avatar = appInstance.getDataManager().getInviteAvatar(type, contact.getContactId());
            }
        }

        // A missing avatar falls back to the generic contact image.
        if (avatar != null) {
            holder.avatarView.setImageBitmap(avatar);
        } else {
            holder.avatarView.setImageResource(R.drawable.ic_contact_generic);
        }

        final boolean deleted = contact instanceof Contact && ((Contact) contact).isDeleted();
        holder.avatarView.setDeleted(deleted);

        // The distance comes from the persistence store's copy of the contact, not from the object
        // being bound.
        int countFlag = View.GONE;
        if (contact != null) {
            final ContactBase oldCB = XmsControl.getInstance().getPersistenceStore()
                    .getContact(contact.getContactId());
            final Object distanceProp = oldCB != null ? oldCB.getProperty(LocationKey.DISTANCE) : null;
            if (distanceProp != null && holder.countView != null) {
                // A location contact is expected to carry an Integer DISTANCE; a contact without
                // one shows no distance.
                final int distance = (Integer) distanceProp;

                holder.countView.setText(Digest.formatDistance(distance));
                countFlag = View.VISIBLE;
            }
        }

        if (holder.countView != null) {
            holder.countView.setVisibility(countFlag);
        }

        // In the suggestions list the row is first reset to its default state: progress hidden,
        // both buttons visible, enabled, fully opaque and tagged with the contact for onClick.
        // This cast expects every suggestions item to be a Contact.
        if (filter.getFilterTypeValue() == ContactListFilterType.SUGGESTIONS) {
            final Contact item = (Contact) contact;
            holder.progressView.setVisibility(View.GONE);

            holder.acceptButton.setVisibility(View.VISIBLE);
            holder.acceptButton.setOnClickListener(this);
            holder.acceptButton.setTag(item);
            holder.acceptButton.setEnabled(true);
            holder.acceptButton.setAlpha(255);

            if (item.isPending()) {
                holder.rejectButton.setVisibility(View.VISIBLE);
            } else {
                if (holder.rejectButton != null) {
                    holder.rejectButton.setVisibility(View.VISIBLE);
                }
            }

            holder.rejectButton.setOnClickListener(this);
            holder.rejectButton.setTag(item);
            holder.rejectButton.setEnabled(true);
            holder.rejectButton.setAlpha(255);

            Boolean inviteState = null;
            if (filter.getFilterTypeValue() == ContactListFilterType.SUGGESTIONS) {
                inviteState = appInstance.getAddressBookHelper().getContactFlag(item.getContactId());
            }
            // A non-null flag marks an invite in progress and shows the progress bar. TRUE hides
            // accept and dims reject, FALSE hides reject and dims accept; dimming disables the
            // button and sets alpha to 0x59 out of 255.
            if (inviteState != null) {
                holder.progressView.setEnabled(false);
                holder.progressView.setVisibility(View.VISIBLE);

                if (Boolean.TRUE.equals(inviteState)) {
                    holder.acceptButton.setVisibility(View.GONE);

                    holder.rejectButton.setVisibility(View.VISIBLE);
                    holder.rejectButton.setEnabled(false);
                    holder.rejectButton.setAlpha(0x59);
                } else if (Boolean.FALSE.equals(inviteState)) {
                    holder.rejectButton.setVisibility(View.GONE);

                    holder.acceptButton.setVisibility(View.VISIBLE);
                    holder.acceptButton.setEnabled(false);
                    holder.acceptButton.setAlpha(0x59);
                }
            }
        }
    }

    private View inflateOrReuse(final View view, final ViewGroup parent, final int key, final int layout) {
        // Reuses convertView only when its root id matches the requested layout, because a
        // recycled view may come from another row type.
        return view != null && view.getId() == key ? view : inflater.inflate(layout, parent, false);
    }

    // endregion

    // region SectionIndexer implementation

    @Override
    public int getPositionForSection(int section) {
        return filter.getSectionStart(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return filter.getSectionIndex(position);
    }

    @Override
    public Object[] getSections() {
        return filter.getSections();
    }

    // endregion

    // region List & filter state control

    public final void refreshFilter() {
        // Plain re-filter with no hard refresh.
        setFilterSuggestionsFlag(false);
    }

    public final void setFilterSuggestionsFlag(boolean flag) {
        // true lets ContactFilter.applyFilter start a sync or blank the list first when its data
        // is stale.
        filter.applyFilter(flag);
    }

    public final void refreshFilterResults() {
        filter.notifyCommonsChanged();
    }

    // endregion

    // region Delivery callbacks for commons and ContactFilter

    @Override
    public final void onImageInvalidated(String id) {
        // stub
    }

    @Override
    public final void onImageUpdated(String id) {
        // Records an event with the filter's RefreshHelper, whose callback is
        // ContactFilter.onRefresh, instead of re-filtering directly.
        filter.notifyChanged();
    }

    @Override
    public void onFilterComplete(int total) {
        // Called after each published filter result; redraws the list, then informs the owner if
        // one was given.
        notifyDataSetChanged();
        if (listener != null) {
            listener.onFilterDone();
        }
    }

    @Override
    public final void onFilterDone() {
        // Reached from ContactFilter.applyFilter after a hard refresh.
        listener.onDataChanged();
    }

    @Override
    public void onClick(View view) {
        // The tags set in bindContactView carry the contact into each click.
        switch (view.getId()) {
            case R.id.contact_picture:
                final ContactBase cb = (ContactBase) view.getTag();
                ActivityHelper.openContactProfile(activity, cb.getClass(), cb.getContactId(), null);
                break;
            case R.id.contact_accept:
                clickListener.onActionClicked(view, (ContactBase) view.getTag(), true);
                break;
            case R.id.contact_reject:
                clickListener.onActionClicked(view, (ContactBase) view.getTag(), false);
                break;
        }
    }

    // endregion

    // region EventBus integration

    public final void registerBus() {
        BusProvider.getBus().register(this);
    }

    public final void unregisterBus() {
        BusProvider.getBus().unregister(this);

        // Unregistering also refreshes the cobranding drawable from the current forwarding state.
        updateCobrandingDrawable(SmsForwarding.isEnabled());
    }

    private void updateCobrandingDrawable(final boolean enabled) {
        cobrandingDrawable = enabled ? XmsControl.getInstance().getAnalytics().getCobrandingIcon() : null;
    }


    @Subscribe
    public void onCobrandingResourceProviderEvent(final ActivationFlag event) {
        Log2.debug(TAG, "onCobrandingResourceProviderEventCobranding resources available:" + event.enabled);

        updateCobrandingDrawable(event.enabled);

        // Re-filters without a hard refresh, so the visible rows rebind with the new indicator.
        setFilterSuggestionsFlag(false);
    }

    @Override
    public final void onEvent(ContactEvent ce) {
        final ContactEvent.Type type = ce.getType();
        // Only accept and reject outcomes are handled here, and only failures show a toast.
        if (type == ContactEvent.Type.CONTACT_ACCEPT_OK ||
                type == ContactEvent.Type.CONTACT_ACCEPT_FAILED ||
                type == ContactEvent.Type.CONTACT_REJECT_OK ||
                type == ContactEvent.Type.CONTACT_REJECT_FAILED) {
            String msg = null;
            if (ContactEvent.Type.CONTACT_ACCEPT_FAILED.equals(type)) {
                msg = activity.getString(R.string.contact_add_failed);
            } else if (ContactEvent.Type.CONTACT_REJECT_FAILED.equals(type)) {
                msg = activity.getString(R.string.contact_reject_failed);
            }

            if (msg != null) {
                AndroidUtils.showToast(activity, msg);
            }
        }

        // Every contact event, handled or not, schedules a refresh.
        filter.notifyChanged();
    }

    public final void setSearchText(final String searchText) {
        // Only stores the text; the list changes on the next filtering run.
        filter.setSearchText(searchText);
    }

    public final String getSearchText() {
        return filter.getSearchText();
    }

    // endregion
}

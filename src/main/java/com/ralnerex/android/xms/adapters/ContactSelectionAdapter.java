/*
 * Feeds a selectable contact list. rebuildItems gathers contacts from the contact control into a
 * sorted list, optionally preceded by a heading and sorted group chats, and getView renders each
 * contact with a toggle and an avatar. The checked ids passed in are split into a contact set and
 * a group set, and these drive both the toggles and which rows are enabled. Contact events and
 * avatar updates only record an event on the RefreshHelper; its onRefresh callback posts a
 * RebuildTask to the UI thread, which calls rebuildItems again. The list stays empty until
 * rebuildItems first runs.
 */
package com.ralnerex.android.xms.adapters;

import com.ralnerex.sdk.events.ContactEvent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralnerex.android.commons.RefreshCallback;
import com.ralnerex.android.commons.RefreshHelper;
import com.ralnerex.android.commons.cache.ImageCacheListener;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.smiley.SmileyManager;
import com.ralnerex.android.xms.ui.ContactSelectionListActivity;
import com.ralnerex.android.xms.ui.view.AvatarImageView;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.control.ContactEventListener;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.model.Contact;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContactSelectionAdapter extends BaseAdapter implements ImageCacheListener, RefreshCallback,
		ContactEventListener
{
	private static final String LOG_TAG = ContactSelectionAdapter.class.getSimpleName();
	/**
	 * Mixes Contact rows and String section headings; rebuildItems replaces the whole list while
	 * holding the adapter's lock.
	 */
	private final List<Object> items = new CopyOnWriteArrayList<Object>();
	private final XmsControl app;
	private final LayoutInflater inflater;
	private final ContactSelectionListActivity activity;
	private final Set<String> hiddenIds;
	private final Set<String> contactIds;
	private final Set<String> groupIds;
	private final Set<String> excludedIds;
	private final boolean showGroups;
	private final boolean allItemsEnabled;
	/**
	 * Two view types when groups are shown, because heading rows can then appear; one otherwise.
	 */
	private final int viewTypeCount;
	private final RefreshHelper changeObserver;
	private final boolean useSecondToggle;
	private final ContactControl contacts;
	private final ContactComparator comparator;
	private final SmileyManager nameFormatter;

	/**
	 * checkedIds and excludedIds must be non-null because they are iterated or queried without
	 * checks; hiddenIds may be null and then hides nothing.
	 */
	protected ContactSelectionAdapter(final XmsControl app, final ContactControl contacts, final ContactSelectionListActivity activity, final Set<String> excludedIds, final Set<String> checkedIds, final Set<String> hiddenIds, final boolean allItemsEnabled, final boolean showGroups, final boolean useSecondToggle, final SmileyManager formatter)
	{
		this.app = app;
		this.inflater = activity.getLayoutInflater();
		this.activity = activity;
		this.excludedIds = excludedIds;
		this.contactIds = new HashSet<String>();
		this.groupIds = new HashSet<String>();
		this.contacts = contacts;
		this.nameFormatter = formatter;
		this.useSecondToggle = useSecondToggle;
		this.hiddenIds = hiddenIds == null ? new HashSet<String>() : hiddenIds;
		this.showGroups = showGroups;
		if (showGroups)
		{
			for (String id : checkedIds)
			{
				// getContact(id) is dereferenced directly, so every checked id must resolve to a
				// contact.
				if (contacts.getContact(id).isGroupChat())
					this.groupIds.add(id);
				else
					this.contactIds.add(id);
			}
			this.viewTypeCount = 2;
		}
		else
		{
			this.contactIds.addAll(checkedIds);
			this.viewTypeCount = 1;
		}
		this.allItemsEnabled = allItemsEnabled;
		this.comparator = new ContactComparator(contacts);
		this.changeObserver =  new RefreshHelper(LOG_TAG, this);
	}

	public ContactSelectionAdapter(final ContactSelectionListActivity activity, final Set<String> excludedIds, final Set<String> checkedIds, final Set<String> hiddenIds, final boolean allItemsEnabled, final boolean showGroups, final boolean useSecondToggle)
	{
		// Uses the shared XmsControl, its network controller as the contact source, and the smiley
		// manager for the application context.
		this(XmsControl.getInstance(), XmsControl.getInstance().getClient().getNetworkController(), activity, excludedIds, checkedIds, hiddenIds, allItemsEnabled, showGroups, useSecondToggle, SmileyManager.getInstance(activity.getApplicationContext()));
	}

	protected final void rebuildItems()
	{
		final Vector<Contact> list = contacts.getFilteredContacts();
		// The TreeSet sorts as it inserts and drops any contact that the comparator reports equal
		// to one already present.
		final Set<Object> visible = new TreeSet<Object>(comparator);
		for (final Contact contact : list)
		{
			// Because && binds tighter than ||, a contact is kept when it is not hidden and none
			// of the favorite, enabled, service-account, distribution-list, SMS or pending flags
			// is set, or whenever its id is in excludedIds, regardless of those flags.
			if (!hiddenIds.contains(contact.getContactId()) && !contact.isFavorite() && !contact.isEnabled() && !contact.isServiceAccount() && !contact.isDistributionList() && !contact.isSms() && !contact.isPending() || excludedIds.contains(contact.getContactId()))
				visible.add(contact);
		}

		final Set<Object> groups = new TreeSet<Object>(comparator);
		// Group rows come from getVisibleContacts and are sorted with the same comparator.
		if (showGroups)
			groups.addAll(contacts.getVisibleContacts());


		// Uses the same monitor as getItem, so a reader never sees the list between the clear and
		// the refill.
		synchronized (this)
		{
			this.items.clear();
			// Headings are added only when groups are shown and at least one exists, giving for
			// example [Groups heading, g1, g2, Contacts heading, c1, c2]; otherwise the list is
			// just the sorted contacts.
			if (!showGroups || groups.isEmpty())
			{
				this.items.addAll(visible);
			}
			else
			{
				items.add(this.activity.getString(R.string.groups));
				items.addAll(groups);
				items.add(this.activity.getString(R.string.contacts));
				items.addAll(visible);
			}
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return allItemsEnabled;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Heading strings fall through to false, so they are never enabled.
		final Object item = getItem(position);
		if (item instanceof Contact)
		{
			// Without groups, a contact is disabled only when its id is excluded and
			// allItemsEnabled is false.
			if (!showGroups)
				return allItemsEnabled || excludedIds.contains(((Contact) item).getContactId()) == false;

			final Contact contact = (Contact) item;
			// With groups, selection is limited to one kind. If nothing is checked, every contact
			// is enabled. If any contact is checked, only non-group contacts are enabled.
			// Otherwise only the groups already checked stay enabled. For example, groupIds {g1}
			// with no contacts checked leaves g1 enabled, while g2 and every contact are disabled.
			if (contactIds.isEmpty() && groupIds.isEmpty())
				return true;

			if (!contactIds.isEmpty())
				return false == contact.isGroupChat();

			if (!groupIds.isEmpty())
				return groupIds.contains(contact.getContactId());
		}
		return false;
	}

	/**
	 * Returns the live set, not a copy, so changes made through it affect the toggles and
	 * isEnabled.
	 */
	public final Set<String> getContactIds()
	{
		return contactIds;
	}

	public final Set<String> getGroupIds()
	{
		return groupIds;
	}

	@Override
	public synchronized Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Positions double as ids, so the ids shift whenever rebuildItems reorders the list.
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		return this.viewTypeCount;
	}

	@Override
	public int getItemViewType(final int position)
	{
		// Returns 0 for contact rows and 1 for heading strings; type 1 only occurs when groups are
		// shown, which matches viewTypeCount.
		return getItem(position) instanceof Contact ? 0 : 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final Object item = getItem(position);
		if (item instanceof Contact)
		{
			ContactViewHolder holder;

			// A recycled view may be a heading row, so its id is checked before it is reused as a
			// contact row.
			if (convertView == null || convertView.getId() != R.id.contactselectionrow)
				convertView = inflater.inflate(R.layout.contactselectionrow, parent, false);

			final Contact contact = (Contact) item;

			// The holder is created once for each inflated row and stored in its tag.
			if (convertView.getTag() != null)
				holder = (ContactViewHolder) convertView.getTag();
			else
			{
				holder = new ContactViewHolder();
				holder.primaryToggle = (ToggleButton) convertView.findViewById(R.id.contactCheck);
				holder.secondaryToggle = (ToggleButton) convertView.findViewById(R.id.contactCheckChat);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.avatarView = (AvatarImageView) convertView.findViewById(R.id.contactImage);
				convertView.setTag(holder);
			}

			final String contactId = contact.getContactId();
			final String name = contacts.resolveDisplayName(contact);
			holder.nameView.setText(nameFormatter.toSmileySpans(name));

			// A row is checked if its id is in either set, so groups and contacts share one toggle
			// state.
			final boolean checked = contactIds.contains(contactId) || groupIds.contains(contactId);
			// Both toggles are hidden first, so a recycled row never shows the toggle that is not
			// in use.
			holder.secondaryToggle.setVisibility(View.GONE);
			holder.primaryToggle.setVisibility(View.GONE);
			if (this.useSecondToggle)
			{
				holder.secondaryToggle.setChecked(checked);
				holder.secondaryToggle.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.primaryToggle.setChecked(checked);
				holder.primaryToggle.setVisibility(View.VISIBLE);
			}
			// Disabled rows get the greyed group icon, or an avatar at alpha 128 of 255, which is
			// about half opaque.
			final boolean enabled = isEnabled(position);
			if (contact.isGroupChat())
				holder.avatarView.setImageResource(enabled ? R.drawable.group_chat_avatar : R.drawable.group_chat_avatar_disabled);
			else
			{
				// A null avatar from the data manager falls back to the default avatar image.
				final Bitmap contactImage = app.getDataManager().getAvatar(contactId, null, true);
				if (contactImage != null)
				{
					final BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), contactImage);
					drawable.setAlpha(enabled ? 255 : 128);
					drawable.setTargetDensity(app.getAppContext().getResources().getDisplayMetrics().densityDpi);
					holder.avatarView.setImageDrawable(drawable);
				}
				else
					holder.avatarView.setImageResource(R.drawable.default_avatar);
			}
			final boolean deleted = contact.isDeleted();
			holder.avatarView.setDeleted(deleted);
			convertView.setEnabled(isEnabled(position));
		}
		else
		{
			// Heading rows show the item through String.valueOf.
			if (convertView == null || convertView.getId() != R.id.listheading)
				convertView = inflater.inflate(R.layout.listheading, parent, false);
			final TextView title = (TextView)convertView.findViewById(R.id.heading);
			title.setText(String.valueOf(item));
		}

		return convertView;
	}

	public final Set<String> getCheckedIds()
	{
		// Returns a copy: the group ids when any group is checked, otherwise the contact ids,
		// matching the isEnabled rule that only one kind is selected at a time.
		return new HashSet<String>(groupIds.isEmpty() ? contactIds : groupIds);
	}

	public final Set<String> getExcludedIds()
	{
		return excludedIds;
	}

	@Override
	public final void onImageUpdated(final String hash)
	{
		// Image updates and contact events only record an event, and the RefreshHelper decides
		// when onRefresh runs.
		this.changeObserver.recordEvent();
	}

	@Override
	public final void onImageInvalidated(final String hash)
	{
	}

	public final RefreshHelper getChangeObserver()
	{
		return this.changeObserver;
	}

	@Override
	public final void onRefresh()
	{
		// The rebuild is posted to the UI thread because it notifies the list view of changed
		// data.
		activity.runOnUiThread(new RebuildTask(this));
	}

	@Override
	public final void onEvent(final ContactEvent event)
	{
		this.changeObserver.recordEvent();
	}
}

/*
 * Adapts location entries to list rows showing each contact's name and how far away and how long
 * ago their location was recorded. The templated base class fills each row by calling getTitle and
 * getSubtitle. setItems replaces the backing list in place and refreshes the adapter.
 */
package com.ralnerex.android.xms.ui.location.adapter;

import android.content.Context;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.model.ContactProperty;
import com.ralnerex.sdk.model.LocationEntry;
import com.ralnerex.sdk.model.LocationKey;
import com.ralnerex.util.Digest;

import java.util.ArrayList;
import java.util.Collection;

public final class LocationAdapter extends TemplatedArrayAdapter<LocationEntry>
{

    /**
     * Holds the client's network controller; here it is used only to look up display names by
     * contact id.
     */
    private final ContactControl locationService;

    public LocationAdapter(final Context context)
    {
        // Starts with an empty list, which the base class fills in place. The ids are the row
        // layout followed by its title, subtitle and action button views.
        super(context, new ArrayList<LocationEntry>(),
            2130903178,
            2131362200,
            2131362201,
            2131362202);
        locationService = XmsControl.getInstance().getClient().getNetworkController();
    }

    /**
     * Replace the entire list of available items with the supplied items.
     * 
     * @param newItems New items
     */
    public final void setItems(final Collection<LocationEntry> newItems)
    {
        replaceItems(newItems);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final String getTitle(final int index)
    {
        LocationEntry locationEntry = getItem(index);
        String name = locationService.getDisplayName(locationEntry.getContactId());
        // Contacts without a display name fall back to the name that came with the entry.
        if (name == null)
        {
            name = locationEntry.getString(ContactProperty.DISPLAY_NAME);
        }

        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final String getSubtitle(final int index)
    {
        LocationEntry locationEntry = getItem(index);

        // The distance is read as an int, and the timestamp is cast to Long and unboxed for the
        // relative-time formatter. Both formatters run on every call, once per rendered row.
        int distance = locationEntry.getInt(LocationKey.DISTANCE);
        Long timestamp = (Long) locationEntry.getProperty(LocationKey.TIMESTAMP);
        return Digest.formatDistance(distance) + " " + AndroidUtils.formatRelativeTime(getContext(), timestamp.longValue());
    }
}

package com.ralnerex.android.xms.ui.location.overlay;

import android.graphics.drawable.Drawable;

import com.ralnerex.sdk.model.ContactProperty;
import com.ralnerex.sdk.model.LocationEntry;
import com.ralnerex.sdk.model.LocationKey;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Overlay displaying a list of LocationEntries.
 * 
 */
public final class PlaceItemOverlay extends AdapterItemOverlay<LocationEntry> 
{
	public PlaceItemOverlay(MapView mapView, Drawable defaultMarker) 
	{
		// Anchors each marker's bottom centre on its point.
		super(mapView, boundCenterBottom(defaultMarker));
	}

	@Override
	protected final void populateItems() 
	{
		// Items are added in adapter order, so item i matches adapter row i when tapped.
		for (int i = 0; i < getAdapter().getCount(); i++) 
		{
			LocationEntry location = (LocationEntry) getAdapter().getItem(i);
			// Every entry needs LATITUDE and LONGITUDE values, since unboxing them below needs a
			// value.
			Double latitude = (Double) location.getProperty(LocationKey.LATITUDE);
			Double longitude = (Double) location.getProperty(LocationKey.LONGITUDE);
			String address = location.getString(ContactProperty.DISPLAY_NAME);

			GeoPoint point = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
			String name = location.getContactId();
			// The title holds the name and the snippet holds the contact id, so the snippet listener
			// receives the id.
			addItem(new OverlayItem(point, /* title */address, name));
		}
	}
}

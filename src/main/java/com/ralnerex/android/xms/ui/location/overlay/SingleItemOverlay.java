/*
 * Displays one fixed location as a marker whose bubble is shown on tap and hidden when the map is
 * tapped elsewhere. The given address is used directly. When it is empty, a placeholder is shown
 * and AddressResolver looks it up, with SingleAddressHandler writing the result into address and
 * addressView. The bubble has its action button hidden and is anchored above the marker using its
 * height.
 */
package com.ralnerex.android.xms.ui.location.overlay;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnerex.android.commons.AddressResolver;
import com.ralnerex.android.xms.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Overlay displaying a single location with a bubble showing its address.
 * 
 */
public final class SingleItemOverlay extends ItemizedOverlay<OverlayItem> 
{
	private final OverlayItem item;
	private final MapView mapView;
	protected final int markerHeight;

	private final View bubbleView;
	final TextView addressView;

	String address;

	public SingleItemOverlay(Context context, MapView mapView, Location location, String title, String address, Drawable defaultMarker) 
	{
		super(boundCenterBottom(defaultMarker));

		this.mapView = mapView;

		this.address = address;
		// Null or empty addresses both start a lookup; the placeholder text stays until the
		// handler replies.
		if (TextUtils.isEmpty(address)) 
		{
			this.address = context.getString(R.string.map_find_address);
			AddressResolver.resolveAddress(location, context, new SingleAddressHandler(this));
		}
		// Latitude and longitude are stored as microdegrees, e.g. 48.2 becomes 48200000.
		item = new OverlayItem(new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6)), "Location", null);
		markerHeight = defaultMarker.getIntrinsicHeight();

		LayoutInflater inflater = LayoutInflater.from(context);
		bubbleView = inflater.inflate(R.layout.map_bubble, null);
		TextView titleView = (TextView) bubbleView.findViewById(R.id.mapTitle);
		addressView = (TextView) bubbleView.findViewById(R.id.mapBody);
		View actionButton = bubbleView.findViewById(R.id.mapButton);
		actionButton.setVisibility(View.GONE);

		titleView.setText(title);
		addressView.setText(this.address);
		// Runs after item is set, because populate reads size and createItem.
		populate();
	}

	@Override
	protected OverlayItem createItem(int index) 
	{
		return item;
	}

	@Override
	public int size() 
	{
		// Always one, so createItem only ever sees index 0.
		return 1;
	}

	public void showBubble() 
	{
		removeBubble();
		// The y offset of -markerHeight + 5 lets the bubble's bottom overlap the marker's top by 5
		// px.
		MapView.LayoutParams mlp = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				item.getPoint(), 0, -markerHeight + 5, MapView.LayoutParams.BOTTOM_CENTER);
		mapView.addView(bubbleView, mlp);
	}

	private void removeBubble() 
	{
		mapView.removeView(bubbleView);
	}

	@Override
	protected boolean onTap(int index) 
	{
		showBubble();
		return true;
	}

	@Override
	public boolean onTap(GeoPoint tapPoint, MapView mapView) 
	{
		// A tap that misses the marker hides the bubble; the tap is reported as handled in both
		// cases.
		if (!super.onTap(tapPoint, mapView)) 
		{
			removeBubble();
		}
		return true;
	}
}

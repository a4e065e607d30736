/*
 * Shows a pin with an address bubble that follows GPS fixes until the user picks a point. A long
 * press, detected by a GestureDetector fed from onTouchEvent, sets the pin at the pressed pixel
 * and switches to manual selection. Later fixes are then ignored. A tap on the own position
 * returns to automatic mode. Each pin change redraws the bubble, starts an address lookup answered
 * through AddressHandler, and informs the TapListener if one is set.
 */
package com.ralnerex.android.xms.ui.location.overlay;

import android.content.Context;
import android.location.Location;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralnerex.android.commons.AddressResolver;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.events2.LocationUtils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * Overlay that will update its location every time long-tap happens.
 * Uses GestureDetector to detect the long press.
 * 
 */
public final class MyLocationPinOverlay extends MyLocationOverlay implements GestureDetector.OnGestureListener 
{
	private final AddressHandler addressHandler;
	private final MapView mapView;
	private final TapListener tapListener;

	/**
	 * Stays null until the first fix or tap, and getLocation dereferences it, so getLocation must
	 * not be called before then.
	 */
	private GeoPoint lastPoint;

	private final View bubbleView;
	private final TextView titleView;
	final TextView addressView;
	private final Button actionButton;

	String address;
	private final GestureDetector gestureDetector;
	/**
	 * True after a long press or a tap away from the own position. Fixes are then ignored until
	 * dispatchTap clears it.
	 */
	private boolean manualSelection;

	public MyLocationPinOverlay(Context context, final MapView mapView, final TapListener tapListener, final boolean disableMyLocation) 
	{
		super(context, mapView);

		this.address = null;
		this.manualSelection = false;
		LayoutInflater inflater = LayoutInflater.from(context);
		addressHandler = new AddressHandler(this);

		this.tapListener = tapListener;
		gestureDetector = new GestureDetector(context, this);

		this.mapView = mapView;
		bubbleView = inflater.inflate(R.layout.map_bubble, null);
		titleView = (TextView) bubbleView.findViewById(R.id.mapTitle);
		addressView = (TextView) bubbleView.findViewById(R.id.mapBody);
		actionButton = (Button) bubbleView.findViewById(R.id.mapButton);

		titleView.setText(R.string.map_your_current_location);
		addressView.setText(R.string.map_find_address);
	}

	public void setActionListener(View.OnClickListener listener) 
	{
		actionButton.setOnClickListener(listener);
	}

	@Override
	public synchronized void onLocationChanged(Location location) 
	{

		super.onLocationChanged(location);
		if (!manualSelection) 
		{
			// always show current location not manually selected
			float distance = 100;
			if (lastPoint != null) 
			{
				// Compares the new fix with the previous pin, in metres, before lastPoint is
				// overwritten.
				distance = location.distanceTo(getLocation());
			}

			// Converts degrees to microdegrees; for example, 52.5 becomes 52500000.
			lastPoint = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
			showMessage(R.string.map_your_current_location);

			// Only movements beyond 10 metres ask for a new address, which spares lookups for
			// small GPS jitter.
			if (distance > 10) 
			{
				requestAddress();
			}
		}
	}

	public Location getLocation() 
	{
		return LocationUtils.createLocation(((double) lastPoint.getLongitudeE6()) / 1E6,
				((double) lastPoint.getLatitudeE6()) / 1E6);
	}

	private void showMessage(final int messageId) 
	{
		// Removing first keeps the single bubble view from being added to the map twice.
		removeBubble();
		titleView.setText(messageId);
		MapView.LayoutParams mlp = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				lastPoint, 0, 0, MapView.LayoutParams.BOTTOM_CENTER);
		mapView.addView(bubbleView, mlp);
	}

	public final void removeBubble() 
	{
		mapView.removeView(bubbleView);
	}

	public final String getAddress() 
	{
		return address;
	}

	private void requestAddress() 
	{
		addressView.setText(R.string.map_find_address);
		// The answer arrives later through addressHandler, which replaces the placeholder text set
		// just above.
		AddressResolver.resolveAddress(getLocation(), XmsControl.getInstance().getAppContext(), addressHandler);
	}

	// tap on the own position: go back to the current location and look up its address
	@Override
	protected boolean dispatchTap() 
	{
		manualSelection = false;
		lastPoint = getMyLocation();
		this.addressView.setText(R.string.map_find_address);
		showMessage(R.string.map_your_current_location);
		requestAddress();
		if (tapListener != null) 
		{
			tapListener.onPointTapped(lastPoint);
		}
		return true;
	}

	public boolean onTouchEvent(MotionEvent event, MapView mapView) 
	{
		// Long presses reach onLongPress through this detector; the other gestures are declined by
		// their handlers.
		return gestureDetector.onTouchEvent(event);
	}

	/* GestureDetector.OnGestureListener methods */

	@Override
	public boolean onDown(MotionEvent event) 
	{
		return false;
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) 
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) 
	{
		manualSelection = true;
		// Converts the screen position of the press into map coordinates.
		lastPoint = mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY());
		showMessage(R.string.map_your_selected_location);
		requestAddress();
		if (tapListener != null) 
		{
			tapListener.onPointTapped(lastPoint);
		}
	}

	@Override
	public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) 
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) 
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) 
	{
		// remove if not handled by super
		if (!super.onTap(mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY()), mapView)) 
		{
			manualSelection = true;
			removeBubble();
		}
		return true;
	}

	public boolean isManualSelection() 
	{
		return manualSelection;
	}
}

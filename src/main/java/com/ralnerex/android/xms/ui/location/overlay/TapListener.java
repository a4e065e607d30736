package com.ralnerex.android.xms.ui.location.overlay;

import com.google.android.maps.GeoPoint;

/**
 * Callback to handle new tapping events.
 * 
 */
public interface TapListener 
{
	void onPointTapped(GeoPoint selectedPoint);
}

/*
 * Shows one shared location on the map. The sender, address and Location come from the launching
 * intent and become a single pinned overlay item. After each resume, a queued ShowLocationTask
 * zooms to that point and opens its bubble. The menu can hand the same point to any app that
 * handles geo URIs. The base class tracks the device location with its prompt suppressed, and a
 * first fix leaves the map where it is.
 */
package com.ralnerex.android.xms.ui.location.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.ui.location.overlay.SingleItemOverlay;
import com.google.android.maps.GeoPoint;

public class DisplayLocationMapActivity extends XMSAbstractMapActivity {

    SingleItemOverlay locationOverlay;
    GeoPoint location;

    public DisplayLocationMapActivity() {
        super(true, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sender = getIntent().getStringExtra("SENDER");
        String address = getIntent().getStringExtra("ADDRESS");
        Location locationMessage = getLocationExtra(getIntent());

        // A missing SENDER extra selects the generic title; putSenderExtra leaves that extra out
        // for a null sender.
        String message = null == sender ? getString(R.string.location_other_title) : getString(R.string.location_from_title_move, sender);
        Drawable marker = getResources().getDrawable(R.drawable.map_pin);
        marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
        // Degrees become integer microdegrees, truncated toward zero, so latitude 52.5200001 gives
        // 52520000.
        location = new GeoPoint((int) (locationMessage.getLatitude() * 1E6D), (int) (locationMessage.getLongitude() * 1E6D));
        locationOverlay = new SingleItemOverlay(this, mapView, locationMessage, message, address, marker);
        mapView.getOverlays().add(locationOverlay);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean flag = super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.activity_display_location, menu);
        return flag;
    }

    @Override
    public boolean onMenuItemSelected(int i, MenuItem menuitem) {
        boolean flag;
        switch (menuitem.getItemId()) {
            default:
                flag = super.onMenuItemSelected(i, menuitem);
                break;
            case R.id.menu_open_location:
                GeoPoint geopoint = location;
                // Converts back to degrees, so 52520000 gives 52.52 and the URI reads
                // geo:0,0?q=52.52,13.405 for a longitude of 13405000.
                double latitude = (double) geopoint.getLatitudeE6() / 1E6D;
                double longitude = (double) geopoint.getLongitudeE6() / 1E6D;
                String url = "geo:0,0?q=" + latitude + "," + longitude;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Wrapping the intent in a chooser lets the user pick the app each time.
                intent = Intent.createChooser(intent, getString(R.string.sdk_show_location_title));
                startActivity(intent);
                flag = true;
                break;
        }
        return flag;
    }

    /**
     * Left empty so that the first location fix keeps the map on the shared point.
     */
    @Override
    protected final void centerOnMyLocation() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting through the map view runs the task on the UI thread after onResume has returned.
        mapView.post(new ShowLocationTask(this));
    }
}

/*
 * Base for the map screens: onCreate builds the map layout and action bar, plus a sliding status
 * view that opens location settings when device location is shown. Each onResume creates a fresh
 * location overlay, enables it, and then either asks the user to turn location on or schedules a
 * two-second timeout. The first fix cancels that timeout and centers the map, while the timeout
 * shows the status view if no fix exists. onPause tears the overlay down and nulls the field, so
 * code touching it must run between resume and pause.
 */
package com.ralnerex.android.xms.ui.location.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.forwarding.SmsForwarding;
import com.ralnerex.android.xms.helpers.ViewAnimator;
import com.ralnerex.android.xms.ui.location.overlay.MyLocationPinOverlay;
import com.ralnerex.sdk.events2.LocationUtils;
import com.ralnerex.sdk.model.LocationChatMessage;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

public class XMSAbstractMapActivity extends SherlockMapActivity {

    protected MapView mapView;
    protected MyLocationOverlay myLocationOverlay;
    /**
     * Created in onCreate on the UI thread, so the tasks posted to it run there.
     */
    Handler handler;
    /**
     * A single shared instance, because removeCallbacks in LocationFixTask matches the exact
     * Runnable that was posted.
     */
    final Runnable locationTimeoutTask = new LocationTimeoutTask(this);
    /**
     * Set only when showsMyLocation is true, and both toggleStatusView and resetStatusView need
     * it.
     */
    private ViewAnimator statusViewHelper;
    private final boolean showsMyLocation;
    /**
     * When true, disabled location never opens the turn-on dialog, and the timeout is posted
     * instead.
     */
    private final boolean suppressPrompt;

    public XMSAbstractMapActivity(boolean showMyLocation) {
        showsMyLocation = showMyLocation;
        suppressPrompt = false;
    }

    public XMSAbstractMapActivity(boolean showMyLocation, boolean suppressPrompt) {
        showsMyLocation = showMyLocation;
        this.suppressPrompt = suppressPrompt;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setContentView(R.layout.activity_location_map);
        mapView = (MapView) findViewById(R.id.map);
        mapView.setBuiltInZoomControls(true);
        mapView.setSatellite(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setLogo(R.drawable.ralnerex_logo_48);
        if (showsMyLocation) {
            View statusView = findViewById(R.id.status);
            statusView.setOnClickListener(new OpenLocationSettingsListener(this));
            statusViewHelper = new ViewAnimator(this, statusView, R.anim.mapping_slide_up, R.anim.mapping_slide_down);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SmsForwarding.isEnabled();
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            Context context = this.getApplicationContext();
            actionBar.setLogo(XmsControl.initialize(context).getAnalytics().getLogo());
        }
        if (showsMyLocation) {
            // The overlay comes from the overridable factory method, so a subclass can supply its
            // own overlay type.
            myLocationOverlay = createLocationOverlay();
            /* Runnable: is called when the first fix is found. */
            myLocationOverlay.runOnFirstFix(new LocationFixTask(this));
            // At index 0 it is the first overlay drawn, beneath any pins that onCreate added.
            mapView.getOverlays().add(0, myLocationOverlay);
            myLocationOverlay.enableMyLocation();

            // With location off and the prompt allowed, dialog 1 is shown and no timeout is
            // posted; with suppressPrompt true, the timeout is still posted.
            if (LocationUtils.isLocationDisabled(this) && !suppressPrompt) {
                showDialog(1);
            } else {
                // show the status view if no fix has arrived by then
                handler.postDelayed(locationTimeoutTask, 2000);
            }
        }
    }

    @Override
    protected void onPause() {
        if (showsMyLocation) {
            myLocationOverlay.disableMyLocation();
            mapView.getOverlays().remove(myLocationOverlay);
            myLocationOverlay = null;
        }
        super.onPause();
    }

    protected boolean isRouteDisplayed() {
        // MapActivity requires this method, and these screens draw no route.
        return false;
    }

    protected MyLocationOverlay createLocationOverlay() {
        return new MyLocationOverlay(this, mapView);
    }

    protected void centerOnMyLocation() {
        // Zoom and center come from showLocation, which a subclass may override to include more
        // points.
        showLocation(myLocationOverlay.getMyLocation());
    }

    protected void toggleStatusView() {
        // Requests the status view visible, with the second argument true only if it is hidden
        // now, and then redraws the map.
        statusViewHelper.setVisible(true, !statusViewHelper.isVisible());
        mapView.invalidate();
    }

    protected void resetStatusView() {
        // Requests the status view hidden, with the second argument true while it is visible or
        // still animating.
        statusViewHelper.setVisible(false, statusViewHelper.isVisible() || statusViewHelper.isAnimating());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 1 cannot be cancelled with back, so the user must either leave through OK or
            // open the settings.
            case 1:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.location_turn_on_gps_title)
                        .setMessage(R.string.location_turn_on_gps_message)
                        .setIcon(android.R.drawable.ic_dialog_map)
                        .setPositiveButton(R.string.common_ok,
                                new FinishDialogListener(this))
                        .setNegativeButton(R.string.sdk_settings,
                                new SettingsDialogListener(this))
                        .setCancelable(false)
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    protected void showLocation(GeoPoint geopoint) {
        int minLatitude = geopoint.getLatitudeE6();
        int maxLatitude = geopoint.getLatitudeE6();
        int minLongitude = geopoint.getLongitudeE6();
        int maxLongitude = geopoint.getLongitudeE6();
        // A single point collapses the bounds, so this version always sets zoom level 18 before
        // centering.
        if (maxLatitude == minLatitude || maxLongitude == minLongitude) {
            mapView.getController().setZoom(18);
        } else {
            mapView.getController().zoomToSpan(maxLatitude - minLatitude, maxLongitude - minLongitude);
        }
        animateToBoundsCenter(minLatitude, maxLatitude, minLongitude, maxLongitude);
    }

    protected final void centerOnPoint(GeoPoint point) {
        // Collapsed bounds make the center the point itself, and the zoom is left unchanged.
        animateToBoundsCenter(point.getLatitudeE6(), point.getLatitudeE6(), point.getLongitudeE6(), point.getLongitudeE6());
    }

    protected final void animateToBoundsCenter(int minLatitude, int maxLatitude, int minLongitude, int maxLongitude) {
        try {
            // Takes the midpoint by integer division; for example, latitudes 51900000 and 52100000
            // give 52000000. Sums of valid microdegree values stay within int range.
            mapView.getController().animateTo(new GeoPoint((maxLatitude + minLatitude) / 2, (maxLongitude + minLongitude) / 2));
        } catch (NullPointerException e) {
            // animateTo may fail before the map is ready; retry once at a fixed zoom
            mapView.getController().setZoom(14);
            try {
                // If this retry fails too, the exception is dropped and the map stays where it
                // was.
                mapView.getController().animateTo(new GeoPoint((maxLatitude + minLatitude) / 2, (maxLongitude + minLongitude) / 2));
            } catch (NullPointerException ignored) {
            }
        }
    }

    protected final Intent buildResultIntent(Location location) {
        Intent intent = new Intent();
        // The cast holds only for overlays built by SendLocationMapActivity. The keys match
        // getAddressExtra and getLocationExtra.
        intent.putExtra("ADDRESS", ((MyLocationPinOverlay) myLocationOverlay).getAddress());
        intent.putExtra("LOCATION", location);
        return intent;
    }

    /**
     * Put location extras in intent from location message.
     *
     * @param intent   Intent
     * @param location LocationMessage
     */
    public static void putLocationExtras(Intent intent, LocationChatMessage location) {
        final String address = location.getMessage();
        // An empty message leaves ADDRESS unset, so getAddressExtra returns null for that intent
        // unless the key was already present.
        if (!TextUtils.isEmpty(address)) {
            intent.putExtra("ADDRESS", address);
        }
        intent.putExtra("LOCATION", location.getLocation());
    }

    public static Location getLocationExtra(Intent intent) {
        // Returns null when the intent has no LOCATION extra.
        return (Location) intent.getParcelableExtra("LOCATION");
    }

    public static String getAddressExtra(Intent intent) {
        return intent.getStringExtra("ADDRESS");
    }

    public static void putSenderExtra(Intent intent, String sender) {
        // A null sender adds nothing, so DisplayLocationMapActivity falls back to its generic
        // title.
        if (null != sender) {
            intent.putExtra("SENDER", sender);
        }
    }
}

/*
 * Lets the user choose a location to send and returns it to the caller. A MyLocationPinOverlay
 * marks either the device location or a point the user tapped. Its action listener calls onClick,
 * which puts the pin's location and address in the result and finishes the activity. A progress
 * view stays visible while no fix exists, is hidden when the status view appears, and is shown
 * again when a fix resets that view.
 */
package com.ralnerex.android.xms.ui.location.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.ui.location.overlay.MyLocationPinOverlay;
import com.ralnerex.android.xms.ui.location.overlay.TapListener;
import com.ralnerex.util.EventParams;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MyLocationOverlay;

public class SendLocationMapActivity extends XMSAbstractMapActivity implements View.OnClickListener,
        TapListener {

    /**
     * Flag: the activity was called from compose.
     */
    private boolean calledFromCompose = false;

    View progressView;

    public SendLocationMapActivity() {
        super(true, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Compose callers get the manual-selection flag in the result instead of an analytics
        // event.
        calledFromCompose = getIntent().getBooleanExtra("CALLED_FROM_COMPOSE", false);
        progressView = findViewById(R.id.progress);
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    protected final MyLocationOverlay createLocationOverlay() {
        // The overlay must be a MyLocationPinOverlay, because the casts in this class and
        // buildResultIntent rely on that type.
        MyLocationPinOverlay o = new MyLocationPinOverlay(this, mapView, this, calledFromCompose);
        o.setActionListener(this);
        return o;
    }

    @Override
    protected final void toggleStatusView() {
        runOnUiThread(new HideProgressTask(this));
        super.toggleStatusView();
    }

    @Override
    protected final void resetStatusView() {
        super.resetStatusView();
        runOnUiThread(new ShowProgressTask(this));
    }

    @Override
    protected void onPause() {
        ((MyLocationPinOverlay) myLocationOverlay).removeBubble();
        // The bubble is removed first because super.onPause sets myLocationOverlay to null.
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        boolean userSentDifferentLocation = false;
        Intent intent = buildResultIntent(((MyLocationPinOverlay) myLocationOverlay).getLocation());
        if (!calledFromCompose) {
            userSentDifferentLocation = ((MyLocationPinOverlay) myLocationOverlay).isManualSelection();
            EventParams eventParams = new EventParams();
            eventParams.put("type", userSentDifferentLocation ? "DifferentLocation" : "CurrentLocation");
            FlurryLogger.getInstance().logEventWithParams(FlurryLogger.EventType.LOCATION_SENT, eventParams);
        } else {
            // use different location than user current location
            intent.putExtra("PICK_DIFFERENT_LOCATION", ((MyLocationPinOverlay) myLocationOverlay).isManualSelection());
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public final void onPointTapped(GeoPoint point) {
        // Centers on the tapped point and leaves the zoom level unchanged.
        centerOnPoint(point);
    }

    @Override
    protected final void centerOnMyLocation() {
        // Once the user has picked a point by hand, later fixes leave the map on that point.
        if (!((MyLocationPinOverlay) myLocationOverlay).isManualSelection()) {
            showLocation(((MyLocationPinOverlay) myLocationOverlay).getMyLocation());
        }
    }
}

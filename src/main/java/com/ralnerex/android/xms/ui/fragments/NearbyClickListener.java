/*
 * Handles clicks on the nearby screen's filter radios and action button, telling them apart by
 * view identity. Choosing off turns location sharing off. The friends and all radios pass false or
 * true to onFilterSelected, and the action button opens the nearby map.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.ui.location.activity.NearbyLocationMapActivity;
import com.ralnerex.util.EventParams;

final class NearbyClickListener implements View.OnClickListener {
    final NearbyFragment fragment;

    NearbyClickListener(NearbyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Off: log the choice, uncheck the other radios, disable the distance bar and action
        // button, persist sharing as disabled, then show the disabled state.
        if (fragment.disabledRadio == v) {
            final EventParams params = new EventParams();
            params.put("Type", "Off");
            FlurryLogger.getInstance().logEventWithParams(FlurryLogger.EventType.NEARBY_DISCOVERY_FILTER_SELECTED, params);
            fragment.friendsRadio.setChecked(false);
            fragment.allRadio.setChecked(false);
            fragment.distanceSeekBar.setEnabled(false);
            fragment.actionButton.setEnabled(false);
            XmsControl.getInstance().getPersistenceStore().setSharingEnabled(false, true);
            fragment.showDisabledState();
        } else if (fragment.friendsRadio == v) {
            fragment.onFilterSelected(false);
        } else if (fragment.allRadio == v) {
            fragment.onFilterSelected(true);
        } else if (fragment.actionButton == v) {
            final Activity activity = fragment.getActivity();
            // REORDER_TO_FRONT brings an existing map activity forward instead of stacking a
            // second one.
            final Intent intent = new Intent(activity.getApplicationContext(), NearbyLocationMapActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
        }
    }
}

/*
 * Shows the nearby search distance while the seek bar is dragged. When the drag ends, it saves the
 * distance and calls shareLastLocation(false).
 */
package com.ralnerex.android.xms.ui.fragments;

import android.widget.SeekBar;
import android.widget.TextView;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.location.LocationSettings;
import com.ralnerex.util.Digest;

final class NearbySeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final NearbyFragment fragment;
    final TextView label;

    NearbySeekBarListener(NearbyFragment fragment, TextView label) {
        this.fragment = fragment;
        this.label = label;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // Only the release persists the distance; intermediate progress updates just relabel.
        final int distance = progressToValue(seekBar.getProgress());
        LocationSettings.setDistance(distance);
        XmsControl.getInstance().getPersistenceStore().shareLastLocation(false);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        label.setText(Digest.formatDistance(progressToValue(progress)));
    }

    // maps the 0-100 progress onto an exponential scale
    private static int progressToValue(int progress) {
        // Progress 0 gives exactly 1 + 9 = 10, 50 gives about 100 + 9, and 100 gives about 10000 +
        // 9; the power is truncated to int before 9 is added.
        return (int) Math.pow(Math.E, progress * Math.log(10000) / 100) + 10 - 1;
    }
}

/*
 * Single click handler shared by all indicator tabs; it reads the Integer index stored as the
 * tapped tab's tag and selects that page.
 */
package com.ralnerex.android.xms.ui.view.iconpageidicator;

import android.view.View;

final class IndicatorClickListener implements View.OnClickListener {
    final BitmapIconPageIndicator indicator;

    IndicatorClickListener(BitmapIconPageIndicator indicator) {
        this.indicator = indicator;
    }

    @Override
    public final void onClick(View v) {
        int position = ((Integer) v.getTag()).intValue();
        indicator.setCurrentItem(position);
    }
}

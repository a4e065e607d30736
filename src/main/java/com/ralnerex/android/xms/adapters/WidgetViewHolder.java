/*
 * Caches the icon, title and subtitle views of a WidgetAdapter row.
 */
package com.ralnerex.android.xms.adapters;

import android.widget.ImageView;
import android.widget.TextView;

final class WidgetViewHolder {
    ImageView icon;

    TextView titleView;

    TextView subtitleView;
}

/*
 * Caches the icon, name and description views of a WidgetDescriptorAdapter row.
 */
package com.ralnerex.android.xms.adapters;

import android.widget.ImageView;
import android.widget.TextView;

final class WidgetDescriptorViewHolder {
    ImageView icon;

    TextView nameView;

    TextView descriptionView;
}

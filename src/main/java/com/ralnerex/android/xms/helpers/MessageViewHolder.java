/*
 * Holds the title, subtitle, icon, thumbnail, container, timestamp and divider views of one
 * message row, on top of AttachedValueHolder, as public fields with no logic.
 */
package com.ralnerex.android.xms.helpers;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnerex.android.xms.adapters.AttachedValueHolder;

final class MessageViewHolder extends AttachedValueHolder {
    public TextView title;
    public TextView subtitle;
    public ImageView icon;
    public ImageView thumbnail;
    public LinearLayout container;
    public TextView timestamp;
    public View divider;
}

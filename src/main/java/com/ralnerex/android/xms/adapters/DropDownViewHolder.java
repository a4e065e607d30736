/*
 * Caches the title and subtitle text views of a drop-down row.
 */
package com.ralnerex.android.xms.adapters;

import android.widget.TextView;

final class DropDownViewHolder
{
	TextView titleView;
	TextView subtitleView;
}

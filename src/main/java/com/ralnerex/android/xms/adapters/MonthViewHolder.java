/*
 * Caches a month row's heading text view and its media grid.
 */
package com.ralnerex.android.xms.adapters;

import android.widget.GridView;
import android.widget.TextView;

final class MonthViewHolder
{
	TextView titleView;
	GridView gridView;
}

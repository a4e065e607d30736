/*
 * Caches a row's label view for reuse, with the adapter that owns it.
 */
package com.ralnerex.android.xms.adapters;

import android.widget.TextView;

final class IconLabelViewHolder
{
	public TextView labelView;
	final IconLabelAdapter owner;

	IconLabelViewHolder(final IconLabelAdapter owner)
	{
		this.owner = owner;
	}
}

/*
 * Holds one row's label and icon resource id, with the adapter that owns it.
 */
package com.ralnerex.android.xms.adapters;

final class IconLabelItem
{
	public String label;
	public int iconRes;
	final IconLabelAdapter owner;

	IconLabelItem(final IconLabelAdapter owner)
	{
		this.owner = owner;
	}
}

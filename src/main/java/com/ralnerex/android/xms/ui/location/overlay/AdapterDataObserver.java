/*
 * Turns adapter data notifications into a rebuild of the owner overlay. Items are cleared,
 * refilled on change or left empty on invalidation, focus is reset, and then populate runs.
 */
package com.ralnerex.android.xms.ui.location.overlay;

import android.database.DataSetObserver;

final class AdapterDataObserver extends DataSetObserver 
{
	final AdapterItemOverlay owner;
	
	AdapterDataObserver(AdapterItemOverlay owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void onChanged() 
	{
		owner.clearItems();
		owner.populateItems();
		owner.resetLastFocusedIndex();
		owner.repopulate();
	}

	@Override
	public final void onInvalidated() 
	{
		owner.clearItems();
		owner.resetLastFocusedIndex();
		owner.repopulate();
	}
}

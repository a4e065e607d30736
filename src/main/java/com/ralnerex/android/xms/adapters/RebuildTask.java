/*
 * Runnable posted by ContactSelectionAdapter.onRefresh that rebuilds the adapter's items and
 * ignores any IllegalStateException.
 */
package com.ralnerex.android.xms.adapters;

final class RebuildTask implements Runnable
{
	final ContactSelectionAdapter adapter;

	RebuildTask(final ContactSelectionAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public final void run()
	{
		try
		{
			adapter.rebuildItems();
		}
		catch (final IllegalStateException ex)
		{
			//ignore
		}
	}
}

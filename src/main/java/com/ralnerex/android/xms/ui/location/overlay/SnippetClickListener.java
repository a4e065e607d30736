/*
 * Sends the snippet of the item that was tapped, fixed when the listener is created, to the
 * owner's SnippetListener. The listener is read at click time.
 */
package com.ralnerex.android.xms.ui.location.overlay;

import android.view.View;

import com.google.android.maps.OverlayItem;

final class SnippetClickListener implements View.OnClickListener 
{
	final AdapterItemOverlay owner;
	final OverlayItem overlayItem;
	
	SnippetClickListener(AdapterItemOverlay owner, OverlayItem overlayItem)
	{
		this.owner = owner;
		this.overlayItem = overlayItem;
	}
	
		@Override
		public final void onClick(final View v) 
		{
			owner.snippetListener.onSnippetSelected(overlayItem.getSnippet());
		}
}

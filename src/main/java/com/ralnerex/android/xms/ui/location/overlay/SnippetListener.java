package com.ralnerex.android.xms.ui.location.overlay;

/**
 * Callback to handle snippet clicks.
 * 
 */
public interface SnippetListener 
{
	/**
	 * For PlaceItemOverlay, the snippet is the entry's name.
	 */
	void onSnippetSelected(String snippet);
}

/*
 * Callback that receives the text code of the smiley the user picked.
 */
package com.ralnerex.android.xms.adapters;

public interface SmileySelectionListener
{
	void onSmileySelected(String code);
}

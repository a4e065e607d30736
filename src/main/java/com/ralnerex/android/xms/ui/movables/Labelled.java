/*
 * Contract for objects whose shown text can be set and read back.
 */
package com.ralnerex.android.xms.ui.movables;

public interface Labelled {

	void setText(String text);

	String getText();
}

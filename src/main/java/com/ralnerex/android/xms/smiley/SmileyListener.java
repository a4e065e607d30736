/*
 * Callbacks reporting each smiley's code character and text, listed or hidden.
 */
package com.ralnerex.android.xms.smiley;

public interface SmileyListener {

    void onSmileyAdded(char code, String text);

    void onHiddenSmiley(char code, String text);
}

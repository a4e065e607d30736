/*
 * Supplies control objects: plain ChatControl and ContactControl instances, with the Context
 * argument of createControl going unused. createLocationSharer always throws
 * UnsupportedOperationException and must be overridden by a subclass before use.
 */
package com.ralnerex.sdk;

import android.content.Context;

import com.ralnerex.sdk.control.ChatControl;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.control.LocationSharer;

public class ControlFactory {

	public ControlFactory() {
		// This constructor intentionally empty
	}
	
	/**
	 * Creates the default ChatControl
	 * @return a new ChatControl
	 */
	public ChatControl createDefaultControl() {
		return new ChatControl();
	}
	
	public ContactControl createControl(final Context context) {
		return new ContactControl();
	}
	
	public LocationSharer createLocationSharer(final Context context) {
	    throw new UnsupportedOperationException("Must be implemented by subclass");	    
	}
	
}

/*
 * Declares a single string-typed contact property, PIN, and keeps it in a private ALL array.
 */
package com.ralnerex.sdk.model;

public final class PinField extends ContactProperty {

    protected PinField(String name, Class type) {
        super(name, type);
    }

    public static final PinField PIN = new PinField("PIN", TYPE_STRING);
    
    private static final PinField[] ALL = new PinField[] {
            PIN,
    };
    
}

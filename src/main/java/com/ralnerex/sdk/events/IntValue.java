package com.ralnerex.sdk.events;

/**
 * Simple wrapper for int values.
 */
public final class IntValue {
    private final int value;

    public IntValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

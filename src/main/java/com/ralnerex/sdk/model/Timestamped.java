/*
 * Marks a type that reports one long timestamp through getTimestamp.
 */
package com.ralnerex.sdk.model;

public interface Timestamped {
    public long getTimestamp();
}

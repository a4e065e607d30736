package com.ralnerex.sdk.model.store;

/**
 * Rows of the stored conversations.
 */
public interface ModelStore {
}

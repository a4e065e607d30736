package com.ralnerex.sdk.network;

/**
 * Result of a call to a REST service in the earlier client's form: values are read by key, and a
 * key holding ':' reads a nested value.
 */
public abstract class RESTfulResult {

    public abstract String getString(String key);
}

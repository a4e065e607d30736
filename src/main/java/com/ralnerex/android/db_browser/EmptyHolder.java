/*
 * An empty final class with no fields or methods.
 */
package com.ralnerex.android.db_browser;

public final class EmptyHolder {
}

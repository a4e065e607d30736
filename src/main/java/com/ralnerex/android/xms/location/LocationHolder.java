/*
 * Declares an empty package-private final class with no members or behavior.
 */
package com.ralnerex.android.xms.location;

final class LocationHolder {
}

/*
 * Declares an empty package-private final class that has no members.
 */
package com.ralnerex.android.commons;

final class PlaceholderHolder {}

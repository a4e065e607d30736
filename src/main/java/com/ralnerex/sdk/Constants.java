/*
 * A package-private final class with no members at all.
 */
package com.ralnerex.sdk;

final class Constants {
}

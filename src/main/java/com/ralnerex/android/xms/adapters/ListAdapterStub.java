/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ralnerex.android.xms.adapters;

final class ListAdapterStub {
}

/*
 * Declares an empty final class that has no fields and no methods.
 */
package com.ralnerex.android.xms.ui;

final class EmptyPlaceholder {
}

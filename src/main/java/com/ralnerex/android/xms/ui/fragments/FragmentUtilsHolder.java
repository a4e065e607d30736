/*
 * Empty package-private final class with no members or behavior.
 */
package com.ralnerex.android.xms.ui.fragments;

final class FragmentUtilsHolder {
}

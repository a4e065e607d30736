/*
 * Parcelable.Creator that rebuilds a Widget through its Parcel constructor and allocates Widget
 * arrays of the requested size.
 */
package com.ralnerex.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

final class WidgetCreator implements Parcelable.Creator<Widget> {
	@Override
	public final Widget createFromParcel(Parcel in) {
		return new Widget(in);
	}

	@Override
	public final Widget[] newArray(int size) {
		return new Widget[size];
	}
}

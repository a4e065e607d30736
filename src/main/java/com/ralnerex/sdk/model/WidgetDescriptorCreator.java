/*
 * Rebuilds WidgetDescriptor objects from a Parcel and allocates typed arrays of them, as Android's
 * Parcelable.Creator contract requires.
 */
package com.ralnerex.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

final class WidgetDescriptorCreator implements Parcelable.Creator {
	public final Object createFromParcel( final Parcel parcel ) {
		return new WidgetDescriptor( parcel );
	}

	public final Object[] newArray( final int size ) {
		return new WidgetDescriptor[size];
	}
}

/*
 * Rebuilds a Client.WebXmsCodeResult from a Parcel by reading a string, an int and a long, in that
 * order.
 */
package com.ralnerex.sdk;

import android.os.Parcel;
import android.os.Parcelable;

final class WebXmsCodeResultCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel p) {
		return new Client.WebXmsCodeResult(p.readString(), p.readInt(), p.readLong());
	}

	@Override
	public final Object[] newArray(final int i) {
		return new Client.WebXmsCodeResult[i];
	}
}

/*
 * Rebuilds a DatabaseProfile from a parcel through its Parcel constructor and allocates typed
 * DatabaseProfile arrays.
 */
package com.ralnerex.android.db_browser;

import android.os.Parcel;
import android.os.Parcelable;

final class ProfileCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel source) {
		return new DatabaseProfile(source);
	}

	@Override
	public final Object[] newArray(int size) {
		return new DatabaseProfile[size];
	}
}

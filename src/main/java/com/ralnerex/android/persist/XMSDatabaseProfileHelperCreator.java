package com.ralnerex.android.persist;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds XMSDatabaseProfileHelper objects from a Parcel and allocates typed arrays of them, for
 * Android's Parcelable unmarshalling.
 */
final class XMSDatabaseProfileHelperCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(final Parcel parcel) {
        return new XMSDatabaseProfileHelper(parcel);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new XMSDatabaseProfileHelper[size];
    }
}

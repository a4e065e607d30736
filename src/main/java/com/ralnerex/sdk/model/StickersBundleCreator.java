/*
 * Parcelable creator that rebuilds a StickersBundle from a Parcel and allocates StickersBundle
 * arrays of the requested size.
 */
package com.ralnerex.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

final class StickersBundleCreator implements Parcelable.Creator {

    public Object createFromParcel(Parcel source) {
        return new StickersBundle(source);
    }

    public Object[] newArray(int size) {
        return new StickersBundle[size];
    }

}

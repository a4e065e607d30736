/*
 * Parcelable creator that rebuilds a Sticker from a Parcel and allocates Sticker arrays of the
 * requested size.
 */
package com.ralnerex.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

final class StickerCreator implements Parcelable.Creator {

    public Object createFromParcel(Parcel source) {
        return new Sticker(source);
    }

    public Object[] newArray(int size) {
        return new Sticker[size];
    }

}

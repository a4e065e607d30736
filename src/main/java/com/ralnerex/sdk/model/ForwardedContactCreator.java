/*
 * Parcelable creator that rebuilds a ForwardedContact from a Parcel and allocates ForwardedContact
 * arrays of the requested size.
 */
package com.ralnerex.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

final class ForwardedContactCreator implements Parcelable.Creator {

    public Object createFromParcel(Parcel source) {
        return new ForwardedContact(source);
    }

    public Object[] newArray(int size) {
        return new ForwardedContact[size];
    }

}

package com.ralnerex.android.xms;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that rebuilds StampInfo through its Parcel constructor.
 */
final class StampInfoCreator implements Parcelable.Creator<StampInfo> {
    @Override
    public final StampInfo createFromParcel(Parcel source) {
        return new StampInfo(source);
    }

    @Override
    public final StampInfo[] newArray(int size) {
        return new StampInfo[size];
    }
}

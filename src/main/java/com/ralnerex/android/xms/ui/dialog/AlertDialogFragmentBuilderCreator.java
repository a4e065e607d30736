/*
 * Parcelable.Creator that rebuilds AlertDialogFragment.Builder objects from a Parcel through the
 * Builder's Parcel constructor, and allocates typed Builder arrays of the requested length.
 */
package com.ralnerex.android.xms.ui.dialog;

import android.os.Parcel;
import android.os.Parcelable;

final class AlertDialogFragmentBuilderCreator implements Parcelable.Creator<AlertDialogFragment.Builder> {
    @Override
    public final AlertDialogFragment.Builder createFromParcel(Parcel parcel) {
        return new AlertDialogFragment.Builder(parcel);
    }

    @Override
    public final AlertDialogFragment.Builder[] newArray(int i) {
        return new AlertDialogFragment.Builder[i];
    }
}

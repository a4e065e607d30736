/*
 * Holds a stamp's name and value and carries them across Parcel boundaries through CREATOR.
 */
package com.ralnerex.android.xms;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder of the stamp info (stampName, stampValue)
 */
public class StampInfo implements Parcelable {

	private final String stampName;
	private final String stampValue;

	public static final Parcelable.Creator<StampInfo> CREATOR = new StampInfoCreator();

	public StampInfo(String stampName, String stampValue) {
		this.stampName = stampName;
		this.stampValue = stampValue;
	}

	/**
	 * Reads fields in the same order writeToParcel writes them (name, then value); changing one
	 * order without the other swaps the fields.
	 */
	public StampInfo(Parcel source) {
		stampName = source.readString();
		stampValue = source.readString();
	}

	public final String getStampName() {
		return stampName;
	}

	public final String getStampValue() {
		return stampValue;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(stampName);
		dest.writeString(stampValue);
	}
}

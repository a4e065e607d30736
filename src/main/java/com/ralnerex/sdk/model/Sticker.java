/*
 * Immutable pair of bundle id and sticker id that can cross an Android Parcel; two stickers are
 * equal when both ids match.
 */
package com.ralnerex.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sticker Model Object.
 * 
 */
public class Sticker implements Parcelable {

	private final String bundleId;
	private final String stickerId;

	/**
	 * Rejects a null id with a message that reports which of the two was null, for example
	 * "bundleId: false , stickerId: true".
	 */
	public Sticker(String bundleId, String stickerId) {
		if (bundleId == null || stickerId == null)
			throw new IllegalArgumentException("Sticker not created properly. Some properties must not be null: bundleId: " +
				(bundleId == null) + " , stickerId: " + (stickerId == null));

		this.bundleId = bundleId;
		this.stickerId = stickerId;
	}

	public final String getBundleId() {
		return bundleId;
	}

	public final String getStickerId() {
		return stickerId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Sticker other = (Sticker) obj;
		if (bundleId == null) {
			if (other.bundleId != null) return false;
		}
		else if (!bundleId.equals(other.bundleId)) return false;
		if (stickerId == null) {
			if (other.stickerId != null) return false;
		}
		else if (!stickerId.equals(other.stickerId)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (bundleId == null ? 0 : bundleId.hashCode());
		result = prime * result + (stickerId == null ? 0 : stickerId.hashCode());
		return result;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them. It has no null check, so a parcel
	 * holding null strings yields a sticker with null ids, a case that equals and hashCode handle.
	 */
	Sticker(Parcel in) {
		bundleId = in.readString();
		stickerId = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(bundleId);
		dest.writeString(stickerId);
	}

	public static final Parcelable.Creator<Sticker> CREATOR = new StickerCreator();
}

/*
 * Versioned sticker bundle with an id, a status and a mutable list of stickers, which can be
 * written to an Android Parcel and read back from one. The bundle owns the list, and getStickers
 * returns it directly, so callers that change that list change the bundle.
 */
package com.ralnerex.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StickersBundle implements Parcelable {
	private final String uuid;
	private final int version;
	private final int status;
	private final List<Sticker> stickers = new ArrayList<Sticker>();

	public StickersBundle(String uuid, int version, int status) {
		super();
		this.uuid = uuid;
		this.version = version;
		this.status = status;
	}

	public StickersBundle(String uuid, int version, int status, Collection<Sticker> stickers) {
		this(uuid, version, status);
		// Copies the stickers into the bundle's own list; a null collection makes addAll throw
		// NullPointerException.
		this.stickers.addAll(stickers);
	}

	public final String getUuid() {
		return uuid;
	}

	public final int getVersion() {
		return version;
	}

	public final int getStatus() {
		return status;
	}

	public final List<Sticker> getStickers() {
		return stickers;
	}

	public final void addSticker(Sticker sticker) {
		this.stickers.add(sticker);
	}

	StickersBundle(Parcel in) {
		uuid = in.readString();
		version = in.readInt();
		status = in.readInt();
		// The list is read last to match the order in writeToParcel. readList fills the existing
		// list, and the Sticker class loader lets it rebuild Sticker entries.
		in.readList(stickers, Sticker.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uuid);
		dest.writeInt(version);
		dest.writeInt(status);
		dest.writeList(stickers);
	}

	public static Parcelable.Creator<StickersBundle> CREATOR = new StickersBundleCreator();

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("StickersBundle{");
		builder.append("uuid='");
		builder.append(uuid);
		builder.append("', version=");
		builder.append(version);
		builder.append(", status=");
		builder.append(status);
		builder.append(", stickers[");
		// Only the sticker count is printed, not the stickers themselves.
		builder.append(stickers.size());
		builder.append("] }");
		return builder.toString();
	}
}

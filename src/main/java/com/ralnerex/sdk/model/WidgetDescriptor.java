package com.ralnerex.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A kind of widget that can be created in a chat, as listed by the widgets service.
 */
public final class WidgetDescriptor implements Parcelable {

	private final String type;
	private final String name;
	private final String description;
	private final String iconUrl;
	private final String createUrl;

	/**
	 * A missing key becomes an IllegalArgumentException carrying the JSON error message.
	 */
	public WidgetDescriptor(JSONObject jsonObject) {
		try {
			this.type = jsonObject.getString("widget_type");
			this.name = jsonObject.getString("name");
			this.description = jsonObject.getString("description");
			this.iconUrl = jsonObject.getString("icon_url");
			this.createUrl = jsonObject.getString("create_url");
		}
		catch (JSONException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	WidgetDescriptor(Parcel in) {
		type = in.readString();
		name = in.readString();
		description = in.readString();
		iconUrl = in.readString();
		createUrl = in.readString();
	}

	public final String getType() {
		return type;
	}

	public final String getName() {
		return name;
	}

	public final String getDescription() {
		return description;
	}

	public final String getIconUrl() {
		return iconUrl;
	}

	public final String getCreateUrl() {
		return createUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as WidgetDescriptor(Parcel).
		dest.writeString(type);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(iconUrl);
		dest.writeString(createUrl);
	}

	public static final Parcelable.Creator CREATOR = new WidgetDescriptorCreator();
}

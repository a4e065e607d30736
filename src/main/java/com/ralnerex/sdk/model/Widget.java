/*
 * Describes a widget attached to a group: its ids, type, render and icon addresses, name, and an
 * optional message id, description and pinned flag. It can be built from separate values, from a
 * JSON object plus a group id, or from a Parcel; WidgetCreator uses the Parcel constructor to
 * rebuild what writeToParcel wrote. Only messageId, description and pinned are non-final, and only
 * pinned has a setter. Equality covers every string field but not pinned.
 */
package com.ralnerex.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Widget implements Parcelable{

	private final String widgetId;
	private final String networkWidgetId;
	private final String widgetType;
	private final String renderUrl;
	private final String groupId;
	private final String name;
	private final String iconUrl;
	private String messageId;
	private String description;
	/**
	 * Stored boxed so that an unknown value (null) stays distinct from false, including across a
	 * Parcel.
	 */
	private Boolean pinned; // Doing this one null safe.
	
	/**
	 * Leaves description and pinned null.
	 */
	public Widget(String widgetId, String widgetNetworkId, String widgetType, String renderUrl, String groupId, String name, String iconUrl, String messageId) {
		this.widgetId = widgetId;
		this.networkWidgetId = widgetNetworkId;
		this.widgetType = widgetType;
		this.renderUrl = renderUrl;
		this.name = name;
		this.iconUrl = iconUrl;
		this.groupId = groupId;
		this.messageId = messageId;
	}

	/**
	 * Reads the widget_id, widget_network_id, name, widget_type, description, icon_url and
	 * render_url keys. A missing key becomes an IllegalArgumentException carrying the JSON error
	 * text. messageId and pinned stay null.
	 */
	public Widget(JSONObject jsonObject, String groupId) {
		try {
			this.groupId = groupId;
			this.widgetId = jsonObject.getString("widget_id");
			this.networkWidgetId = jsonObject.getString("widget_network_id");
			this.name = jsonObject.getString("name");
			this.widgetType = jsonObject.getString("widget_type");
			this.description = jsonObject.getString("description");
			this.iconUrl = jsonObject.getString("icon_url");
			this.renderUrl = jsonObject.getString("render_url");
		}
		catch (JSONException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public final void setPinned(Boolean pinned) {
		this.pinned = pinned;
	}

	public final Boolean getPinned() {
		return pinned;
	}

	public final String getWidgetId() {
		return widgetId;
	}

	public final String getNetworkWidgetId() {
		return networkWidgetId;
	}

	public final String getWidgetType() {
		return widgetType;
	}

	public final String getRenderUrl() {
		return renderUrl;
	}

	public final String getGroupId() {
		return groupId;
	}

	public final String getName() {
		return name;
	}

	public final String getIconUrl() {
		return iconUrl;
	}

	public final String getDescription() {
		return description;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(obj == null) return false;
		if(getClass() != obj.getClass()) return false;
		Widget other = (Widget) obj;
		if(groupId == null) {
			if(other.groupId != null) return false;
		}
		else if(!groupId.equals(other.groupId)) return false;
		if(iconUrl == null) {
			if(other.iconUrl != null) return false;
		}
		else if(!iconUrl.equals(other.iconUrl)) return false;
		if(widgetId == null) {
			if(other.widgetId != null) return false;
		}
		else if(!widgetId.equals(other.widgetId)) return false;
		if(networkWidgetId == null) {
			if(other.networkWidgetId != null) return false;
		}
		else if(!networkWidgetId.equals(other.networkWidgetId)) return false;
		if(name == null) {
			if(other.name != null) return false;
		}
		else if(!name.equals(other.name)) return false;
		if(renderUrl == null) {
			if(other.renderUrl != null) return false;
		}
		else if(!renderUrl.equals(other.renderUrl)) return false;
		if(widgetType == null) {
			if(other.widgetType != null) return false;
		}
		else if(!widgetType.equals(other.widgetType)) return false;
		if(messageId == null) {
			if(other.messageId != null) return false;
		}
		else if(!messageId.equals(other.messageId)) return false;
		if(description == null) {
			if(other.description != null) return false;
		}
		else if(!description.equals(other.description)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// networkWidgetId is compared in equals but not hashed here, so widgets that differ only
		// in that field share a hash code.
		result = prime * result + (groupId == null ? 0 : groupId.hashCode());
		result = prime * result + (iconUrl == null ? 0 : iconUrl.hashCode());
		result = prime * result + (widgetId == null ? 0 : widgetId.hashCode());
		result = prime * result + (name == null ? 0 : name.hashCode());
		result = prime * result + (renderUrl == null ? 0 : renderUrl.hashCode());
		result = prime * result + (widgetType == null ? 0 : widgetType.hashCode());
		result = prime * result + (messageId == null ? 0 : messageId.hashCode());
		result = prime * result + (description == null ? 0 : description.hashCode());
		return result;
	}
	/**
	 * Reads the nine strings in exactly the order writeToParcel writes them, then the pinned byte.
	 * Changing either order alone would shift every later field.
	 */
	protected Widget(Parcel in) {
		widgetId = in.readString();
		networkWidgetId = in.readString();
		widgetType = in.readString();
		renderUrl = in.readString();
		groupId = in.readString();
		name = in.readString();
		iconUrl = in.readString();
		messageId = in.readString();
		description = in.readString();

		final byte b = in.readByte();

		// Decodes the pinned byte: -1 gives null, 1 gives true, and any other value, normally 0,
		// gives false.
		if(b == -1)
			pinned = null;
		else if(b == 1)
			pinned = true;
		else
			pinned = false;

	}

	@Override
	public int describeContents() {
	    return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    // Writes nine strings, then one byte for pinned: -1 for null, 1 for true, 0 for false. For
	    // example, Boolean.TRUE goes out as byte 1 and the Parcel constructor reads it back as
	    // true.
	    dest.writeString(widgetId);
		dest.writeString(networkWidgetId);
		dest.writeString(widgetType);
		dest.writeString(renderUrl);
		dest.writeString(groupId);
		dest.writeString(name);
		dest.writeString(iconUrl);
		dest.writeString(messageId);
	    dest.writeString(description);
		// this contortion is needed for null safety
		if(pinned == null)
			dest.writeByte((byte) -1);
		else
			dest.writeByte((byte) (pinned ? 1 : 0));
	}

	public static final Parcelable.Creator<Widget> CREATOR = new WidgetCreator();
}

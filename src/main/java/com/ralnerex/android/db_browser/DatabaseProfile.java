package com.ralnerex.android.db_browser;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A data profile: how many contacts, chats and messages of each kind to fill the database with.
 */
public class DatabaseProfile implements Parcelable {
	public static final Parcelable.Creator CREATOR = new ProfileCreator();

	private final String name;
	private int contacts;
	private int singleChats;
	private int groupChats;
	private int groupChatParticipants;
	private int messagesPerChat;
	private int imageMessagesPerChat;
	private int videoMessagesPerChat;
	private int locationMessagesPerChat;

	public DatabaseProfile(String name, int contacts, int singleChats, int groupChats,
			int groupChatParticipants, int messagesPerChat, int imageMessagesPerChat,
			int videoMessagesPerChat, int locationMessagesPerChat) {
		this.name = name;
		this.contacts = contacts;
		this.singleChats = singleChats;
		this.groupChats = groupChats;
		this.groupChatParticipants = groupChatParticipants;
		this.messagesPerChat = messagesPerChat;
		this.imageMessagesPerChat = imageMessagesPerChat;
		this.videoMessagesPerChat = videoMessagesPerChat;
		this.locationMessagesPerChat = locationMessagesPerChat;
	}

	DatabaseProfile(Parcel source) {
		this(source.readString(), source.readInt(), source.readInt(), source.readInt(), source.readInt(),
				source.readInt(), source.readInt(), source.readInt(), source.readInt());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(contacts);
		dest.writeInt(singleChats);
		dest.writeInt(groupChats);
		dest.writeInt(groupChatParticipants);
		dest.writeInt(messagesPerChat);
		dest.writeInt(imageMessagesPerChat);
		dest.writeInt(videoMessagesPerChat);
		dest.writeInt(locationMessagesPerChat);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** The spinner of DatabaseProfilesActivity shows profiles by name. */
	@Override
	public String toString() {
		return name;
	}

	public int getContacts() { return contacts; }
	public void setContacts(int contacts) { this.contacts = contacts; }
	public int getSingleChats() { return singleChats; }
	public void setSingleChats(int singleChats) { this.singleChats = singleChats; }
	public int getGroupChats() { return groupChats; }
	public void setGroupChats(int groupChats) { this.groupChats = groupChats; }
	public int getGroupChatParticipants() { return groupChatParticipants; }
	public void setGroupChatParticipants(int groupChatParticipants) { this.groupChatParticipants = groupChatParticipants; }
	public int getMessagesPerChat() { return messagesPerChat; }
	public void setMessagesPerChat(int messagesPerChat) { this.messagesPerChat = messagesPerChat; }
	public int getImageMessagesPerChat() { return imageMessagesPerChat; }
	public void setImageMessagesPerChat(int imageMessagesPerChat) { this.imageMessagesPerChat = imageMessagesPerChat; }
	public int getVideoMessagesPerChat() { return videoMessagesPerChat; }
	public void setVideoMessagesPerChat(int videoMessagesPerChat) { this.videoMessagesPerChat = videoMessagesPerChat; }
	public int getLocationMessagesPerChat() { return locationMessagesPerChat; }
	public void setLocationMessagesPerChat(int locationMessagesPerChat) { this.locationMessagesPerChat = locationMessagesPerChat; }
}

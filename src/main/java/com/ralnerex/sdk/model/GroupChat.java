/*
 * Topic-style group conversation holding fixed ids, a creation time and a topic, plus a title kept
 * in the inherited title field. A titleSet flag records whether the title counts as chosen. The
 * short constructor derives it from the title, and any later setName call sets it to true.
 * Equality and hashing use conversation id, creation time, group id, topic and title; type and
 * titleSet take no part.
 */
package com.ralnerex.sdk.model;

import com.ralnerex.util.StringUtils;

public final class GroupChat extends Conversation {
	private final Type type;
	private final String conversationId;
	private final long creationTime;
	private final String groupId;
	private final String topic;
	private boolean titleSet;

	public GroupChat(Type type, String title, String conversationId, long creationTime, String groupId, String topic) {
		// titleSet is the inverse of StringUtils.isBlank applied to the title, so a title the
		// helper counts as blank starts out as not set.
		this(type, title, StringUtils.isBlank((Object) title) ? false : true, conversationId, creationTime, groupId, topic);
	}

	public GroupChat(Type type, String title, boolean titleSet, String conversationId, long creationTime, String groupId, String topic) {
		super();
		this.type = type;
		this.title = title;
		this.titleSet = titleSet;
		this.conversationId = conversationId;
		this.creationTime = creationTime;
		this.groupId = groupId;
		this.topic = topic;
	}

	public final String getConversationId() {
		return conversationId;
	}

	public final long getCreationTime() {
		return creationTime;
	}

	public final String getGroupId() {
		return groupId;
	}

	public final String getTopic() {
		return topic;
	}

	public final boolean isTitleSet() {
		return titleSet;
	}

	@Override
	public final void setName(String name) {
		super.setName(name);
		// Marks the title as chosen whatever name is passed, so a group whose title started blank
		// reports isTitleSet true after any rename.
		this.titleSet = true;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((conversationId == null) ? 0 : conversationId.hashCode());
		// Folds the 64-bit creation time into 32 bits by XORing its high and low halves.
		result = prime * result + (int) (creationTime ^ (creationTime >>> 32));
		result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
		result = prime * result + ((topic == null) ? 0 : topic.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		GroupChat other = (GroupChat) obj;
		if (conversationId == null) {
			if (other.conversationId != null) return false;
		}
		else if (!conversationId.equals(other.conversationId)) return false;
		if (creationTime != other.creationTime) return false;
		if (groupId == null) {
			if (other.groupId != null) return false;
		}
		else if (!groupId.equals(other.groupId)) return false;
		if (topic == null) {
			if (other.topic != null) return false;
		}
		else if (!topic.equals(other.topic)) return false;
		if (title == null) {
			if (other.title != null) return false;
		}
		else if (!title.equals(other.title)) return false;
		return true;
	}

	@Override
	public final String toString() {
		// Only the title and the two ids are printed; creation time and topic are left out.
		StringBuilder builder = new StringBuilder();
		builder.append("GroupChat [title=");
		builder.append(title);
		builder.append(", conversationId=");
		builder.append(conversationId);
		builder.append(", groupId=");
		builder.append(groupId);
		builder.append("]");
		return builder.toString();
	}

	public enum Type {
		TOPIC;
	}
}

/*
 * Immutable record of one chat event (joining, leaving, muting, a widget change and so on),
 * stamped with a time and exposed through Timestamped. The full constructor checks, per Type,
 * which of originator, participant and payload must be present before storing them; the shorter
 * constructors pass null for the missing values and false for silent. Equality and hash codes use
 * type, timestamp, both ids and the silent flag, but not the payload.
 */
package com.ralnerex.sdk.model;

public final class ChatInfoEntry implements Timestamped {
	private final boolean silent;
	private final Type type;
	private final long timestamp;
	private final String originatorId;
	private final String participantId;
	private final Object payload;

	public ChatInfoEntry(Type type, long timestamp) {
		this(type, timestamp, null, null, false, null);
	}

	public ChatInfoEntry(Type type, long timestamp, String originatorId, String participantId, boolean silent) {
		this(type, timestamp, originatorId, participantId, silent, null);
	}

	/**
	 * What is required depends on the type. MUTE and UNMUTE need nothing, WIDGET_UPDATED needs a
	 * WidgetChatMessage payload, and NEW_CONVERSATION needs an originator. JOIN, LEAVE,
	 * CONTACT_SENT and CONTACT_RECEIVED fall to the default branch and need both ids. So new
	 * ChatInfoEntry(Type.JOIN, t) throws, while new ChatInfoEntry(Type.MUTE, t) succeeds. A null
	 * type makes the switch itself throw NullPointerException.
	 */
	public ChatInfoEntry(Type type, long timestamp, String originatorId, String participantId, boolean silent, Object payload) {
		switch (type) {
			case MUTE:
			case UNMUTE:
				break;
			case WIDGET_UPDATED:
				// instanceof is false for null, so a missing payload is rejected as well as a
				// payload of the wrong class.
				if(!(payload instanceof WidgetChatMessage))
					throw new IllegalArgumentException("WidgetChatMessage expected for ChatInfoEntry.Type." + type);
				break;
			case NEW_CONVERSATION:
				if(originatorId == null)
					throw new IllegalArgumentException("originatorId must be especified for ChatInfoEntry.Type." + type);
				break;
			default:
				if(originatorId == null || participantId == null)
					throw new IllegalArgumentException("originatorId and participantId are must be especified for ChatInfoEntry.Type." + type);
				break;
		}

		this.type = type;
		this.timestamp = timestamp;
		this.originatorId = originatorId;
		this.participantId = participantId;
		this.silent = silent;
		this.payload = payload;
	}

	public final boolean isSilent() {
		return silent;
	}

	public final Type getType() {
		return type;
	}

	@Override
	public final long getTimestamp() {
		return timestamp;
	}

	public final String getOriginatorId() {
		return originatorId;
	}

	public final String getParticipantId() {
		return participantId;
	}

	public final Object getPayload() {
		return payload;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (silent ? 1231 : 1237);
		result = prime * result + ((originatorId == null) ? 0 : originatorId.hashCode());
		result = prime * result + ((participantId == null) ? 0 : participantId.hashCode());
		// Folds the 64-bit timestamp into 32 bits by XORing its high half into its low half, as
		// Long.hashCode does.
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		ChatInfoEntry other = (ChatInfoEntry) obj;
		if (silent != other.silent) return false;
		if (originatorId == null) {
			if (other.originatorId != null) return false;
		}
		else if (!originatorId.equals(other.originatorId)) return false;
		if (participantId == null) {
			if (other.participantId != null) return false;
		}
		else if (!participantId.equals(other.participantId)) return false;
		if (timestamp != other.timestamp) return false;
		if (type == null) {
			if (other.type != null) return false;
		}
		else if (!type.equals(other.type)) return false;
		return true;
	}

	public enum Type {
		NEW_CONVERSATION,
		JOIN,
		LEAVE,
		MUTE,
		UNMUTE,
		CONTACT_SENT,
		CONTACT_RECEIVED,
		WIDGET_UPDATED;
	}
}

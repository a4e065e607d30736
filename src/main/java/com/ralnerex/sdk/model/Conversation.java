/*
 * Tracks one conversation: a title, the contact ids taking part, its latest message and an unread
 * count. Participants live in a Vector guarded by the synchronized methods, while the last message
 * and count setters reject null and negative values. Equality and hashing cover the last message,
 * the participant list in order and the unread count, but not the title.
 */
package com.ralnerex.sdk.model;

import java.util.Enumeration;
import java.util.Vector;

public class Conversation {
	/** name of the conversation */
	protected String title;
	/** contains the list of contacts participing in the conversation */
	private final Vector<String> participants;
	/** holds the last message exchanged in the conversation, null if it is a brand new conversation */
	private ChatMessage lastMessage;
	/** holds the number of unread messages */
	private int unreadCount;
	
	public Conversation() {
		this(null);
	}
	
	public Conversation(final String name) {
		this.title = name;
		this.participants = new Vector<String>(2);
		this.lastMessage = null;
		this.unreadCount = 0;
	}
	
	public final synchronized void addParticipant(final String contact) {
		// sanity check
		if (contact == null) {
			throw new IllegalArgumentException("contact cannot be null");
		}
		
		// No duplicate check: the same contact can be added twice, and removeParticipant then
		// removes only the first occurrence.
		this.participants.add(contact);
	}

	public final synchronized void removeParticipant(final String contact) {
		// sanity check
		if (contact == null) {
			throw new IllegalArgumentException("contact cannot be null");
		}
		
		this.participants.remove(contact);
	}

	public final void setLastMessage(final ChatMessage lastMessage) {
		if (lastMessage == null) {
			throw new IllegalArgumentException("message cannot be null");
		}
		// Null is rejected, so once a message is set the field never becomes null again.
		this.lastMessage = lastMessage;
	}
	
	public final void setUnreadCount(final int unreadCount) {
		// Zero is allowed; only negative counts throw.
		if (unreadCount < 0){
			throw new IllegalArgumentException("unread messages number cannot be negative");
		}
		this.unreadCount = unreadCount;
	}
	
	
	public final synchronized boolean hasParticipant(final String contact) {
		return participants.contains(contact);
	}
	
	public final synchronized Enumeration getParticipantEnumeration() {
		// The enumeration reads the live Vector, so changes made while a caller walks it show
		// through.
		return participants.elements();
	}

	public final ChatMessage getLastMessage() {
		return this.lastMessage;
	}
	
	public final int getUnreadCount() {
		return this.unreadCount;
	}

	public final Vector<String> getParticipantList() {
		// Returns the internal Vector itself, so changes through it change this conversation's
		// participants and its hash.
		return participants;
	}

	public final String getName2() {
		return this.title;
	}
	
	public void setName(String newName) {
		this.title = newName;
	}
  
	/**
	 * lastMessage contributes through ChatMessage.hashCode, i.e. its id only; since all three
	 * inputs can change, the hash changes with them.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ( ( lastMessage == null ) ? 0 : lastMessage.hashCode() );
		result = prime * result + ( ( participants == null ) ? 0 : participants.hashCode() );
		result = prime * result + unreadCount;
		return result;
	}

	
	public boolean equals( final Object obj ) {
		if ( this == obj ) {
			return true;
		}
		if ( obj == null ) {
			return false;
		}
		if ( getClass() != obj.getClass() ) {
			return false;
		}
		final Conversation other = (Conversation) obj;
		if ( lastMessage == null ) {
			if ( other.lastMessage != null ) {
				return false;
			}
		} else if ( !lastMessage.equals( other.lastMessage ) ) {
			return false;
		}
		if ( participants == null ) {
			if ( other.participants != null ) {
				return false;
			}
		} else if ( !participants.equals( other.participants ) ) {
			return false;
		}
		if ( unreadCount != other.unreadCount ) {
			return false;
		}
		return true;
	}
	
	
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		String className = this.getClass().getName();
		int dotIndex;
		// Keeps only the simple class name, e.g. "com.ralnerex.sdk.model.Conversation" becomes
		// "Conversation".
		if ((dotIndex = className.lastIndexOf('.')) > 0) {
			className = className.substring(dotIndex+1);
		}
		builder.append(className).append(": ").append(title).append(":").append(lastMessage).append("(").append(unreadCount).append(") - ").append(participants); 
		return builder.toString();
	}
	
}

/*
 * Holds one chat message whose contact is stored on exactly one side, as sender or recipient,
 * built from explicit values or from a string-keyed Hashtable. Both constructors run validate, so
 * every constructed message has text, an id or a sender, and one contact side. Contact strings go
 * through a shared intern table, statuses merge by rank, and equality and hashing use only the id.
 */
package com.ralnerex.sdk.model;

import java.util.Hashtable;
import java.util.Map;

public class ChatMessage implements Timestamped {

	/**
	 * Shared by every instance; maps each contact string to the first equal instance seen.
	 */
	private static final Hashtable internedStrings = new Hashtable();
	
	private String message;
	private final long timestamp;
	private final String id;
	private final String from;
	private final String to;
	private String note;
	private int status;
	private String groupOrigSenderId;
	private boolean read = false;
	

	/**
	 * Validation comes first, so bad arguments throw IllegalArgumentException before any field is
	 * set; null sides skip interning since Hashtable rejects null keys.
	 */
	public ChatMessage( final String message, final long timestamp, final String messageId, final String from, final String to, final int status ) {
		validate(message, timestamp, messageId, from, to);
		this.message = message;
		this.timestamp = timestamp;
		this.id = messageId;
		this.from = (from != null) ? intern(from) : null;
		this.to = (to != null) ? intern(to) : null;
		this.status = status;
	}

	public ChatMessage(final String from, final Hashtable hashmap) {
		this.message = (String) hashmap.get( "msg" );
		// Missing or non-numeric "time", "to" or "status" entries make the parse calls throw
		// NumberFormatException.
		this.timestamp = Long.parseLong( (String) hashmap.get( "time" ) );
		this.id = (String) hashmap.get( "msgId" );

		String fromStr = null;
		String toStr = null;
		final Integer msgType = Integer.parseInt((String) hashmap.get("to"));
		// "to" == 1 marks a message sent to the contact
		if (msgType == 1) {
			toStr = from;
		}
		else {
			fromStr = from;
		}

		this.from = (fromStr != null) ? intern(fromStr) : null;
		this.to = (toStr != null) ? intern(toStr) : null;

		this.status = Integer.parseInt((String) hashmap.get("status"));

		validate(this.message, this.timestamp, this.id, this.from, this.to);
		
		this.groupOrigSenderId = (String) hashmap.get( "grConvOrigSenderId" );
	}

	public ChatMessage( final String message, final long timestamp, final String messageId, final String from, final String to ) {
		this( message, timestamp, messageId, from, to, 0 );
	}
	
	/**
	 * The first string seen is stored as both key and value, and later equal strings get that
	 * first instance back.
	 */
	private static String intern(final String s) {
		String rc = (String)internedStrings.get(s);
		if(rc==null) {
			internedStrings.put(s, s);
			rc = s;
		}
		return rc;
	}

	/**
	 * E.g. from="a" with to=null passes; both set, or both null, throws, as does null text or a
	 * null id with no sender.
	 */
	private static void validate(final String msg, final long timestamp, final String msgId, final String from, final String to) {
		if(msg==null || (msgId == null && from== null)) {
			throw new IllegalArgumentException("Message not created properly. Some properties must not be null: "
					+ "message: " + (msg == null) + " , id: " + (msgId == null) + " from: " + (from == null) + " time: " + timestamp);
		}
		if (from != null) {
			if (to != null) {
				throw new IllegalArgumentException("A ChatMessage MUST HAVE 'from' or 'to' set (exclusively)! " + " time: " + timestamp);
			}
		}
		else if (to == null) {
			throw new IllegalArgumentException("A ChatMessage MUST HAVE 'from' or 'to' set! time: " + timestamp);
		}
	}

	/**
	 * shall not return <code>null</code>
	 * 
	 * @return text of the message
	 */
	public synchronized final String getMessage() {
		return message;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final String getId() {
		return id;
	}

	public final String getFrom() {
		return from;
	}

	public final String getTo() {
		return to;
	}

	/**
	 * validate guarantees exactly one side is set, so this is never null.
	 */
	public final String getContact() {
		return from == null ? to : from;
	}
	
	public final String getNote() {
		return note;
	}
	public final void setNote(final String note) {
		this.note = note;
	}
	
	public final String getGroupOrigSenderId() {
		return groupOrigSenderId;
	}

	public final void setGroupOrigSenderId(final String grOrigSenderId) {
		this.groupOrigSenderId = grOrigSenderId;
	}

	/**
	 * Returns true if the message has been marked 'read' either by the user or by the server
	 * @return true if read
	 */
	public final boolean isRead() {
		return read;
	}
	
	public final void markRead(final boolean userInitiated) {
		this.read = true;
	}
	
	public final void setStatus( final int status ) {
		this.status = status;
	}
	
	public final int getStatus() {
		return status;
	}
	
	public final boolean isFailed() {
		return status == 3 || status == 5;
	}

	// rank of each status code; the higher rank wins when merging
	private static final Map<Integer,Integer> statusRank = new Hashtable<Integer, Integer>();
	static {
		// 2 ranks lowest, below 0; codes 1, 3, 4 and 5 rank 2 to 5.
		statusRank.put( 2, 0 );
		statusRank.put( 0, 1 );
		statusRank.put( 1, 2 );
		statusRank.put( 3, 3 );
		statusRank.put( 4, 4 );
		statusRank.put( 5, 5 );
	}
	
	/**
	 * Codes without an entry make the lookup return null, and unboxing it throws
	 * NullPointerException.
	 */
	private static int getStatusRank( final int status ) {
		return statusRank.get( status );
	}
	
	/**
	 * Merges two message statuses, keeping the one with the higher rank.
	 * @param status1 -- the first status
	 * @param status2 -- the second status
	 * @return the merged status 
	 */
	public static int mergeStatus( final int status1, final int status2 ) {
		// Code 2 replaces a failed status despite ranking lowest: mergeStatus(3, 2) returns 2.
		// Otherwise the higher rank wins and ties keep status1, e.g. mergeStatus(1, 0) returns 1
		// and mergeStatus(0, 4) returns 4.
		if( status2 == 2 && (status1 == 3 || status1 == 5) ) {
			return status2;
		}
		
		return getStatusRank( status2 ) > getStatusRank( status1 ) ? status2 : status1;
	}
	
	
	/**
	 * Only the id counts, so messages with the same id are equal whatever their text, time or
	 * status.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ( ( id == null ) ? 0 : id.hashCode() );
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
		final ChatMessage other = (ChatMessage) obj;
		if ( id == null ) {
			if ( other.id != null ) {
				return false;
			}
		} else if ( !id.equals( other.id ) ) {
			return false;
		}
		return true;
	}

	
	public String toString() {
		return "ChatMessage[ status: " + status + ", msgId: " + id
			+ ", message: " + message + ", timestamp: " + timestamp + "]";
	}


}

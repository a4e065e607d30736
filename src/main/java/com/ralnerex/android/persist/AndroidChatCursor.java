/*
 * Turns each row of an Android database cursor into a Chat summary holding the chat's last
 * message, its participants and its unread count. Column indexes are looked up by name once in the
 * constructor and reused for every row. Sender and recipient ids are translated through a copy of
 * the supplied id map, and the raw id is kept when no mapping exists. Callers position the cursor
 * with the inherited move methods before each getChat call.
 */
package com.ralnerex.android.persist;

import com.ralnerex.sdk.model.Chat;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.MediaChatMessage;
import com.ralnerex.sdk.model.persist.ChatCursor;

import java.util.HashMap;
import java.util.Map;

/**
 * implementation of {@link ChatCursor}
 */
public class AndroidChatCursor extends AbstractAndroidCursor implements ChatCursor {
	
    /**
     * Resolved once by name; getColumnIndex yields -1 for a column the query did not select.
     */
    private final int CONTENT_COLUMN_INDEX;
    private final int TIMESTAMP_COLUMN_INDEX;
    private final int ID_COLUMN_INDEX;
    private final int FROM_COLUMN_INDEX;
    private final int TO_COLUMN_INDEX;
    private final int STATUS_COLUMN_INDEX;
    private final int UNREAD_MESSAGES_COLUMN_INDEX;
    private final int MEDIA_TYPE_INDEX;
    private final int MEDIA_CONTENT_TYPE_INDEX;
    private final int MEDIA_URL_INDEX;
    private final int MEDIA_FILE_SIZE_INDEX;
	private Map<String, String> idMap;
    
    public AndroidChatCursor(android.database.Cursor cursor, Map<String, String> idMap) {
    	super(cursor);

        CONTENT_COLUMN_INDEX = cursor.getColumnIndex("content");
        TIMESTAMP_COLUMN_INDEX = cursor.getColumnIndex("timestamp");
        ID_COLUMN_INDEX = cursor.getColumnIndex("msgsid");
        FROM_COLUMN_INDEX = cursor.getColumnIndex("senderid");
        TO_COLUMN_INDEX = cursor.getColumnIndex("recipientid");
        STATUS_COLUMN_INDEX = cursor.getColumnIndex("status");
        UNREAD_MESSAGES_COLUMN_INDEX = cursor.getColumnIndex("unreadMessages");
        MEDIA_TYPE_INDEX = cursor.getColumnIndex("media_type");
        MEDIA_CONTENT_TYPE_INDEX = cursor.getColumnIndex("media_content_type");
        MEDIA_URL_INDEX = cursor.getColumnIndex("media_url");
        MEDIA_FILE_SIZE_INDEX = cursor.getColumnIndex("media_file_size");
        
        // Copied, so later changes to the caller's map do not affect id translation; a null map
        // throws NullPointerException here.
        this.idMap = new HashMap<String, String>(idMap);
    }
    
    @Override
    public Chat getChat() {
    	android.database.Cursor cursor = getCursor();
        String message = cursor.getString(CONTENT_COLUMN_INDEX);
        long timestamp = cursor.getLong(TIMESTAMP_COLUMN_INDEX);
        String id = cursor.getString(ID_COLUMN_INDEX);
        int status = cursor.getInt(STATUS_COLUMN_INDEX);
        int unreadMessages = cursor.getInt(UNREAD_MESSAGES_COLUMN_INDEX);

        String from = cursor.getString(FROM_COLUMN_INDEX);
        String to = cursor.getString(TO_COLUMN_INDEX);
        if (from != null) {
        	String fo = from; 
        	// An id found as a key in the map is replaced by its value, an id with no entry is
        	// kept as read, and a null column stays null.
        	from = this.idMap.get(from);
        	if (from == null) {
        		from = fo;
        	}
        }
        if (to != null) {
        	String too = to; 
        	to = this.idMap.get(to);
        	if (to == null) {
        		to = too;
        	}
        }
        
        Chat chat = new Chat();
        
        // Media columns are read only when the media_type column index is above zero and its value
        // is nonzero; otherwise the row becomes a plain text ChatMessage.
        int mediaType = MEDIA_TYPE_INDEX > 0 ? cursor.getInt(MEDIA_TYPE_INDEX) : 0;
        ChatMessage lastChatMessage;
        if (mediaType != 0) {
        	String mediaUrl = cursor.getString(MEDIA_URL_INDEX);
        	String mediaContentType = cursor.getString(MEDIA_CONTENT_TYPE_INDEX);
        	long fileSize = cursor.getLong(MEDIA_FILE_SIZE_INDEX);
        	lastChatMessage = new MediaChatMessage(message, timestamp, id, from, to, mediaType, mediaUrl, mediaContentType, status);
        	((MediaChatMessage) lastChatMessage).setFileSize(fileSize);
        } else {
        	lastChatMessage = new ChatMessage(message, timestamp, id, from, to, status);
        }
        
        // The recipient is added before the sender, and null ids are skipped, so a row with
        // neither id gives a chat with no participants.
        if (to != null) {
        	chat.addParticipant(to);
        }
        if (from != null) {
        	chat.addParticipant(from);
        }
        chat.setLastChatMessage(lastChatMessage);
        // The unread count comes straight from the row.
        chat.setUnreadMessagesNumber(unreadMessages);
        return chat;
	}
	
}

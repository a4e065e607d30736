/*
 * Turns each row of an Android database cursor into a single ChatMessage, choosing a
 * MediaChatMessage when the row carries a nonzero media type. Column indexes are looked up by name
 * once in the constructor. Sender and recipient ids are translated through a private copy of the
 * supplied id map, and the raw id is kept when no entry exists. The row read is the cursor's
 * current position, so callers move it with the inherited methods before each getChatMessage call.
 */
package com.ralnerex.android.persist;

import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.MediaChatMessage;
import com.ralnerex.sdk.model.persist.ChatMessageCursor;

import java.util.HashMap;
import java.util.Map;

/**
 * implementation of {@link ChatMessageCursor}
 */
public class AndroidChatMessageCursor extends AbstractAndroidCursor implements ChatMessageCursor {
	
    /**
     * Resolved once by name; getColumnIndex yields -1 for a column the query did not select.
     */
    private final int CONTENT_COLUMN_INDEX;
    private final int TIMESTAMP_COLUMN_INDEX;
    private final int ID_COLUMN_INDEX;
    private final int FROM_COLUMN_INDEX;
    private final int TO_COLUMN_INDEX;
    private final int STATUS_COLUMN_INDEX;
    private final int MEDIA_TYPE_INDEX;
    private final int MEDIA_CONTENT_TYPE_INDEX;
    private final int MEDIA_URL_INDEX;
    private final int MEDIA_FILE_SIZE_INDEX;
	private Map<String, String> idMap;
    
    public AndroidChatMessageCursor(android.database.Cursor cursor, Map<String, String> idMap) {
    	super(cursor);

        CONTENT_COLUMN_INDEX = cursor.getColumnIndex("content");
        TIMESTAMP_COLUMN_INDEX = cursor.getColumnIndex("timestamp");
        ID_COLUMN_INDEX = cursor.getColumnIndex("msgsid");
        FROM_COLUMN_INDEX = cursor.getColumnIndex("senderid");
        TO_COLUMN_INDEX = cursor.getColumnIndex("recipientid");
        STATUS_COLUMN_INDEX = cursor.getColumnIndex("status");
        MEDIA_TYPE_INDEX = cursor.getColumnIndex("media_type");
        MEDIA_CONTENT_TYPE_INDEX = cursor.getColumnIndex("media_content_type");
        MEDIA_URL_INDEX = cursor.getColumnIndex("media_url");
        MEDIA_FILE_SIZE_INDEX = cursor.getColumnIndex("media_file_size");        
        // Copied, so later changes to the caller's map do not affect translation; a null map
        // throws NullPointerException here.
        this.idMap = new HashMap<String, String>(idMap);
    }
    
	@Override
    public ChatMessage getChatMessage() {
    	android.database.Cursor cursor = getCursor();
        String message = cursor.getString(CONTENT_COLUMN_INDEX);
        long timestamp = cursor.getLong(TIMESTAMP_COLUMN_INDEX);
        String id = cursor.getString(ID_COLUMN_INDEX);
        int status = cursor.getInt(STATUS_COLUMN_INDEX);

        String from = cursor.getString(FROM_COLUMN_INDEX);
        String to = cursor.getString(TO_COLUMN_INDEX);
        if (from != null) {
        	String fo = from; 
        	// A mapped id is replaced by its value, an unmapped id is kept as read, and a null
        	// column stays null.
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
        
        ChatMessage chatMessage;
        // Media columns are read only when the media_type column index is above zero and the
        // stored value is nonzero; a zero value gives a plain ChatMessage.
        int mediaType = MEDIA_TYPE_INDEX > 0 ? cursor.getInt(MEDIA_TYPE_INDEX) : 0;
        if (mediaType != 0) {
        	String mediaUrl = cursor.getString(MEDIA_URL_INDEX);
        	String mediaContentType = cursor.getString(MEDIA_CONTENT_TYPE_INDEX);
        	long fileSize = cursor.getLong(MEDIA_FILE_SIZE_INDEX);
        	MediaChatMessage mediaChatMessage = new MediaChatMessage(message, timestamp, id, from, to, mediaType, mediaUrl, mediaContentType, status);
        	// The file size is set after construction, since the MediaChatMessage constructor call
        	// here does not pass it.
        	mediaChatMessage.setFileSize(fileSize);
			chatMessage = mediaChatMessage;
        } else {
        	chatMessage = new ChatMessage(message, timestamp, id, from, to, status);
        }
        return chatMessage;
	}
	
}

package com.ralnerex.android.persist;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.Conversation;
import com.ralnerex.sdk.model.GroupChat;
import com.ralnerex.sdk.model.store.ModelStore;

/**
 * A {@link CursorWrapper} that allow creating {@link Conversation} instances according to the current Cursor row.
 */
public final class ConversationCursor extends CursorWrapper implements ModelStore {
  /**
   * Field initializers run after super(cursor), so these lookups already see the wrapped cursor. A
   * column that is not present yields -1.
   */
  private final int msgsidColumn = getColumnIndex("msgsid");
  private final int contentColumn = getColumnIndex("content");
  private final int timestampColumn = getColumnIndex("timestamp");
  private final int contactIdColumn = getColumnIndex("contact_id");
  private final int senderIdColumn = getColumnIndex("senderid");
  private final int recipientIdColumn = getColumnIndex("recipientid");
  private final int statusColumn = getColumnIndex("status");
  private final int unreadMsgCountColumn = getColumnIndex("unread_msg_count");
  private final int conversationIdColumn = getColumnIndex("conversationid");
  private final int originalSenderIdColumn = getColumnIndex("original_senderid");
  private final int msgTypeColumn = getColumnIndex("msg_type");
  private final int msgParamsColumn = getColumnIndex("msg_params");
  private final int titleColumn = getColumnIndex("title");
  private final int isGroupChatColumn = getColumnIndex("is_group_chat");
  private final int isTopicSetColumn = getColumnIndex("is_topic_set");
  private final int participantIdsColumn = getColumnIndex("participant_ids");
  private final ContactIdShortener idResolver;

  public ConversationCursor(Cursor cursor, ContactIdShortener resolver) {
    super(cursor);
    idResolver = resolver;
  }

  /**
   * Builds a Conversation from the current row. A group row gives a GroupChat with its participant
   * list; any other row gives a plain Conversation whose participants are the sender and
   * recipient.
   */
  public final Conversation getConversation() {
    // create intermediate variables, just for readability purposes
    String messageId = getString(msgsidColumn);
    String message = getString(contentColumn);
    long timestamp = getLong(timestampColumn);
    String chatId = getString(contactIdColumn);
    int status = getInt(statusColumn);
    int unreadCount = getInt(unreadMsgCountColumn);
    String senderId = getString(senderIdColumn);
    String receiverId = getString(recipientIdColumn);
    boolean isGroupChat = getInt(isGroupChatColumn) == 1;
    String title = getString(titleColumn);
    boolean isTopicSet = getInt(isTopicSetColumn) == 1;
    
    // resolve the sender/receiver ids
    senderId = idResolver.getContactId(senderId);
    receiverId = idResolver.getContactId(receiverId);
    chatId = idResolver.getContactId(chatId);
    
    // the last message is only created when a chat id and a message type are present
    ChatMessage lastMessage;
    // createMessage needs a non-null msg_type, so a last message is built only when both the chat
    // id and the type are present.
    if (chatId != null) {
      String msgType = getString(msgTypeColumn);
      String msgParams = getString(msgParamsColumn);
      if (msgType != null) {
        // create message, use ChatMessageCursor to provide creation logic just once
        lastMessage = ChatMessageCursor.createMessage(msgParams,
                message, timestamp, messageId, status, senderId, receiverId, msgType);
      } else {
        lastMessage = null;
      }
    } else {
      lastMessage = null;
    }
    Conversation conversation = null;
    if (isGroupChat) {
      // fetch group-chat specific data
      String conversationId = getString(conversationIdColumn);
      String originalSenderId = getString(originalSenderIdColumn);
      String participantIds = getString(participantIdsColumn);
      // This short id is given both to the GroupChat and to its last message below.
      String originalSenderShortId = idResolver.getContactId(originalSenderId);

      // create base instance in order to fill up with rest of fields
      GroupChat groupChat = new GroupChat(GroupChat.Type.TOPIC, title, isTopicSet, conversationId, lastMessage == null ? timestamp : 0, chatId,
                                          originalSenderShortId);

      // add participants to the group chat
      if (participantIds != null) {
        // participant_ids is stored ';'-joined; each part is added unchanged, without id
        // resolution.
        for (String receiver : participantIds.split(";")) {
          groupChat.addParticipant(receiver);
        }
      }
      
      // copy conversation id and original sender id to the last message
      if (lastMessage != null) {
        // createMessage does not take these fields, so they are copied onto the message here.
        lastMessage.setNote(conversationId);
        lastMessage.setGroupOrigSenderId(originalSenderShortId);
      }

      // done
      conversation = groupChat;
    } else {
      conversation = new Conversation(title);
    }
    
    // for non-group conversations the receiver and sender ids are added as participants
    if (conversation instanceof GroupChat == false) {
      if (receiverId != null) {
        conversation.addParticipant(receiverId);
      }
      if (senderId != null) {
        conversation.addParticipant(senderId);
      }
    }
    
    // fill in last message, if provided
    if (lastMessage != null) {
      conversation.setLastMessage(lastMessage);
    }
    
    // fill in remaining properties
    conversation.setUnreadCount(unreadCount);
    // finished
    return conversation;
  }
}

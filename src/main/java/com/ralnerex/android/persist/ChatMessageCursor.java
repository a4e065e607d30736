/*
 * Turns the row the wrapped cursor is positioned on into a chat message or a chat info entry for
 * one chat. Column indices are looked up once in the constructor, so the cursor must be moved to a
 * row before any getter here is called. getChatEvent checks msg_type for the event codes and
 * builds a ChatInfoEntry for them. Any other row goes to getChatMessage, which resolves ids
 * through the ContactIdShortener and hands the type-specific construction to the static
 * createMessage, which ConversationCursor also calls.
 */
package com.ralnerex.android.persist;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.ralnerex.sdk.model.ChatInfoEntry;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.ForwardedContactChatMessage;
import com.ralnerex.sdk.model.LocationChatMessage;
import com.ralnerex.sdk.model.MediaChatMessage;
import com.ralnerex.sdk.model.StickerChatMessage;
import com.ralnerex.sdk.model.Timestamped;
import com.ralnerex.sdk.model.WidgetChatMessage;
import com.ralnerex.sdk.model.store.ProfileProvider;
import com.ralnerex.sdk.model.store.SessionProvider;
import com.ralnerex.util.Log2;

/**
 * A {@link CursorWrapper} that allow creating {@link ChatMessage} instances according to the
 * current Cursor row.
 */
public class ChatMessageCursor extends CursorWrapper
    implements SessionProvider, ProfileProvider {
  private static final String TAG = ChatMessageCursor.class.getSimpleName();
  /**
   * Index of each column in the wrapped cursor, fixed at construction; getColumnIndex gives -1 for
   * a column the cursor lacks.
   */
  private final int contentColumn;
  private final int timestampColumn;
  private final ContactIdShortener idResolver;
  private final String chatId;
  private final int msgsidColumn;
  private final int senderIdColumn;
  private final int recipientIdColumn;
  private final int statusColumn;
  private final int conversationIdColumn;
  private final int originalSenderIdColumn;
  private final int msgTypeColumn;
  private final int msgParamsColumn;

  /**
   * These hold the same indices as senderIdColumn, msgTypeColumn and msgParamsColumn because the
   * names match. Changing one set without the other makes event parsing and message parsing read
   * different columns.
   */
  private final int senderIdColumnAlt;
  private final int msgTypeColumnAlt;
  private final int msgParamsColumnAlt;

  /**
   * Each cursor is created for a specific chatId.
   */
  public ChatMessageCursor(String chatId, Cursor cursor, ContactIdShortener resolver) {
    super(cursor);
    this.chatId = chatId;
    contentColumn = getColumnIndex("content");
    timestampColumn = getColumnIndex("timestamp");
    msgsidColumn = getColumnIndex("msgsid");
    senderIdColumn = getColumnIndex("senderid");
    recipientIdColumn = getColumnIndex("recipientid");
    statusColumn = getColumnIndex("status");
    conversationIdColumn = getColumnIndex("conversationid");
    originalSenderIdColumn = getColumnIndex("original_senderid");
    msgTypeColumn = getColumnIndex("msg_type");
    msgParamsColumn = getColumnIndex("msg_params");

    // second set of indices for the same columns, used for the chat info entries
    senderIdColumnAlt = getColumnIndex("senderid");
    msgTypeColumnAlt = getColumnIndex("msg_type");
    msgParamsColumnAlt = getColumnIndex("msg_params");
    this.idResolver = resolver;
  }

  @Override
  public final Timestamped getChatEvent() {
    // first grab all fields that might be used for creating the chat event
    long timestamp = getLong(timestampColumn);
    // When the cursor has no msg_type column, every row is treated as type T and falls through to
    // getChatMessage.
    String msgType = msgTypeColumnAlt != -1 ? getString(msgTypeColumnAlt) : "T";

    // create a group event if needed
    Timestamped timestamped;
    if ("EJ".equals(msgType)) {
      // The group flag is true only when msg_params holds exactly the string 1; null or any other
      // value gives false.
      boolean group = "1".equals(getString(msgParamsColumnAlt));
      // original_senderid fills the invited slot and senderid fills the participant slot, both
      // resolved through idResolver.
      String invited = idResolver.getContactId(getString(originalSenderIdColumn));
      String participant = idResolver.getContactId(getString(senderIdColumnAlt));
      timestamped = new ChatInfoEntry(ChatInfoEntry.Type.JOIN, timestamp, invited, participant, group);
    } else if ("EL".equals(msgType)) {
      String leftParticipant = idResolver.getContactId(getString(originalSenderIdColumn));
      String participant = idResolver.getContactId(getString(senderIdColumnAlt));
      // Leave entries always carry false for the group flag and have no subject.
      timestamped = new ChatInfoEntry(ChatInfoEntry.Type.LEAVE, timestamp, leftParticipant, participant, 
                                      false);
    } else if ("EN".equals(msgType)) {
      String subject = getString(contentColumn);
      boolean group = "1".equals(getString(msgParamsColumnAlt));
      String invited = idResolver.getContactId(getString(originalSenderIdColumn));
      String participant = idResolver.getContactId(getString(senderIdColumnAlt));
      timestamped = new ChatInfoEntry(ChatInfoEntry.Type.NEW_CONVERSATION, timestamp, invited,
          participant, group, subject);
    } else if ("ET".equals(msgType)) {
      // Mute and unmute entries carry only the timestamp; no id or content column is read.
      timestamped = new ChatInfoEntry(ChatInfoEntry.Type.MUTE, timestamp);
    } else if ("EU".equals(msgType)) {
      timestamped = new ChatInfoEntry(ChatInfoEntry.Type.UNMUTE, timestamp);
    } else {
      // if it was a regular message, create and return that
      timestamped = getChatMessage();
    }
    // Any other code, including a null msg_type value, comes back as the ChatMessage built by
    // getChatMessage.
    return timestamped;
  }

  public final boolean isChatInfoEntry() {
    String msgType = msgTypeColumnAlt != -1 ? getString(msgTypeColumnAlt) : "T";

    // Must list the same five codes that getChatEvent turns into ChatInfoEntry objects, or this
    // check and the built object disagree for a row.
    return "EJ".equals(msgType)
        || "EL".equals(msgType)
        || "EN".equals(msgType)
        || "ET".equals(msgType)
        || "EU".equals(msgType);
  }

  @Override
  public final ChatMessage getChatMessage() {
    // create intermediate variables, just for readability purposes
    String message = getString(contentColumn);
    long timestamp = getLong(timestampColumn);
    String messageId = getString(msgsidColumn);
    int status = getInt(statusColumn);

    String senderId = getString(senderIdColumn);
    String receiverId = getString(recipientIdColumn);
    String conversationId = getString(conversationIdColumn);
    String originalSenderId = getString(originalSenderIdColumn);
    // Each id column is read raw and then resolved through idResolver, so the message holds
    // resolved ids rather than the stored values.
    senderId = idResolver.getContactId(senderId);
    receiverId = idResolver.getContactId(receiverId);
    String chatTemp2Id = idResolver.getContactId(originalSenderId);
    // create message
    String msgType = msgTypeColumn != -1 ? getString(msgTypeColumn) : "T";
    String msgParams = msgParamsColumn != -1 ? getString(msgParamsColumn) : null;
    ChatMessage chatMessage = createMessage(msgParams, message, timestamp, messageId, status, senderId,
            receiverId, msgType);

    // set some necessary data on the message
    chatMessage.setNote(conversationId);
    // The raw conversationid goes into the note and the resolved original sender goes into the
    // group original sender slot. They are set after construction because createMessage takes
    // neither.
    chatMessage.setGroupOrigSenderId(chatTemp2Id);

    // done
    return chatMessage;
  }

  /**
   * Picks the ChatMessage subclass from the one-letter msgType and never returns null. msgType
   * must be non-null, since equals is called on it; ConversationCursor checks this before calling.
   * For M, L, S, C and W, msgParams is first passed to a.b.a.c and that object goes to the
   * subclass constructor.
   */
  public static ChatMessage createMessage(String msgParams, String message, long timestamp, String messageId,
                                          int status, String senderId, String receiverId, String msgType) {
    ChatMessage chatMessage = null;

    // try to create the message from the current object
    try {
      // text content message
      if (msgType.equals("T")) {
        chatMessage = new ChatMessage(message, timestamp, messageId, senderId, receiverId,
            status);
        // media message when the previous didn't match
      } else if (msgType.equals("M")) {
        a.b.a.c object = new a.b.a.c(msgParams);
        chatMessage = new MediaChatMessage(message, timestamp, messageId,
            senderId, receiverId, status, object);
        // location message when previous two didn't match
      } else if (msgType.equals("L")) {
        a.b.a.c object = new a.b.a.c(msgParams);
        chatMessage = new LocationChatMessage(message, timestamp,
            messageId, senderId, receiverId, status, object);
        // sticker message when the latter didn't match
      } else if (msgType.equals("S")) {
        a.b.a.c object = new a.b.a.c(msgParams);
        chatMessage = new StickerChatMessage(message, timestamp, messageId,
            senderId, receiverId, status, object);
        // forwarded contact then
      } else if (msgType.equals("C")) {
        a.b.a.c object = new a.b.a.c(msgParams);
        chatMessage = new ForwardedContactChatMessage(message, timestamp,
            messageId, senderId, receiverId, status, object);
        // widget message then
      } else if (msgType.equals("W")) {
        a.b.a.c object = new a.b.a.c(msgParams);
        chatMessage = new WidgetChatMessage(message, timestamp,
            messageId, senderId, receiverId, status, object);
      } else {
        // An unknown type such as X is logged with its params and leaves chatMessage null, so the
        // plain ChatMessage below is used.
        Log2.logError(TAG, "Unhandled message type: " + msgType + " with params: " + msgParams);
      }
    } catch (a.b.a.b e) {
      // If a.b.a.b is thrown inside the try, the type and params are logged and the same plain
      // fallback applies. A row that fails this way still yields a message with its text, ids and
      // status.
      Log2.error(TAG, "Problem parsing message with type: " + msgType + " and params: " + 
          msgParams, e);
    }

    // if no message was created, create a basic message for dispatching
    if (chatMessage == null) {
      // create basic form of message in order to have a chat event dispatched
      chatMessage = new ChatMessage(message, timestamp, messageId, senderId,
          receiverId, status);
    }
    return chatMessage;
  }

  /**
   * Returns the chat id passed to the constructor; it is never read from the cursor.
   */
  public final String getChatId() {
    return chatId;
  }
}

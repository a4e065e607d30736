/*
 * Fills the app database with generated test data described by a DatabaseProfile, and empties it
 * through clear. apply inserts the requested contacts, then builds direct chats and group chats
 * from them. Each chat gets a conversations row and a run of text, photo, video and location rows
 * in messages, all written through the shared DatabaseManager. Params for the media and location
 * rows are strings built once in the constructor and shared by every chat. Nothing is written to a
 * Parcel, so a parcelled instance is rebuilt from scratch.
 */
package com.ralnerex.android.persist;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ralnerex.android.db_browser.DatabaseProfile;
import com.ralnerex.android.db_browser.DatabaseProfileHelper;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactField;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

/**
 * Implementation of {@link DatabaseProfileHelper} that fills/populates the default databases.
 */
public class XMSDatabaseProfileHelper implements Parcelable, DatabaseProfileHelper {

  /**
   * Creator of parcelable instances.
   */
  public static final Parcelable.Creator<XMSDatabaseProfileHelper> CREATOR =
      new XMSDatabaseProfileHelperCreator();

  /**
   * Params for photo rows: received photos get this one and sent photos get the Alt one, which
   * differs only in the image URL.
   */
  private final String photoMsgParams;
  private final String photoMsgParamsAlt;

  /**
   * Params shared by every video row, whether sent or received.
   */
  private final String videoMsgParams;

  /**
   * Params for location rows. Its time field is fixed when the helper is constructed, so all
   * location rows from one instance share it.
   */
  private final String locationMsgParams;

  public XMSDatabaseProfileHelper() {
    StringBuilder photoMsgBuilder = new StringBuilder();
    photoMsgBuilder.append("{");
    photoMsgBuilder.append("\"mediaContentType\":\"image/jpeg\",");
    photoMsgBuilder.append("\"mediaUrl\":\"http://images.example/photos/" +
    		"robot_one.png\",");
    photoMsgBuilder.append("\"mediaFileSizeEncoded\":\"0\",");
    photoMsgBuilder.append("\"mediaType\":\"1\",");
    photoMsgBuilder.append("\"mediaFileSize\":\"128896\"");
    photoMsgBuilder.append("}");
    StringBuilder photoMsgBuilderAlt = new StringBuilder();
    photoMsgBuilderAlt.append("{");
    photoMsgBuilderAlt.append("\"mediaContentType\":\"image/jpeg\",");
    photoMsgBuilderAlt.append("\"mediaUrl\":\"http://images.example/photos/" +
    		"robot_two.jpg\",");
    photoMsgBuilderAlt.append("\"mediaFileSizeEncoded\":\"0\",");
    photoMsgBuilderAlt.append("\"mediaType\":\"1\",");
    photoMsgBuilderAlt.append("\"mediaFileSize\":\"128896\"");
    photoMsgBuilderAlt.append("}");
    StringBuilder videoMsgBuilder = new StringBuilder();
    videoMsgBuilder.append("{");
    videoMsgBuilder.append("\"mediaContentType\":\"video/mp4\",");
    videoMsgBuilder.append("\"mediaUrl\":\"http://media01.dev.example/api" +
    		"/2/download?token_id=TOKEN_ID&m" +
    		"=MEDIA_KEY&h=media001\",");
    videoMsgBuilder.append("\"mediaFileSizeEncoded\":\"0\",");
    videoMsgBuilder.append("\"mediaType\":\"3\",");
    videoMsgBuilder.append("\"mediaFileSize\":\"128896\"");
    videoMsgBuilder.append("}");
    StringBuilder locationMsgBuilder = new StringBuilder();
    locationMsgBuilder.append("{");
    locationMsgBuilder.append("\"provider\":\"\",");
    locationMsgBuilder.append("\"mediaUrl\":\"http://media01.dev.example/api" +
        "/2/download?token_id=TOKEN_ID&m" +
        "=MEDIA_KEY&h=media001\",");
    locationMsgBuilder.append("\"time\":\"").append(System.currentTimeMillis()).append("\",");
    locationMsgBuilder.append("\"longitude\":\"4.891777\",");
    locationMsgBuilder.append("\"latitude\":\"52.364174\",");
    locationMsgBuilder.append("\"accuracy\":\"0\"");
    locationMsgBuilder.append("}");

    photoMsgParams = photoMsgBuilder.toString();
    photoMsgParamsAlt = photoMsgBuilderAlt.toString();
    videoMsgParams = videoMsgBuilder.toString();
    locationMsgParams = locationMsgBuilder.toString();
  }

  /**
   * The parcel is not read; state is rebuilt by the no-argument constructor, which matches
   * writeToParcel writing nothing.
   */
  XMSDatabaseProfileHelper(Parcel parcel) {
    this();
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public final void clear() {
    // Delegates entirely to the DatabaseManager singleton.
    DatabaseManager.getInstance().resetDatabase();
  }

  private static Contact pickRandomContact(ArrayList<Contact> contacts) {
     // Removes and returns a uniformly chosen element, so the list shrinks by one per call.
     // Math.random is below 1, so the index stays below size; on an empty list the index is 0 and
     // remove throws IndexOutOfBoundsException.
     return contacts.remove((int) (Math.random() * contacts.size()));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void apply(DatabaseProfile profile) {
    // The list starts empty; profile.getContacts only sets its initial capacity, and the loop
    // below fills it.
    ArrayList<Contact> contacts = new ArrayList<Contact>(profile.getContacts());
    for (int i = 0; i < profile.getContacts(); i++) {
      String username = "Test User " + i;
      String displayName = "Test User " + i;
      // Each contact gets a random UUID as its full id. The row also stores the short id computed
      // from it, the same form the chat rows below use in contact_id, senderid and recipientid.
      String contactId = UUID.randomUUID().toString();      
      ContentValues contentValues = new ContentValues();
      contentValues.put(ContactColumns.CONTACT_ID, contactId);
      contentValues.put("shortid",
    		  DatabaseManager.getInstance().getQueries().computeShortId(contactId));
      contentValues.put(ContactColumns.USERNAME, username);
      contentValues.put(ContactColumns.TYPE, "USER");
      contentValues.put(ContactColumns.DISPLAY_NAME, displayName); 
      DatabaseManager.getInstance().insert("contacts", null, contentValues);

      // An in-memory Contact mirrors the inserted row, so the chat builders read its id and
      // display name from memory.
      Contact contact = new Contact(false);
      contact.setProperty(ContactField.USER_ID, contactId);
      contact.setProperty(ContactField.USERNAME, username);
      contact.setProperty(ContactField.DISPLAY_NAME, displayName);
      contacts.add(contact);
    }

    // Create direct chats, each with a randomly picked contact
    for (int i = 0; i < profile.getSingleChats(); i++) {
      // Removal gives each direct chat a different contact, so getSingleChats must not exceed the
      // contact count or pickRandomContact throws.
      Contact contact = pickRandomContact(contacts); 
      createDirectChat(contact, profile);
    }

    // Create group chats, each with randomly picked participants
    for (int i = 0; i < profile.getGroupChats(); i++) {
      ArrayList<Contact> receivers = new ArrayList<Contact>();
      for (int j = 0; j < profile.getGroupChatParticipants(); j++) {
    	// Each pick draws from a fresh copy of contacts, so group picks never shrink the list and
    	// the same contact can be chosen again for any group.
    	ArrayList<Contact> contactsCopy = new ArrayList<Contact>(contacts);
        receivers.add(pickRandomContact(contactsCopy));
      }
      String groupChatName = "Test Group Chat #" + i;
      createGroupChat(receivers, groupChatName, profile);
    }
  }

  /**
   * Writes a GROUP contact, its conversations row, the creation and join event rows, then the same
   * message runs as a direct chat, all sent to the group. Timestamps start one second before now
   * and rise by one per row after the first two events.
   */
  private void createGroupChat(ArrayList<Contact> receivers, String title, DatabaseProfile profile) {    
    // Create the group chat contact
    String contactId = UUID.randomUUID().toString();
    ContentValues contentValues = new ContentValues();
    contentValues.put(ContactColumns.CONTACT_ID, contactId);
    contentValues.put("shortid",
    		DatabaseManager.getInstance().getQueries().computeShortId(contactId));
    contentValues.put(ContactColumns.USERNAME, title);
    contentValues.put(ContactColumns.DISPLAY_NAME, title);
    contentValues.put(ContactColumns.TYPE, "GROUP");
    contentValues.put(ContactColumns.LAST_CONVERSATION, contactId);
    DatabaseManager.getInstance().insert("contacts", null, contentValues);

    Contact groupChatContact = new Contact(false);
    groupChatContact.setProperty(ContactField.USER_ID, contactId);
    groupChatContact.setProperty(ContactField.USERNAME, title);
    groupChatContact.setProperty(ContactField.DISPLAY_NAME, title);
    groupChatContact.setProperty(ContactField.LAST_CONVERSATION, contactId);
    groupChatContact.setProperty(ContactField.TYPE, "GROUP");

    // Insert conversation
    ContentValues conversationValues = new ContentValues();
    // The local user's short id, computed from the session's userId, is recorded as the creator in
    // original_senderid and as the first joiner.
    String userId = ClientSession.getValue("userId");
    String myId = DatabaseManager.getInstance().getQueries().computeShortId(userId);
    String groupChatId = 
    	DatabaseManager.getInstance().getQueries().computeShortId(groupChatContact.getContactId());
    long timestamp = System.currentTimeMillis() - 1000;
    ArrayList<String> participantIds = new ArrayList<String>();
    for (Contact contact : receivers) {
      participantIds.add(contact.getContactId());
    }
    // contact_id holds the short group id while conversationid holds the full UUID;
    // ChatMessageCursor puts conversationid into each message's note.
    conversationValues.put("contact_id", groupChatId);
    conversationValues.put("is_group_chat", 1);
    conversationValues.put("is_topic_set", 1);
    conversationValues.put("is_muted", 0);
    conversationValues.put("is_favorite", 0);
    conversationValues.put("timestamp", timestamp);
    conversationValues.put("original_senderid", myId);
    conversationValues.put("conversationid", groupChatContact.getContactId());
    conversationValues.put("title", groupChatContact.getString(ContactField.DISPLAY_NAME));
    // Participants are stored as full contact ids joined by semicolons, the separator
    // ConversationCursor splits on when it adds participants.
    conversationValues.put("participant_ids", TextUtils.join(
    		";", participantIds));    
    DatabaseManager.getInstance().insert("conversations", 
    		null, conversationValues);

    // Now, add the new conversation entry and a join entry for every participant
    conversationValues.clear();
    // ChatMessageCursor turns an EN row into a NEW_CONVERSATION entry. No content or msg_params
    // are written, so its subject is null and its group flag is false.
    conversationValues.put("msg_type", "EN");
    conversationValues.put("recipientid", groupChatId);
    conversationValues.put("timestamp", timestamp);
    conversationValues.put("conversationid", groupChatContact.getContactId());
    conversationValues.put("original_senderid", myId);
    DatabaseManager.getInstance().insert("messages", null, conversationValues);
    // The values are reused, so this EJ row keeps the recipient, conversation and original sender,
    // and adds the local user as senderid at the same timestamp.
    conversationValues.put("msg_type", "EJ");
    conversationValues.put("senderid", myId);
    conversationValues.put("timestamp", timestamp);
    DatabaseManager.getInstance().insert("messages", null, conversationValues);

    // With start time t and three receivers, their join rows get t+1, t+2 and t+3, and timestamp
    // ends at t+4 for the first text message.
    timestamp++;
    for (Iterator<Contact> iterator = receivers.iterator(); iterator.hasNext(); timestamp++) {
      Contact groupChatParticipant = iterator.next();
      // Only senderid and timestamp change per participant; original_senderid stays the local
      // user, which ChatMessageCursor reads as the inviter.
      conversationValues.put(
    		"senderid", DatabaseManager.getInstance().getQueries().computeShortId(
    		groupChatParticipant.getContactId())
      );
      conversationValues.put("timestamp", timestamp);
      DatabaseManager.getInstance().insert("messages", null, conversationValues);
    }

    // Then, text messages
    int p1 = 0;
    for (; p1 < profile.getMessagesPerChat(); p1++) {
      // Group messages are all written as sent, addressed to the short group id with the full id
      // as conversationid.
      sendTextMessage("Test message " + p1, timestamp++, groupChatId,
          groupChatContact.getContactId(), false);
    }

    // Then, photos
    int p2 = 0;
    for (; p2 < profile.getImageMessagesPerChat(); p2++) {
      sendPhotoMessage(timestamp++, groupChatId, groupChatContact.getContactId(), false);
    }

    // Then, videos
    int p3 = 0;
    for (; p3 < profile.getVideoMessagesPerChat(); p3++) {
      sendVideoMessage(timestamp++, groupChatId, groupChatContact.getContactId(), false);
    }

    // Then, locations
    int p4 = 0;
    for (; p4 < profile.getLocationMessagesPerChat(); p4++) {
      sendLocationMessage(timestamp++, groupChatId, groupChatContact.getContactId(), false);
    }

  }

  /**
   * Writes one conversations row for the contact, using its short id as contact_id and
   * recipientid, then the message runs. Direction alternates in each run: even loop indices are
   * received from the contact and odd ones are sent to it.
   */
  private void createDirectChat(Contact contact, DatabaseProfile profile) {
    // Insert conversation
    ContentValues values = new ContentValues();
    String contactId = DatabaseManager.getInstance().getQueries().computeShortId(contact.getContactId());
    String msgsid = UUID.randomUUID().toString();
    long timestamp = System.currentTimeMillis();
    values.put("contact_id", contactId);
    values.put("is_group_chat", 0);
    values.put("msgsid", msgsid);
    // These message columns on the conversation row are what ConversationCursor reads to build the
    // conversation's last message.
    values.put("msg_type", "T");
    values.put("recipientid", contactId);
    values.put("content", "Test message");
    values.put("timestamp", timestamp);
    values.put("status", 0);
    values.put("unread_msg_count", 0);
    values.put("title", contact.getString(ContactField.DISPLAY_NAME));
    values.put("is_favorite", 0);
    DatabaseManager.getInstance().insert("conversations", null, values);

    // Create an initial message
    sendTextMessage("Test message", timestamp, contactId, null, true);

    // Then, put up a number of regular conversation messages
    for (int p1 = 0; p1 < profile.getMessagesPerChat(); p1++) {
      // Because of the post-increment, the first loop message reuses the initial message's
      // timestamp, and each later row adds one. For example, start t gives t, t, t+1, t+2.
      sendTextMessage("Test message " + p1, timestamp++, contactId, null, 
          (p1 % 2) == 0);
    }

    // Then, a number of photos
    for (int p2 = 0; p2 < profile.getImageMessagesPerChat(); p2++) {
      sendPhotoMessage(timestamp++, contactId, null, (p2 % 2) == 0);
    }

    // Then, a number of videos
    for (int p3 = 0; p3 < profile.getVideoMessagesPerChat(); p3++) {
      sendVideoMessage(timestamp++, contactId, null, (p3 % 2) == 0);
    }

    // Then, a number of locations
    for (int p4 = 0; p4 < profile.getLocationMessagesPerChat(); p4++) {
      sendLocationMessage(timestamp++, contactId, null, (p4 % 2) == 0);
    }
  }

  /**
   * Stores one text row, repeating the text 0 to 9 extra times with spaces; for example, Hi with
   * two repetitions becomes Hi Hi Hi. When received is true the other party is the sender,
   * otherwise the recipient; the local user's id is never written.
   */
  private static void sendTextMessage(String chatMessage, long timestamp, String receiver,
      String conversationId, boolean received) {
    // Repeat the message a random number of times to vary its length
    int repetitions = (int) (Math.random() * 10.0);
    StringBuilder buffer = new StringBuilder(chatMessage);
    for (int i = 0; i < repetitions; i++) {
      buffer.append(" ").append(chatMessage);
    }
    chatMessage = buffer.toString();
    ContentValues args = new ContentValues();
    // Insert text message
    args.put("msg_type", "T");
    args.put("status", 0);
    if (conversationId != null) {
      args.put("conversationid", conversationId);
    }
    if (received) {
      args.put("senderid", receiver);
      args.remove("recipientid");
    } else {
      args.put("recipientid", receiver);
	  args.remove("senderid");
    }
    args.put("msgsid", UUID.randomUUID().toString());
    args.put("content", chatMessage);
    args.put("timestamp", timestamp);
    DatabaseManager.getInstance().insert("messages", null, args);
  }

  /**
   * Photo rows have empty content and status 1; received photos get photoMsgParams and sent ones
   * get photoMsgParamsAlt.
   */
  private void sendPhotoMessage(long timestamp, String receiver, String conversationId, boolean received) {
    // Insert photo message
    ContentValues values = new ContentValues();
    values.put("msg_type", "M");
    values.put("content", "");
    values.put("status", 1);
    if (conversationId != null) {
      values.put("conversationid", conversationId);
    }
    if (received) {
      values.put("msg_params", photoMsgParams);
      values.put("senderid", receiver);
      values.remove("recipientid");
    } else {
      values.put("msg_params", photoMsgParamsAlt);
      values.put("recipientid", receiver);
	  values.remove("senderid");
    }
    values.put("msgsid", UUID.randomUUID().toString());
    values.put("timestamp", timestamp);
    DatabaseManager.getInstance().insert("messages", null, values);
  }

  /**
   * Same shape as sendPhotoMessage but with one params string for both directions; the M type
   * makes ChatMessageCursor build a MediaChatMessage, as it does for photos.
   */
  private void sendVideoMessage(long timestamp, String receiver, String conversationId, boolean received) {
    // Insert video message
    ContentValues values = new ContentValues();
    values.put("msg_type", "M");
    values.put("content", "");
    values.put("status", 1);
    if (conversationId != null) {
      values.put("conversationid", conversationId);
    }
    if (received) {
      values.put("senderid", receiver);
      values.remove("recipientid");
    } else {
      values.put("recipientid", receiver);
	  values.remove("senderid");
    }
    values.put("msgsid", UUID.randomUUID().toString());
    values.put("msg_params", videoMsgParams);
    values.put("timestamp", timestamp);
    DatabaseManager.getInstance().insert("messages", null, values);
  }

  /**
   * Location rows use type L, which ChatMessageCursor builds as a LocationChatMessage, with a
   * fixed content label and the shared location params.
   */
  private void sendLocationMessage(long timestamp, String receiver,
      String conversationId, boolean received) {
    // Insert location message with a fixed position
    ContentValues values = new ContentValues();
    values.put("msg_type", "L");
    values.put("content", "Acme HQ");
    values.put("status", 1);
    if (conversationId != null) {
      values.put("conversationid", conversationId);
    }
    if (received) {
      values.put("senderid", receiver);
      values.remove("recipientid");
    } else {
      values.put("recipientid", receiver);
	  values.remove("senderid");
    }
    values.put("msgsid", UUID.randomUUID().toString());
    values.put("msg_params", locationMsgParams);
    values.put("timestamp", timestamp);
    DatabaseManager.getInstance().insert("messages", null, values);
  }


  /**
   * {@inheritDoc}.
   */
  @Override
  public int describeContents() {
    // No special objects such as file descriptors are marshalled, so no content flags are
    // reported.
    return 0;
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
  }
}

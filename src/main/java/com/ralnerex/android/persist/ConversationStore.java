/*
 * Stores chat messages and conversation summaries in two SQLite tables, "messages" and
 * "conversations", through a DatabaseManager, and turns store calls into queries or transaction
 * objects. Most writes create a transaction or task, run it with database.runTransaction, and
 * count as successful only when that call returns true and, where one is read, the task's Boolean
 * result is also true. Each such success calls notifyChatsUpdated2, which tells ContentResolver
 * observers of CONTENT_URI to refresh. attach must run first, because it sets the database and
 * resolver that every other method uses. Public contact ids are usually turned into short ids with
 * computeShortId before they are used as column values, but several helpers take ids already in
 * that stored form.
 */
package com.ralnerex.android.persist;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.ralnerex.android.persist.transactions.DeleteConversationTransaction;
import com.ralnerex.android.persist.transactions.DeleteMessageTransaction;
import com.ralnerex.android.persist.transactions.GroupChatTransaction;
import com.ralnerex.android.persist.transactions.InsertMessageTransaction;
import com.ralnerex.android.persist.transactions.JoinLeaveTransaction;
import com.ralnerex.android.persist.transactions.MessageStatusTransaction;
import com.ralnerex.android.persist.transactions.ParticipantsChangeTransaction;
import com.ralnerex.android.persist.transactions.SetMediaUrlTransaction;
import com.ralnerex.android.persist.transactions.UpdateMessageTransaction;
import com.ralnerex.android.persist.transactions.UpdateStatusTransaction;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.Conversation;
import com.ralnerex.sdk.model.ForwardedContactChatMessage;
import com.ralnerex.sdk.model.GroupChat;
import com.ralnerex.sdk.model.LocationChatMessage;
import com.ralnerex.sdk.model.MediaChatMessage;
import com.ralnerex.sdk.model.StickerChatMessage;
import com.ralnerex.sdk.model.WidgetChatMessage;
import com.ralnerex.sdk.model.store.ChatStore;
import com.ralnerex.sdk.model.store.ModelStore;
import com.ralnerex.sdk.model.store.ProfileProvider;
import com.ralnerex.sdk.model.store.SessionProvider;
import com.ralnerex.util.Log2;
import com.ralnerex.util.RingBuffer;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

public class ConversationStore extends ChatStore {

    private static final String TAG = ConversationStore.class.getSimpleName();
    /**
     * The one URI that observers are told about after each successful write; getChatUri builds
     * per-chat URIs from it.
     */
    public static final Uri CONTENT_URI = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority("com.ralnerex.android.xms")
            .encodedPath("chats")
            .build();
    /**
     * Package-visible so ResetStatusTask can run updates on it; it stays null until attach runs.
     */
    DatabaseManager database;
    private ContentResolver contentResolver;
    /**
     * ContactLookup given to the group, join/leave, delete-message and participant transactions;
     * it stays null until setListener is called.
     */
    private ContactLookup listener;

    /**
     * Must run before any other call: both fields it sets stay null until then.
     */
    @Override
    public final void attach(Client client) {
        this.database = DatabaseManager.create(client);
        this.contentResolver = client.getContext().getContentResolver();
    }

    public final void setListener(ContactLookup contactLookup) {
        this.listener = contactLookup;
    }

    /**
     * Runs GroupChatTransaction with the group and the client-requested flag, and notifies only
     * when the task reports true. The return value counts rows whose recipientid is the group's
     * short id and whose msg_type is 'EN'; it is 0 when the transaction fails. For example, a
     * group with exactly one such row returns 1.
     */
    @Override
    public final synchronized int addGroupConversation(com.ralnerex.sdk.model.GroupChat groupChat, boolean z) {
        int i = 0;
        Log2.debug(TAG, "Adding group conversation....groupChat: " + groupChat + ", clientRequested: " + z);
        String computeShortId = this.database.getQueries().computeShortId(groupChat.getGroupId());
        GroupChatTransaction groupChatTransaction = new GroupChatTransaction(this, this.listener);
        if (this.database.runTransaction(groupChatTransaction, groupChat, Boolean.valueOf(z))) {
            if (((Boolean) groupChatTransaction.getResult()).booleanValue()) {
                notifyChatsUpdated2();
            }
            i = (int) countMessages("recipientid = ? AND msg_type = 'EN'", new String[]{computeShortId});
        }
        return i;
    }

    @Override
    public final com.ralnerex.sdk.model.GroupChat getGroupChat(String groupId) {
        return findGroupChat(this.database.getQueries().computeShortId(groupId));
    }

    /**
     * The conversation id is first mapped to a stored recipient id through its 'EN' message row;
     * null is returned when there is no such row.
     */
    @Override
    public final com.ralnerex.sdk.model.GroupChat getGroupChatByConversationId(String conversationId) {
        com.ralnerex.sdk.model.GroupChat findGroupChat;
        String findRecipientIdByConversationId = findRecipientIdByConversationId(conversationId);
        if (findRecipientIdByConversationId != null) {
            findGroupChat = findGroupChat(findRecipientIdByConversationId);
        } else {
            findGroupChat = null;
        }
        return findGroupChat;
    }

    /**
     * Participants come back in their stored order. An unknown conversation id gives an empty
     * vector, not null.
     */
    @Override
    public final Vector<String> getParticipants(String conversationId) {
        Vector<String> vector;
        String findRecipientIdByConversationId = findRecipientIdByConversationId(conversationId);
        if (findRecipientIdByConversationId != null) {
            Set<String> participantIds = getParticipantIds(findRecipientIdByConversationId);
            vector = new Vector<>(participantIds.size());
            vector.addAll(participantIds);
        } else {
            vector = new Vector<>(0);
        }
        return vector;
    }

    /**
     * This overload passes false as the first transaction flag and false for joined; the other
     * overload passes true and the caller's joined value.
     */
    @Override
    public final boolean updateParticipants(String groupId, String conversationId, String originator, Vector participants, long timestamp) {
        return updateParticipantsInternal(false, groupId, conversationId, originator, participants, timestamp, false);
    }

    @Override
    public final boolean updateParticipants(String groupId, String conversationId, String originator, Vector participants, long timestamp, boolean joined) {
        return updateParticipantsInternal(true, groupId, conversationId, originator, participants, timestamp, joined);
    }

    /**
     * Returns true and notifies only when the transaction runs and its result is true.
     */
    @Override
    public final boolean updateJoinLeave(boolean joined, String conversationId, long timestamp) {
        boolean runTransaction;
        JoinLeaveTransaction joinLeaveTransaction = new JoinLeaveTransaction(this.listener);
        if (this.database.runTransaction(joinLeaveTransaction, Boolean.valueOf(joined), conversationId, Long.valueOf(timestamp)) && ((Boolean) joinLeaveTransaction.getResult()).booleanValue()) {
            notifyChatsUpdated2();
            runTransaction = true;
        } else {
            runTransaction = false;
        }
        return runTransaction;
    }

    /**
     * Returns true only when no status was stored for this id, meaning the message was inserted. A
     * stored message whose incoming copy is marked read is left alone. For an unread one, if
     * merging the stored and incoming statuses gives back the stored value, the caller's message
     * object is changed to carry the stored status before the update. For example, if the stored
     * status is 3 and mergeStatus(3, 2) returns 3, the message is set to 3.
     */
    @Override
    public final synchronized boolean saveMessage(ChatMessage chatMessage) {
        Integer storedStatus = getMessageValue(chatMessage.getId(), "status", Integer.class);
        boolean z = storedStatus == null;
        if (z) {
            // The insert transaction gets the network controller's Contact for the message's
            // contact.
            if (this.database.runTransaction(new InsertMessageTransaction(this, this.database.getClient().getNetworkController().getContact(chatMessage.getContact())), new ChatMessage[]{chatMessage})) {
                notifyChatsUpdated2();
            }
        } else if (!chatMessage.isRead()) {
            // The stored status is kept when merging does not move past it
            if (ChatMessage.mergeStatus(storedStatus.intValue(), chatMessage.getStatus()) == storedStatus.intValue()) {
                chatMessage.setStatus(storedStatus.intValue());
            }
            UpdateMessageTransaction updateMessageTransaction = new UpdateMessageTransaction(this);
            if (this.database.runTransaction(updateMessageTransaction, chatMessage, Integer.valueOf(storedStatus.intValue())) && ((Boolean) updateMessageTransaction.getResult()).booleanValue()) {
                notifyChatsUpdated2();
            }
        }
        return z;
    }

    /**
     * The status is written only when mergeStatus(current, new) equals the new status, so the new
     * value has to win the merge. An unknown message id, a rejected merge or a failed transaction
     * all return false.
     */
    @Override
    public final synchronized boolean updateStatus(final String messageId, final int status) {
        boolean booleanValue = false;
        synchronized (this) {
            ChatMessage findMessageById = findMessageById(messageId);
            if (findMessageById != null) {
                if (ChatMessage.mergeStatus(findMessageById.getStatus(), status) == status) {
                    UpdateStatusTransaction updateStatusTransaction = new UpdateStatusTransaction(this);
                    DatabaseManager databaseManager = this.database;
                    Object[] objArr = new Object[2];
                    objArr[0] = Integer.valueOf(status);
                    objArr[1] = findMessageById;
                    if (databaseManager.runTransaction(updateStatusTransaction, objArr) && ((Boolean) updateStatusTransaction.getResult()).booleanValue()) {
                        booleanValue = true;
                    }
                    if (booleanValue) {
                        notifyChatsUpdated2();
                    }
                }
            }
        }
        return booleanValue;
    }

    /**
     * Treats 0 as absent and only compares presence. It returns -1 when only the first value is 0,
     * 1 when only the second is 0, and 0 when both are 0 or both are non-zero. For example, (0, 5)
     * gives -1, (4, 0) gives 1, and (4, 5) gives 0.
     */
    public static int compareNullableInts(int i, int i2) {
        if (i == 0) {
            if (i2 != 0) {
                return -1;
            }
            return 0;
        } else if (i2 != 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public final boolean setMediaUrl(String messageId, String mediaUrl) {
        SetMediaUrlTransaction setMediaUrlTransaction = new SetMediaUrlTransaction(this);
        boolean runTransaction = this.database.runTransaction(setMediaUrlTransaction, new String[]{messageId, mediaUrl}) && ((Boolean) setMediaUrlTransaction.getResult()).booleanValue();
        if (runTransaction) {
            notifyChatsUpdated2();
        }
        return runTransaction;
    }

    /**
     * Returns null when no row has this msgsid. The message is fully built by getChatMessage
     * before the finally block closes the cursor.
     */
    private ChatMessage findMessageById(String messageId) {
        Cursor query = null;
        try {
            query = this.database.query("messages", null, "msgsid= ?", new String[]{messageId}, null, null, null);
            if (query.moveToFirst()) {
                return new ChatMessageCursor(null, query, this.database.getQueries()).getChatMessage();
            }
            return null;
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Collects the msgsid of every message sent by this contact's short id with status 0. The
     * do/while starts only after moveToFirst succeeds, so an empty result gives an empty vector.
     */
    @Override
    public final synchronized Vector<String> getPendingMessageIds(String contactId) {
        String computeShortId = this.database.getQueries().computeShortId(contactId);
        Cursor cursor = null;
        Vector<String> vector = new Vector<>();
        String[] objArr = new String[]{computeShortId};
        try {
            cursor = this.database.rawQuery(("SELECT " + "msgsid" + " FROM " + "messages" + " WHERE (" + "senderid" + " = ?" + " AND " + "status" + " = " + 0 + ")"), objArr);
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("msgsid");
                do {
                    vector.addElement(cursor.getString(columnIndex));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return vector;
    }

    @Override
    public final void abort() {
        super.abort();
    }

    @Override
    protected final synchronized void resetStatus() {
        this.database.runTransaction(new ResetStatusTask(this), new Void[0]);
    }

    /**
     * The raw contactId goes to the markRead task without being shortened; notification follows
     * only a successful run.
     */
    public final void markConversationMessagesAsRead(String contactId) {
        Log2.debug(TAG, "markConversationMessagesAsRead called for contactId: " + contactId);
        if (this.database.runTransaction(MessageStatusTransaction.markRead(this), new String[]{contactId})) {
            Log2.debug(TAG, "notifyChatsUpdated() called!");
            notifyChatsUpdated2();
        }
    }

    public final void markConversationMessagesAsReadConfirmed(String contactId) {
        Log2.debug(TAG, "markConversationMessagesAsReadConfirmed called for contactId: " + contactId);
        if (this.database.runTransaction(MessageStatusTransaction.markSent(this), new String[]{contactId})) {
            Log2.debug(TAG, "notifyChatsUpdated() called!");
            notifyChatsUpdated2();
        }
    }

    /**
     * Looks the message up first so the delete transaction gets the full ChatMessage; an unknown
     * id returns false and sends no notification.
     */
    @Override
    public final synchronized boolean deleteMessage(String messageId) {
        boolean booleanValue = false;
        synchronized (this) {
            ChatMessage findMessageById = findMessageById(messageId);
            if (findMessageById != null) {
                DeleteMessageTransaction deleteMessageTransaction = new DeleteMessageTransaction(this, this.listener);
                if (this.database.runTransaction(deleteMessageTransaction, new ChatMessage[]{findMessageById}) && ((Boolean) deleteMessageTransaction.getResult()).booleanValue()) {
                    booleanValue = true;
                }
                if (booleanValue) {
                    notifyChatsUpdated2();
                }
            }
        }
        return booleanValue;
    }

    /**
     * If a listed-type message still remains for the contact, the conversation row is rewritten
     * from the newest one; if none remains, the row is deleted. The id is matched against stored
     * columns as it is, so callers pass a short id, as clearMessagesSince does.
     */
    public final boolean removeConversation(String contactId) {
        ChatMessage findLastMessage = findLastMessage(contactId);
        if (findLastMessage != null) {
            return updateConversation(contactId, messageToValues(findLastMessage));
        }
        return deleteConversationRow(contactId);
    }

    /**
     * True when at least one conversation row was deleted.
     */
    public final boolean deleteConversationRow(String contactId) {
        return this.database.delete("conversations", "contact_id= ?", new String[]{contactId}) > 0;
    }

    /**
     * Picks the single newest message, by timestamp, in which the id appears as sender or
     * recipient, limited to the listed msg_type codes; null if there is none.
     */
    private ChatMessage findLastMessage(String contactId) {
        Cursor rawQuery = null;
        try {
            rawQuery = this.database.rawQuery("SELECT * FROM messages WHERE (senderid = ? OR recipientid = ? ) AND (msg_type IN ('EJ','EL','ET','EU','T','M','L','S','C')) ORDER BY timestamp DESC LIMIT 1", new String[]{contactId, contactId});
            if (rawQuery.moveToFirst()) {
                return new ChatMessageCursor(null, rawQuery, this.database.getQueries()).getChatMessage();
            }
            return null;
        } finally {
            if (rawQuery != null) {
                rawQuery.close();
            }
        }
    }

    @Override
    public final synchronized boolean deleteConversation(String contactId) {
        boolean booleanValue;
        DeleteConversationTransaction deleteConversationTransaction = new DeleteConversationTransaction(this);
        booleanValue = this.database.runTransaction(deleteConversationTransaction, new String[]{contactId}) && ((Boolean) deleteConversationTransaction.getResult()).booleanValue();
        if (booleanValue) {
            notifyChatsUpdated2();
        }
        return booleanValue;
    }

    /**
     * Builds one of three queries. For group chats it keeps every type except 'EJ' and 'EN', plus
     * 'EJ' rows whose original_senderid differs from senderid, plus 'EN' rows with non-empty
     * content. Distribution lists use a fixed type list that includes 'W'. Any other chat uses
     * chatMessageTypesQuery. Each query binds the short id twice, sorts newest first and keeps
     * 5000 rows at most. The open cursor is wrapped and returned, so the caller must close it, as
     * containsOnlyChatInfo does.
     */
    @Override
    public final synchronized ProfileProvider getChatMessages(Contact chat) {
        String contactId = chat.getContactId();
        String shortId = database.getQueries().computeShortId(contactId);
        StringBuilder cursorQuery = new StringBuilder();
        if (chat.isGroupChat()) {
            cursorQuery.append(new StringBuilder().append("\n SELECT *").append("\n FROM ").append("messages").append("\n WHERE \n ").append("(senderid=? OR recipientid= ? ) AND (")
                    .append("(").append("msg_type").append(" != '").append("EJ").append("' AND ").append("msg_type").append(" != '").append("EN").append("') OR ").append("(").append("msg_type").append(" = '").append("EJ").append("' AND ").append("messages").append(".").append("original_senderid").append(" != ").append("senderid").append(") OR ").append("(").append("msg_type").append(" = '").append("EN").append("' AND ").append("content").append(" != '')").append(")").toString());
        } else if (chat.isDistributionList()) {
            cursorQuery.append(new StringBuilder().append("SELECT * FROM ").append("messages").append(" WHERE ").append("(").append("senderid").append("= ? OR ").append("recipientid").append("= ? ) AND ").append("(").append("msg_type").append(" IN ('").append("EJ").append("','").append("EL").append("','").append("ET").append("','").append("EU").append("','").append("T").append("','").append("M").append("','").append("L").append("','").append("W").append("')").append(")").toString());
        } else {
            String chatMessageTypesQuery = chatMessageTypesQuery();
            cursorQuery.append(chatMessageTypesQuery);
        }
        cursorQuery.append("\n ORDER BY ").append("timestamp").append(" ").append("DESC");
        cursorQuery.append(" LIMIT ").append(5000);
        String cursorQuery2 = cursorQuery.toString();
        Cursor cursor = database.rawQuery(cursorQuery2, new String[]{shortId, shortId});
        ReversedCursor cursor2 = new ReversedCursor(cursor);
        return new ChatMessageCursor(contactId, cursor2, database.getQueries());
    }

    /**
     * Both placeholders take the same short id, once for senderid and once for recipientid.
     * findIndex reuses this text as a subquery, so its count matches the single-chat view of
     * getChatMessages.
     */
    private static String chatMessageTypesQuery() {
        return new StringBuilder().append("SELECT * FROM ").append("messages").append(" WHERE ").append("(").append("senderid").append("= ? OR ").append("recipientid").append("= ? ) AND ").append("(").append("msg_type").append(" IN ('").append("T").append("','").append("M").append("','").append("L").append("','").append("S").append("','").append("C").append("')").append(")").toString();
    }

    /**
     * Returns the number of single-chat-type messages for the contact, not a position, and the
     * create flag has no effect. A COUNT query always yields one row, so moveToFirst is not
     * checked.
     */
    @Override
    public final synchronized int findIndex(String contactId, boolean create) {
        String shortId = database.getQueries().computeShortId(contactId);
        Log2.debug(TAG, "getCount for contactId: " + shortId + ", isGroup: false");
        String cursorQuery = new StringBuilder().append("SELECT COUNT(*) AS ").append("total").append(" FROM (").append(chatMessageTypesQuery()).append(")").toString();
        String[] strArr = new String[]{shortId, shortId};
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(cursorQuery, strArr);
            cursor.moveToFirst();
            return cursor.getInt(cursor.getColumnIndex("total"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public final synchronized int indexOf(String contactId) {
        return this.findIndex(contactId, false);
    }

    /**
     * Sums unread_msg_count across all conversations and clamps the sum to Integer.MAX_VALUE
     * before narrowing to int; it returns 0 if the query gives no row.
     */
    @Override
    public final synchronized int size() {
        Cursor rawQuery = null;
        int min = 0;
        try {
            rawQuery = this.database.rawQuery("SELECT SUM(unread_msg_count) FROM conversations", null);
            if (rawQuery.moveToFirst()) {
                min = (int) Math.min(rawQuery.getLong(0), Integer.MAX_VALUE);
            }
        } finally {
            if (rawQuery != null) {
                rawQuery.close();
            }
        }
        return min;
    }

    /**
     * Counts messages to the contact newer than since with status 3 or 5. since is written into
     * the SQL as a number literal, and the count is clamped to int range.
     */
    @Override
    public final synchronized int countStatusMessagesSince(String contactId, long since) {
        return (int) Math.min(countMessages((new StringBuilder().append("recipientid = ?").append(" AND ").append("timestamp").append(" > ").append(since).append(" AND ").append("status").append(" IN (").append(3).append(",").append(5).append(")")).toString(), new String[]{database.getQueries().computeShortId(contactId)}), Integer.MAX_VALUE);
    }

    /**
     * Only status 3 rows newer than since, oldest first; the caller owns and must close the
     * returned cursor.
     */
    @Override
    public final synchronized SessionProvider getMessagesSince(String contactId, long since) {
        String shortId = database.getQueries().computeShortId(contactId);
        Cursor messages = database.query("messages", null, (new StringBuilder().append("recipientid = ?").append(" AND ").append("timestamp").append(" > ").append(since).append(" AND ").append("status").append(" = ").append(3)).toString(), new String[]{shortId}, null, null, "timestamp ASC");
        return new ChatMessageCursor(contactId, messages, this.database.getQueries());
    }

    /**
     * Deletes the same status-3-or-5 rows that countStatusMessagesSince counts. When something was
     * deleted, the conversation row is rebuilt from what remains. Observers are notified even when
     * nothing was deleted.
     */
    @Override
    public final synchronized boolean clearMessagesSince(String contactId, long since) {
        String computeShortId = this.database.getQueries().computeShortId(contactId);
        boolean z2 = this.database.delete("messages", (new StringBuilder().append("recipientid = ?").append(" AND ").append("timestamp").append(" > ").append(since).append(" AND ").append("status").append(" IN (").append(3).append(",").append(5).append(")")).toString(), new String[]{computeShortId}) > 0;
        if (z2) {
            removeConversation(computeShortId);
        }
        notifyChatsUpdated2();
        return z2;
    }

    /**
     * Orders conversations with unread messages first, then favorites, then newest. ifnull and abs
     * make a null favorite count as 0 and a negative unread count still sort as unread. For
     * example, a non-favorite row with 2 unread sorts above a favorite with 0 unread.
     */
    @Override
    public final synchronized ModelStore getModelStore() {
        ModelStore cursorModel;
        ContactIdShortener queries = this.database.getQueries();
        Cursor rawQuery = this.database.rawQuery("SELECT *, abs(ifnull(is_favorite,0)) as favorited, abs(unread_msg_count) as unreadCount  FROM conversations ORDER BY CASE WHEN unreadCount > 0  THEN 1 ELSE 0 END DESC , favorited DESC , timestamp DESC", null);
        cursorModel = new ConversationCursor(rawQuery, queries);
        return cursorModel;
    }

    /**
     * Writes the title and stores is_topic_set as false against the short id. It notifies whether
     * or not a row matched, and returns true only when one was updated.
     */
    @Override
    public final synchronized boolean updateTitle(String conversationId, String title, boolean titleSet) {
        boolean z2;
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", title);
        contentValues.put("is_topic_set", Boolean.valueOf(false));
        conversationId = database.getQueries().computeShortId(conversationId);
        z2 = this.database.update("conversations", contentValues, "contact_id = ?", new String[]{conversationId}) > 0;
        notifyChatsUpdated2();
        return z2;
    }

    @Override
    public final synchronized void drainQueue(RingBuffer ringBuffer) {
        database.runBatch(ringBuffer);
    }

    @Override
    public final boolean setFavorite(String contactId, boolean favorite) {
        DatabaseTask conversationFavoriteTask = new ConversationFavoriteTask(this);
        boolean runTransaction = this.database.runTransaction(conversationFavoriteTask, contactId, Boolean.valueOf(favorite)) && ((Boolean) conversationFavoriteTask.getResult()).booleanValue();
        if (runTransaction) {
            notifyChatsUpdated2();
        }
        return runTransaction;
    }

    /**
     * A group chat needs a stored conversationid for its short id, or the call returns false. A
     * distribution list passes a null conversation id. Any other contact returns false. The full
     * contact id, not the short one, is what reaches updateConversationFlag.
     */
    @Override
    public final boolean setConversationFlag(Contact contact, boolean flag) {
        if (contact.isGroupChat()) {
            String contactId = contact.getContactId();
            String str = getConversationValue(this.database.getQueries().computeShortId(contactId), "conversationid", String.class);
            if (str != null) {
                return updateConversationFlag(contact.getContactId(), flag, str);
            }
        } else if (contact.isDistributionList()) {
            return updateConversationFlag(contact.getContactId(), flag, null);
        }
        return false;
    }

    /**
     * Runs InsertMessageTask with contact id, conversation id and flag in that order; notifies
     * only when the task reports true.
     */
    private boolean updateConversationFlag(String contactId, boolean flag, String conversationId) {
        DatabaseTask insertMessageTask = new InsertMessageTask(this);
        boolean runTransaction = this.database.runTransaction(insertMessageTask, contactId, conversationId, Boolean.valueOf(flag)) && ((Boolean) insertMessageTask.getResult()).booleanValue();
        if (runTransaction) {
            notifyChatsUpdated2();
        }
        return runTransaction;
    }

    /**
     * True only when exactly one 'EN' row carries this conversation id; zero rows or two or more
     * give false.
     */
    public final boolean isGroupConversationExisting(String conversationId) {
        boolean z = countMessages("conversationid = ? AND msg_type = 'EN'", new String[]{conversationId}) == 1;
        Log2.debug(TAG, "Group conversationId: " + conversationId + "... groupConversationExists: " + z);
        return z;
    }

    /**
     * The selection is appended to the SQL as it stands, with values bound from selectionArgs; 0
     * is returned if no row comes back.
     */
    private long countMessages(String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery("SELECT COUNT(*) FROM messages WHERE " + selection, selectionArgs);
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static Uri getContentUri() {
        return CONTENT_URI;
    }

    /**
     * The id segment is the conversation id's String hash widened to long, so the same
     * conversation id always yields the same URI.
     */
    public static Uri getChatUri(String conversationId) {
        return ContentUris.withAppendedId(CONTENT_URI, (long) conversationId.hashCode());
    }

    /**
     * Passing null as the observer means every registered observer of CONTENT_URI is told about
     * the change.
     */
    private void notifyChatsUpdated2() {
        Log2.debug(TAG, "notifyChatsUpdated() called!");
        this.contentResolver.notifyChange(CONTENT_URI, null);
    }

    /**
     * Returns the recipientid of one 'EN' message in the conversation. Any query exception is
     * logged and the method returns null, as it does when no row is found.
     */
    private String findRecipientIdByConversationId(String conversationId) {
        String string = null;
        Cursor rawQuery = null;
        String str = "SELECT recipientid FROM messages WHERE conversationid= ? AND msg_type = 'EN' LIMIT 1";
        try {
            rawQuery = this.database.rawQuery(str, new String[]{conversationId});
            if (rawQuery.moveToFirst()) {
                string = rawQuery.getString(rawQuery.getColumnIndex("recipientid"));
            }
        } catch (Exception e) {
            Log2.error(TAG, new StringBuilder().append("Error performing query for getGroupIdByConversationId: ").append(str).toString(), e);
        } finally {
            if (rawQuery != null) {
                rawQuery.close();
            }
        }
        return string;
    }

    /**
     * Splits the stored semicolon-separated participant_ids value. The LinkedHashSet drops repeats
     * and keeps first-seen order, so "a;b;a" gives [a, b]. A missing value gives an empty set.
     */
    public final Set<String> getParticipantIds(String contactId) {
        Set<String> linkedHashSet = new LinkedHashSet<>();
        String str2 = this.getConversationValue(contactId, "participant_ids", String.class);
        if (str2 != null) {
            Collections.addAll(linkedHashSet, str2.split(";"));
        }
        return linkedHashSet;
    }

    /**
     * Reads one column of the message row whose msgsid matches, through
     * DatabaseManager.queryField.
     */
    public final <T> T getMessageValue(String messageId, String columnName, Class<? extends T> columnClass) {
        return database.queryField("messages", "msgsid", messageId, columnName, columnClass);
    }

    public final <T> T getConversationValue(String contactId, String columnName, Class<? extends T> columnClass) {
        return database.queryField("conversations", "contact_id", contactId, columnName, columnClass);
    }

    /**
     * Returns null when no row matches or when the row builds a non-group Conversation; the latter
     * case is logged with the full contact id recovered through getContactId.
     */
    private GroupChat findGroupChat(String contactId) {
        Cursor query = null;
        try {
            query = this.database.query("conversations", null, "contact_id=?", new String[]{contactId}, null, null, null);
            ContactIdShortener queries = this.database.getQueries();
            if (query.moveToFirst()) {
                Conversation conversation = new ConversationCursor(query, queries).getConversation();
                if (conversation instanceof GroupChat) {
                    return (GroupChat) conversation;
                }
                Log2.logError(TAG, "GroupChat expected but single chat found for: " + queries.getContactId(contactId));
                return null;
            }
            return null;
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Builds a full row for a message, including contact_id, with every id shortened. A null
     * sender, recipient, note or original sender is written as SQL NULL, so an update clears any
     * older value. The note is stored as conversationid. The msg_type code follows the subclass:
     * Media is M, Location L, Sticker S, ForwardedContact C and Widget W; anything else is T with
     * no msg_params.
     */
    public final ContentValues messageToValues(ChatMessage message) {
        ContentValues contentValues = new ContentValues();
        String contact = message.getContact();
        contentValues.put("contact_id", database.getQueries().computeShortId(contact));
        contentValues.put("msgsid", message.getId());
        contentValues.put("content", message.getMessage());
        contentValues.put("timestamp", Long.valueOf(message.getTimestamp()));
        contentValues.put("status", Integer.valueOf(message.getStatus()));
        if (message.getGroupOrigSenderId() != null) {
            contentValues.put("original_senderid", database.getQueries().computeShortId(message.getGroupOrigSenderId()));
        } else {
            contentValues.putNull("original_senderid");
        }
        String from = message.getFrom();
        if (from != null) {
            contentValues.put("senderid", database.getQueries().computeShortId(from));
        } else {
            contentValues.putNull("senderid");
        }
        String to = message.getTo();
        if (to != null) {
            contentValues.put("recipientid", database.getQueries().computeShortId(to));
        } else {
            contentValues.putNull("recipientid");
        }
        String note = message.getNote();
        if (note != null) {
            contentValues.put("conversationid", note);
        } else {
            contentValues.putNull("conversationid");
        }
        if (message instanceof MediaChatMessage) {
            contentValues.put("msg_params", ((MediaChatMessage) message).serialize().toString());
            contentValues.put("msg_type", "M");
        } else if (message instanceof LocationChatMessage) {
            contentValues.put("msg_params", ((LocationChatMessage) message).serialize().toString());
            contentValues.put("msg_type", "L");
        } else if (message instanceof StickerChatMessage) {
            contentValues.put("msg_params", ((StickerChatMessage) message).serialize().toString());
            contentValues.put("msg_type", "S");
        } else if (message instanceof ForwardedContactChatMessage) {
            contentValues.put("msg_params", ((ForwardedContactChatMessage) message).serialize().toString());
            contentValues.put("msg_type", "C");
        } else if (message instanceof WidgetChatMessage) {
            contentValues.put("msg_params", ((WidgetChatMessage) message).toJson());
            contentValues.put("msg_type", "W");
        } else {
            contentValues.put("msg_type", "T");
        }
        return contentValues;
    }

    /**
     * Negative unread counts are stored as 0: -2 becomes 0, while 4 stays 4.
     */
    public final ContentValues messageToValuesWithUnread(ChatMessage chatMessage, int unread) {
        ContentValues sdkModelMessageToContentValuesHelper = messageToValues(chatMessage);
        sdkModelMessageToContentValuesHelper.put("unread_msg_count", Integer.valueOf(Math.max(unread, 0)));
        return sdkModelMessageToContentValuesHelper;
    }

    /**
     * Same columns as messageToValues except contact_id, so an update built from it never moves
     * the row to another contact.
     */
    public final ContentValues messageToValuesForUpdate(ChatMessage message) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("msgsid", message.getId());
        contentValues.put("content", message.getMessage());
        contentValues.put("timestamp", Long.valueOf(message.getTimestamp()));
        contentValues.put("status", Integer.valueOf(message.getStatus()));
        if (message.getNote() != null) {
            contentValues.put("conversationid", message.getNote());
        } else {
            contentValues.putNull("conversationid");
        }
        if (message.getGroupOrigSenderId() != null) {
            contentValues.put("original_senderid", database.getQueries().computeShortId(message.getGroupOrigSenderId()));
        } else {
            contentValues.putNull("original_senderid");
        }
        String from = message.getFrom();
        if (from != null) {
            contentValues.put("senderid", database.getQueries().computeShortId(from));
        } else {
            contentValues.putNull("senderid");
        }
        String to = message.getTo();
        if (to != null) {
            contentValues.put("recipientid", database.getQueries().computeShortId(to));
        } else {
            contentValues.putNull("recipientid");
        }
        if (message instanceof MediaChatMessage) {
            contentValues.put("msg_params", ((MediaChatMessage) message).serialize().toString());
            contentValues.put("msg_type", "M");
        } else if (message instanceof LocationChatMessage) {
            contentValues.put("msg_params", ((LocationChatMessage) message).serialize().toString());
            contentValues.put("msg_type", "L");
        } else if (message instanceof StickerChatMessage) {
            contentValues.put("msg_params", ((StickerChatMessage) message).serialize().toString());
            contentValues.put("msg_type", "S");
        } else if (message instanceof ForwardedContactChatMessage) {
            contentValues.put("msg_params", ((ForwardedContactChatMessage) message).serialize());
            contentValues.put("msg_type", "C");
        } else if (message instanceof WidgetChatMessage) {
            contentValues.put("msg_params", ((WidgetChatMessage) message).toJson());
            contentValues.put("msg_type", "W");
        } else {
            contentValues.put("msg_type", "T");
        }
        return contentValues;
    }

    /**
     * A zero adjustment returns false without touching the database. Otherwise the stored count is
     * adjusted and floored at 0: a stored 1 with adjustment -3 gives max(-2, 0) = 0, and a stored
     * 2 with +1 gives 3.
     */
    public final boolean adjustUnreadCount(String contactId, int adjustment) {
        if (adjustment != 0) {
            Integer conversationValue = getConversationValue(contactId, "unread_msg_count", Integer.class);
            ContentValues contentValues = new ContentValues();
            contentValues.put("unread_msg_count", Integer.valueOf(Math.max(conversationValue.intValue() + adjustment, 0)));
            return updateConversation(contactId, contentValues);
        }
        return false;
    }

    /**
     * True when at least one conversation row with this id was updated.
     */
    public final boolean updateConversation(String contactId, ContentValues contentValues) {
        return this.database.update("conversations", contentValues, "contact_id = ?", new String[]{contactId}) > 0;
    }

    /**
     * An empty participant vector returns true without running anything. Otherwise the transaction
     * always gets true as its first argument, its result is read through runTransactionForResult,
     * and no notification is sent.
     */
    public final boolean updateGroupChat(boolean z, String str, String str2, String str3, Vector<String> vector, long j, boolean z2) {
        boolean z3 = true;
        if (vector.size() > 0) {
            ParticipantsChangeTransaction participantsChangeTransaction = new ParticipantsChangeTransaction(this.listener);
            if (!((Boolean) this.database.runTransactionForResult(participantsChangeTransaction, Boolean.valueOf(true), str, str2, str3, vector, Long.valueOf(j), Boolean.valueOf(z2))).booleanValue()) {
                z3 = false;
            }
        }
        return z3;
    }

    /**
     * An empty participant vector returns true with no transaction and no notification. Otherwise
     * the result is true only when the transaction runs and reports true, and that is the only
     * case that notifies.
     */
    private boolean updateParticipantsInternal(boolean z, String str, String str2, String str3, Vector<String> vector, long j, boolean z2) {
        boolean z3 = true;
        if (vector.size() > 0) {
            ParticipantsChangeTransaction participantsChangeTransaction = new ParticipantsChangeTransaction(this.listener);
            if (this.database.runTransaction(participantsChangeTransaction, Boolean.valueOf(z), str, str2, str3, vector, Long.valueOf(j), Boolean.valueOf(z2)) && ((Boolean) participantsChangeTransaction.getResult()).booleanValue()) {
                notifyChatsUpdated2();
            } else {
                z3 = false;
            }
        }
        return z3;
    }

    /**
     * Returns true when every row from getChatMessages is a chat-info entry, and also when there
     * are no rows. The scan stops at the first other row, and the cursor is always closed before
     * returning.
     */
    @Override
    public final boolean containsOnlyChatInfo(Contact contact) {
        boolean z = true;
        ChatMessageCursor chatMessageCursor = (ChatMessageCursor) getChatMessages(contact);
        if (chatMessageCursor.moveToFirst()) {
            do {
                if (!chatMessageCursor.isChatInfoEntry()) {
                    z = false;
                    break;
                }
            } while (chatMessageCursor.moveToNext());
        }
        chatMessageCursor.close();
        return z;
    }
}

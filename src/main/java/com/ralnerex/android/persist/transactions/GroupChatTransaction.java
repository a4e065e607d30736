/*
 * Records a group chat across the messages and conversations tables and passes its new
 * participants to the ConversationStore within one database task. An event row goes into messages
 * only for a conversation id the store does not know yet; the conversations row keyed by the
 * group's short id is then updated, or inserted when no row matched. A failed event insert or a
 * false result from updateGroupChat leads to abort() and false.
 */
package com.ralnerex.android.persist.transactions;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.ralnerex.android.persist.ContactIdShortener;
import com.ralnerex.android.persist.ContactLookup;
import com.ralnerex.android.persist.ConversationStore;
import com.ralnerex.android.persist.DatabaseManager;
import com.ralnerex.android.persist.DatabaseTask;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.Conversation;
import com.ralnerex.sdk.model.GroupChat;
import com.ralnerex.util.StringUtils;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Persists a group chat conversation and its invitation event.
 */
public class GroupChatTransaction extends DatabaseTask {

    private static final String tag = GroupChatTransaction.class.getSimpleName();

    private final ConversationStore conversations;
    private final ContactLookup contactCache;

    public GroupChatTransaction(final ConversationStore conversations, ContactLookup contactCache) {
        this.conversations = conversations;
        this.contactCache = contactCache;
    }

    @Override
    protected final Object performTransaction(final SQLiteDatabase db, final Object[] params) {
        // params[0] must be a GroupChat and params[1] a non-null Boolean, which is unboxed.
        GroupChat groupChat = (GroupChat) params[0];
        boolean isOfflineMessage = (Boolean) params[1];
        Contact groupContact = DatabaseManager.getInstance().getClient().getNetworkController().getContact(groupChat.getGroupId());

        // Both flags are false when the network controller has no contact for the group id.
        boolean muted = ((groupContact != null) && groupContact.isHidden());
        boolean isFav = ((groupContact != null) && groupContact.isDeleted());

        String debugMessage = "performTransaction called with " + " groupContact: " + groupContact + ", favorited: " + isFav +
                ", muted: " + muted;
        boolean isExistingGroupChat = conversations.isGroupConversationExisting(groupChat.getConversationId());

        ContactIdShortener queries = DatabaseManager.getInstance().getQueries();
        String contactId = queries.computeShortId(groupChat.getGroupId());
        // GroupChat holds the original sender in its last constructor argument, which getTopic returns;
        // the topic text is the conversation title.
        String sendId = queries.computeShortId(groupChat.getTopic());
        boolean msgOrJoinOrLeavePersistFailed = false;
        if (!isExistingGroupChat) {
            ContentValues cv = new ContentValues();
            cv.put("msg_type", "EN");
            cv.put("content", groupChat.getName2());
            cv.put("conversationid", groupChat.getConversationId());
            cv.put("original_senderid", sendId);
            cv.put("recipientid", contactId);
            cv.put("timestamp", groupChat.getCreationTime());
            cv.put("msg_params", String.valueOf(isOfflineMessage ? 1 : 0));
            final long ret = db.insert("messages", null, cv);
            // insert returns -1 on failure; the flag is only acted on at the end, so the
            // conversation row is still written first.
            if (ret < 0) {
                msgOrJoinOrLeavePersistFailed = true;
            }
        }

        // A blank name means no topic, and title is then left out of the values, so the update
        // leaves an existing title untouched.
        boolean isTopicSet = !StringUtils.isBlank((Object) groupChat.getName2());

        ContentValues cv = new ContentValues();
        cv.put("is_favorite", isFav);
        cv.put("is_group_chat", true);
        cv.put("is_muted", muted);
        cv.put("is_topic_set", isTopicSet);
        if (isTopicSet) {
            cv.put("title", groupChat.getName2());
        }
        cv.put("conversationid", groupChat.getConversationId());
        int updatedRows = db.update("conversations",
                cv, "contact_id = ?", new String[]{String.valueOf(contactId)});

        // Zero updated rows means no row exists for contact_id, so the same values plus key,
        // sender and timestamp are inserted instead.
        if (updatedRows == 0) {
            cv.put("contact_id", contactId);
            // The original sender is written only when isValidId rejects its id; an accepted id is
            // stored as NULL.
            if (contactCache.isValidId(sendId)) {
                cv.putNull("original_senderid");
            } else {
                cv.put("original_senderid", sendId);
            }
            cv.put("timestamp", groupChat.getCreationTime());
            db.insert("conversations", null, cv);
        }

        Vector<String> filteredList = filterParticipants(groupChat, contactId);
        // The && short-circuits, so updateGroupChat is never called once the event insert has
        // failed.
        if (!msgOrJoinOrLeavePersistFailed && conversations.updateGroupChat(true, groupChat.getGroupId(), groupChat.getConversationId(),
                groupChat.getTopic(), filteredList, groupChat.getCreationTime(), isOfflineMessage)) {
            return true;
        }
        // if either the updateGroupChat of the message insertion fails we mark the
        // transaction persist as failed.
        abort();
        return false;
    }

    /**
     * Copies the participant list and drops ids already stored for contactId, so only newcomers
     * reach updateGroupChat; an id that isValidId accepts is also dropped whenever the stored set
     * holds the own id. Example: stored {x, own}, list {x, y}: x goes, and y goes if accepted or
     * stays if rejected.
     */
    private Vector<String> filterParticipants(Conversation groupChat, String contactId) {

        Vector<String> confFriends = new Vector<String>(groupChat.getParticipantList());

        // We only want a diff'ed list of participant.
        Set<String> previousParticipantIdsSet = conversations.getParticipantIds(contactId);
        Iterator<String> it = confFriends.iterator();

        while (it.hasNext()) {
            String participantId = it.next();
            if (contactCache.isValidId(participantId)) {
                if (previousParticipantIdsSet.contains(participantId) || previousParticipantIdsSet.contains(contactCache.getOwnId())) {
                    it.remove();
                }
            } else {
                if (previousParticipantIdsSet.contains(participantId)) {
                    it.remove();
                }
            }
        }
        return confFriends;
    }
}

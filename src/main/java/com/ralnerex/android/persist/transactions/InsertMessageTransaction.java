package com.ralnerex.android.persist.transactions;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.ralnerex.android.persist.ConversationStore;
import com.ralnerex.android.persist.DatabaseManager;
import com.ralnerex.android.persist.DatabaseTask;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.Contact;

public final class InsertMessageTransaction extends DatabaseTask {
    private final ConversationStore store;
    private final Contact contact;

    public InsertMessageTransaction(final ConversationStore store, final Contact contact) {
        this.store = store;
        this.contact = contact;
    }

    @Override
    protected final Object performTransaction(final SQLiteDatabase db, final Object[] params) {
        ChatMessage message = ((ChatMessage[]) params)[0];
        String recipient = message.getContact();
        String conversationId = DatabaseManager.getInstance().getQueries().computeShortId(recipient);
        db.insert("messages", null, store.messageToValuesForUpdate(message));
        Integer unreadCount = store.getConversationValue(conversationId, "unread_msg_count", Integer.class);
        // if incoming message and it's a new message increment the counter
        boolean fromCurrentUser = (message.getFrom() != null);
        boolean statusIsNew = (message.getStatus() == 0);
        int unread = (fromCurrentUser && statusIsNew) ? 1 : 0;
        if (unreadCount != null) {
            unread = unreadCount + unread;
            ContentValues conversationValues = store.messageToValuesWithUnread(message, unread);
            db.update("conversations", conversationValues, "contact_id = ?", new String[]{String.valueOf(conversationId)});
        } else {
            ContentValues conversationValues = store.messageToValuesWithUnread(message, unread);
            conversationValues.put("is_group_chat", false);
            if (contact != null) {
                conversationValues.put("is_favorite", contact.isDeleted());
                String displayName = contact.getDisplayName();
                conversationValues.put("title", displayName);
            }
            db.insert("conversations", null, conversationValues);
        }
        return null;
    }
}

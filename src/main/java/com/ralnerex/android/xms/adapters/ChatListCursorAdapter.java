/*
 * Feeds the chat list with Conversation items read from the message store's model cursor, caching
 * one per position. The name of each cached conversation, taken from adapter.getConversationName,
 * goes into the adapter's pendingIds, the set ChatListContactListener matches contact events
 * against. clearItems empties that set together with the cache. Data changes are recorded on the
 * adapter's updateThrottle, and each finished load calls the fragment's onChatsLoaded.
 */
package com.ralnerex.android.xms.adapters;

import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.ralnerex.android.commons.loader.AbstractCursorLoader;
import com.ralnerex.android.persist.ConversationCursor;
import com.ralnerex.android.persist.ConversationStore;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.model.Conversation;
import com.ralnerex.util.Log2;

final class ChatListCursorAdapter extends AbstractCursorLoader {
    final ChatListAdapter adapter3;

    public ChatListCursorAdapter(ChatListAdapter adapter, FragmentActivity activity,
        android.support.v4.widget.CursorAdapter cursorAdapter) {
        super(activity, cursorAdapter);
        adapter3 = adapter;
    }

    @Override
    protected final Object createItem(Cursor cursor, int position) {
        return fetchItem(cursor, position);
    }

    /**
     * Returns null when the cursor is missing, closed or cannot reach the position. It also
     * returns null when reading the conversation throws StaleDataException or
     * IllegalStateException, which are logged instead of rethrown.
     */
    private static Conversation fetchItem(Cursor cursor, int position) {
        Conversation item;
        item = null;

        if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {
            ConversationCursor conversationCursor;

            conversationCursor = (ConversationCursor) cursor;

            try {
                item = conversationCursor.getConversation();
            } catch (StaleDataException e) {
                Log2.error(ChatListAdapter.TAG, "'cursor.moveToPosition' returned 'true' for a closed cursor", e);
            } catch (IllegalStateException e) {
                Log2.error(
                    ChatListAdapter.TAG,
                    "'cursor.moveToPosition' returned 'true' for a cursor not initialized correctly",
                    e);
            }
        }
        return item;
    }

    protected final Conversation itemAt(int i) {
        return (Conversation) super.getCachedItem(i);
    }

    @Override
    public final void clearItems() {
        // pendingIds is cleared with the cache, so names of conversations no longer cached stop
        // matching contact events.
        adapter3.pendingIds.clear();
        super.clearItems();
    }

    @Override
    public final void putItem(int position, Object item) {
        Conversation conv;

        conv = (Conversation) item;

        super.putItem(position, conv);

        String contactId;

        contactId = adapter3.getConversationName(conv);

        // A conversation whose name is null adds nothing to pendingIds.
        if (contactId != null) {
            adapter3.pendingIds.add(contactId);
        }
    }

    @Override
    protected final Uri getNotificationUri() {
        return ConversationStore.getContentUri();
    }

    @Override
    protected final Cursor queryCursor() {
        return
            (ConversationCursor) XmsControl.getInstance()
                .getClient()
                .getCredentialControl()
                .getMessageStore()
                .getModelStore();
    }

    @Override
    public final void notifyDataChanged() {
        // Changes are recorded on the adapter's updateThrottle rather than refreshing the list
        // here.
        adapter3.updateThrottle.recordEvent();
    }

    @Override
    protected final Object getCachedItem(int position) {
        return itemAt(position);
    }

    @Override
    public final void onLoadFinished(
        android.support.v4.content.Loader loader,
        Object data) {
        super.onLoadFinished(loader, data);
        // Runs after the superclass has handled the new data.
        adapter3.fragment.onChatsLoaded();
    }
}

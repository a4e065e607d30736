/*
 * Loads the messages and info events of one conversation from the message store into the loader's
 * position cache. A map from message id to position lets an updated message replace its cached
 * copy. Each message written to the cache is dropped from the adapter's pendingMessages and keeps
 * its old status when ChatMessage.mergeStatus returns that status. An unbroken run of JOIN entries
 * is collapsed into TaggedItem groups, and a run of silent entries into one FixedTimestamp, with
 * the freed positions holding ChatAdapter.loadingMarker.
 */
package com.ralnerex.android.xms.adapters;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.ralnerex.android.commons.loader.AbstractCursorLoader;
import com.ralnerex.android.persist.ChatMessageCursor;
import com.ralnerex.android.persist.ConversationStore;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.FixedTimestamp;
import com.ralnerex.android.xms.helpers.TaggedItem;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.control.ChatControl;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.model.ChatInfoEntry;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactField;
import com.ralnerex.sdk.model.Timestamped;
import com.ralnerex.sdk.model.store.ProfileProvider;
import com.ralnerex.util.Log2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ChatMessageCursorAdapter extends AbstractCursorLoader {
    /**
     * Maps a message id to its cache position; addEntry writes it, replaceExisting reads it, and
     * clearItems empties it, each under getLock().
     */
    private final Map<String, Integer> positionsByKey = new HashMap<String, Integer>();
    final ChatAdapter adapter2;
    /**
     * Set by startLoading and reset by clearItems without the lock; volatile so isLoading sees the
     * latest write from any thread.
     */
    private volatile boolean loading;

    @Override
    protected final Object createItem(Cursor cursor, int position) {
        return fetchItem(cursor, position);
    }

    public ChatMessageCursorAdapter(ChatAdapter adapter, FragmentActivity activity,
        android.support.v4.widget.CursorAdapter cursorAdapter) {
        super(activity, cursorAdapter);
        adapter2 = adapter;
    }

    public final boolean isLoading() {
        return loading;
    }

    @Override
    public final void clearItems() {
        synchronized (getLock()) {
            super.clearItems();
            positionsByKey.clear();
        }

        loading = false;
    }

    public final void startLoading() {
        loading = true;
    }

    @Override
    public final void putItem(int position, Object item) {
        addEntry(position, (Timestamped) item);
    }

    /**
     * Yields null when the cursor is missing, closed or cannot reach the position; the cursor must
     * be a ProfileProvider or the cast throws ClassCastException.
     */
    private static Timestamped fetchItem(Cursor cursor, int position) {
        return cursor != null && !cursor.isClosed() && cursor.moveToPosition(position) ?
            ((ProfileProvider) cursor).getChatEvent() :
            null;
    }

    /**
     * Walks the whole cursor under the cache lock and caches only ChatMessage rows, at the
     * cursor's own positions; an empty cursor adds nothing.
     */
    void addMessages(ChatMessageCursor cursor) {
        synchronized (getLock()) {
            if (cursor.moveToFirst()) {
                do {
                    Timestamped item = cursor.getChatEvent();

                    if (item instanceof ChatMessage) {
                        ChatMessage message = (ChatMessage) item;
                        addEntry(cursor.getPosition(), (Timestamped) message);
                    }
                } while (cursor.moveToNext());
            }
        }
    }

    /**
     * Returns false without touching the cache when no message with this id is indexed, so the
     * caller can keep the message elsewhere.
     */
    boolean replaceExisting(ChatMessage entry) {
        synchronized (getLock()) {
            Integer position = positionsByKey.get(entry.getId());

            boolean existing;

            if (position != null) {
                existing = true;
            } else {
                existing = false;
            }

            if (existing) {
                mergeEntry(position, entry);
                // Writes straight to the superclass cache at the known position, so the id map and
                // pendingMessages stay as they are.
                super.putItem(position, entry);
            }

            return existing;
        }
    }

    /**
     * Info entries may be rewritten as part of a group, while messages are indexed, dropped from
     * pendingMessages, status-merged and cached; other Timestamped types are ignored.
     */
    private void addEntry(int position, Timestamped entry) {
        if (entry instanceof ChatInfoEntry) {
            ChatInfoEntry infoEntry = (ChatInfoEntry) entry;
            Map<Integer, Timestamped> snapshot = snapshot();

            Map<Integer, Timestamped> groupedItems = null;

            // A silent entry groups with neighbouring silent entries, and a non-silent JOIN groups
            // with neighbouring JOIN entries.
            if (infoEntry.isSilent()) {
                groupedItems = collectGroup(position, infoEntry, FixedTimestamp.class, snapshot);
            } else if (infoEntry.getType() == ChatInfoEntry.Type.JOIN) {
                groupedItems = collectGroup(position, infoEntry, TaggedItem.class, snapshot);
            }

            // Every position in the group is rewritten, including neighbours that were already
            // cached.
            if (groupedItems != null) {
                Map.Entry<Integer, Timestamped> entrySet;

                for (Map.Entry<Integer, Timestamped> current : groupedItems.entrySet()) {
                    entrySet = current;
                    super.putItem(entrySet.getKey(), entrySet.getValue());
                }
            } else {
                super.putItem(position, infoEntry);
            }

        } else if (entry instanceof ChatMessage) {
            synchronized (getLock()) {
                ChatMessage message;

                message = (ChatMessage) entry;
                positionsByKey.put(message.getId(), position);
                adapter2.pendingMessages.remove(message);
                // mergeEntry must run before super.putItem, because it reads the status of the
                // copy still cached at this position.
                mergeEntry(position, message);
                super.putItem(position, message);
            }
        }
    }

    /**
     * Acts only when the item cached at the position is a message with the same id. For example,
     * with old status 3, if mergeStatus(3, 1) returns 3, the entry is set to 3; otherwise its own
     * status stays.
     */
    private void mergeEntry(int position, ChatMessage entry) {
        Timestamped oldEntry;
        ChatMessage oldMessage;

        oldEntry = (Timestamped) getCachedItem(position);

        if (oldEntry instanceof ChatMessage) {
            oldMessage = (ChatMessage) oldEntry;

            if (entry.getId().equals(oldMessage.getId())) {

                int oldStatus;
                int mergedStatus;

                oldStatus = oldMessage.getStatus();

                mergedStatus = ChatMessage.mergeStatus(oldStatus, entry.getStatus());

                if (mergedStatus == oldStatus) {
                    entry.setStatus(oldStatus);
                }
            }
        }
    }

    /**
     * Gathers the entry plus the unbroken run of matching info entries on each side. For example,
     * a JOIN at 5 with JOINs at 4 and 6 and messages at 3 and 7 gathers positions 5, 4 and 6.
     */
    private Map<Integer, Timestamped> collectGroup(int position, Timestamped item,
        Class<? extends Timestamped> type, Map<Integer, Timestamped> snapshot) {
        Map<Integer, Timestamped> groupedItems;
        groupedItems = new LinkedHashMap<Integer, Timestamped>();
        groupedItems.put(position, item);

        scanNeighbors(position - 1, 0, groupedItems, type, snapshot);

        scanNeighbors(position + 1, adapter2.getCount() - 1, groupedItems, type, snapshot);

        return buildGroupedMap(groupedItems, type);
    }

    /**
     * Sorts the gathered positions and hands the group items out in ascending order, giving
     * ChatAdapter.loadingMarker to the positions left over. Returns null when no group item was
     * built, including for a type that is neither TaggedItem nor FixedTimestamp.
     */
    private Map<Integer, Timestamped> buildGroupedMap(Map<Integer, Timestamped> groupedItems,
        Class<? extends Timestamped> type) {
        Map<Integer, Timestamped> result;

        List<Integer> positions;
        List<Timestamped> entries;

        positions = new ArrayList<Integer>(groupedItems.keySet());
        Collections.sort(positions);

        entries = null;

        if (TaggedItem.class.equals(type)) {
            entries = groupJoinEntries(positions, groupedItems);
        } else if (FixedTimestamp.class.equals(type)) {
            entries = new ArrayList<Timestamped>();

            // A silent run becomes one FixedTimestamp with the timestamp of the lowest position;
            // for example, silent entries at 7 and 8 give 7 a FixedTimestamp and 8 a
            // loadingMarker.
            if (!positions.isEmpty()) {
                Timestamped infoEntry = groupedItems.get(positions.get(0));
                FixedTimestamp groupedInfoEntry =
                    new FixedTimestamp(infoEntry.getTimestamp());
                entries.add(groupedInfoEntry);
            }
        }

        result = null;

        if (entries != null && !entries.isEmpty()) {
            result = new LinkedHashMap<Integer, Timestamped>();

            Iterator<Timestamped> iterator;

            iterator = entries.iterator();

            // positions left over after grouping are filled with the placeholder item
            for (Integer entryPos : positions) {
                result.put(entryPos, iterator.hasNext() ? iterator.next() : ChatAdapter.loadingMarker);
            }
        }
        return result;
    }

    /**
     * Walks the JOIN entries in position order. Two consecutive entries with the same originator
     * start a TaggedItem that takes the first entry's timestamp and originator and both
     * participant ids as tags. The TaggedItem then grows while each next originator equals its
     * text, and any mismatch closes the open item. For example, JOINs at 4 and 5 from one
     * originator become one TaggedItem at 4 with loadingMarker at 5.
     */
    private static List<Timestamped> groupJoinEntries(List<Integer> positions,
        Map<Integer, Timestamped> groupedItems) {
        List<Timestamped> entries;
        Timestamped entry;
        ChatInfoEntry current;

        entries = new ArrayList<Timestamped>();
        entry = null;

        for (Integer entryPos : positions) {
            current = (ChatInfoEntry) groupedItems.get(entryPos);

            if (entry instanceof TaggedItem) {

                TaggedItem groupedEntry;

                groupedEntry = (TaggedItem) entry;

                if (current.getOriginatorId().equals(groupedEntry.getText())) {
                    groupedEntry.addTag(current.getParticipantId());
                } else {
                    entries.add(groupedEntry);
                    entry = current;
                }
            } else if (entry instanceof ChatInfoEntry) {

                ChatInfoEntry previousEntry;
                ChatInfoEntry currentEntry;

                previousEntry = (ChatInfoEntry)  entry;
                currentEntry = current;

                if (currentEntry.getOriginatorId().equals(previousEntry.getOriginatorId())) {
                    TaggedItem groupedEntry;

                    groupedEntry = new TaggedItem(previousEntry.getTimestamp(), previousEntry
                        .getOriginatorId());
                    groupedEntry.addTag(previousEntry.getParticipantId());
                    groupedEntry.addTag(currentEntry.getParticipantId());
                    entry = groupedEntry;
                } else {
                    entries.add(previousEntry);
                    entry = current;
                }
            } else {
                entry = current;
            }
        }

        if (entry != null) {
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Adds each position, moving one way from position toward the boundary, that holds a
     * ChatInfoEntry of the kind the type selects: JOIN for TaggedItem, silent for FixedTimestamp.
     */
    private void scanNeighbors(int position, int boundaryPosition,
        Map<Integer, Timestamped> groupedItems, Class<? extends Timestamped> type,
        Map<Integer, Timestamped> snapshot) {

        boolean collapse;
        int curPos;
        Timestamped entry;
        ChatInfoEntry infoEntry;

        // a boundary of 0 scans backwards, any other boundary scans forwards
        for (curPos = position; curPos >= 0 && (boundaryPosition == 0 ?
            curPos >= boundaryPosition :
            curPos <= boundaryPosition); curPos = boundaryPosition == 0 ? curPos - 1 : curPos + 1) {

            // With no snapshot, the cache is read. A position still null after that is read
            // straight from the adapter's chat cursor, which gives null if the position cannot be
            // reached.
            entry = snapshot == null ?
                (Timestamped) getCachedItem(curPos) :
                snapshot.get(curPos);

            if (entry == null) {
                entry = fetchItem(adapter2.getChatCursor(), curPos);
            }

            collapse = false;

            if (entry instanceof ChatInfoEntry) {

                infoEntry = (ChatInfoEntry) entry;

                if (TaggedItem.class.equals(type)) {
                    if (infoEntry.getType() == ChatInfoEntry.Type.JOIN) {
                        groupedItems.put(curPos, infoEntry);
                        collapse = true;
                    }
                } else if (FixedTimestamp.class.equals(type)) {
                    if (infoEntry.isSilent()) {
                        groupedItems.put(curPos, infoEntry);
                        collapse = true;
                    }
                }
            }

            // The first position that is not a matching info entry, null included, ends the scan,
            // so only an unbroken run is grouped.
            if (!collapse) {
                break;
            }
        }
    }

    @Override
    protected final Uri getNotificationUri() {
        return ConversationStore.getChatUri(adapter2.conversationId);
    }

    @Override
    protected final Cursor queryCursor() {
        ChatMessageCursor cursor;

        // With no conversation id the result is null, and only a debug line is logged.
        if (adapter2.conversationId != null) {
            Client client;
            ContactControl contactControl;
            ChatControl chatControl;
            Contact contact;

            client = XmsControl.getInstance().getClient();
            contactControl = client.getNetworkController();
            chatControl = client.getCredentialControl();
            contact = contactControl.loadContact(adapter2.conversationId);

            // When loadContact finds no contact, a new Contact(false) with the conversation id as
            // its USER_ID is built, so the message store can still be queried.
            if (contact == null) {
                contact = new Contact(false);
                contact.setProperty(ContactField.USER_ID, adapter2.conversationId);
            }

            cursor = (ChatMessageCursor) chatControl.getMessageStore().getChatMessages(contact);
        } else {
            Log2.debug(ChatAdapter.TAG, "no chat yet..ignoring.");
            cursor = null;
        }

        return cursor;
    }

    @Override
    public final void notifyDataChanged() {
        adapter2.msgUpdateTimer.recordEvent();
    }
}

/*
 * Keeps chat messages in an ordered list keyed by message id, with a map from id to list index
 * kept in step on every change; each read and write locks on the instance. put replaces a message
 * that has the same id in place, restoring the old status when mergeStatus returns it, and
 * otherwise appends the message. remove deletes by id and shifts the later indexes down.
 */
package com.ralnerex.android.xms.adapters;

import com.ralnerex.sdk.model.ChatMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class KeyedEntryList {
    private final List<ChatMessage> entries;
    private final Map<String, Integer> indexByKey;

    KeyedEntryList() {
        this.entries = new ArrayList<ChatMessage>();
        this.indexByKey = new HashMap<String, Integer>();
    }

    public final synchronized int getSize() {
        return this.entries.size();
    }

    public final synchronized ChatMessage getEntry(int position) {
        // Positions at or past the end give null; a negative position throws from ArrayList.get.
        return position < this.entries.size() ? this.entries.get(position) : null;
    }

    public final boolean put(ChatMessage entry) {
        String keyVal;

        keyVal = entry.getId();

        synchronized (this) {

            Integer position;

            position = this.indexByKey.get(keyVal);

            if (position != null) {
                int oldStatus;
                int mergedStatus;

                oldStatus = this.entries.get(position).getStatus();

                mergedStatus = ChatMessage.mergeStatus(oldStatus, entry.getStatus());

                if (mergedStatus == oldStatus) {
                    entry.setStatus(oldStatus);
                }

                this.entries.set(position, entry);
            } else {
                Integer nextPos;

                nextPos = this.entries.size();

                this.indexByKey.put(keyVal, nextPos);
                this.entries.add(entry);
            }
        }

        // Returns true whether the entry was appended or replaced.
        return true;
    }

    public final void remove(ChatMessage entry) {
        String key;

        key = entry.getId();

        synchronized (this) {
            Integer prevIndex;

            prevIndex = this.indexByKey.remove(key);

            if (prevIndex != null) {
                // intValue() selects remove(int index); passing the Integer would call
                // remove(Object) and look for an equal element instead.
                this.entries.remove(prevIndex.intValue());

                // re-index the entries that followed the removed one
                for (int i = this.entries.size() - 1; i >= prevIndex; --i) {
                    // For example, removing b from [a, b, c] leaves [a, c], and the loop re-maps c
                    // from 2 to 1 while a stays at 0.
                    String id = this.entries.get(i).getId();
                    this.indexByKey.put(id, i);
                }
            }
        }
    }

    public final synchronized void clear() {
        this.indexByKey.clear();
        this.entries.clear();
    }
}

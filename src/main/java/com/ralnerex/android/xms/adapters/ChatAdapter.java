/*
 * Feeds a chat list from a ChatMessageCursor, with pending messages placed after the cursor rows,
 * so the row count is cursor rows plus pending entries. Row objects come from itemCache: each
 * swapCursor rebuilds it and requests a range starting ten rows before the end, and loadEarlier
 * requests earlier pages of 50, with loadedStart tracking the lowest start requested. Views come
 * from ChatMessageViewFactory, chosen by the class of each entry. Chat, contact, progress,
 * image-cache and bus callbacks either post tasks to the UI thread or record events on two
 * RefreshHelper timers. The cursor and pending list are read and changed under itemCache's lock,
 * and registerListeners and unregisterListeners are meant to be called as a pair.
 */
package com.ralnerex.android.xms.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.ralnerex.android.cobranding.ActivationFlag;
import com.ralnerex.android.commons.ImageUtils;
import com.ralnerex.android.commons.RefreshCallback;
import com.ralnerex.android.commons.RefreshHelper;
import com.ralnerex.android.commons.cache.ImageCacheListener;
import com.ralnerex.android.persist.ChatMessageCursor;
import com.ralnerex.android.xms.ChatMessageListener;
import com.ralnerex.android.xms.XMSMediaManager;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ChatHelper;
import com.ralnerex.android.xms.helpers.ChatMessageViewFactory;
import com.ralnerex.android.xms.helpers.FixedTimestamp;
import com.ralnerex.android.xms.helpers.TaggedItem;
import com.ralnerex.android.xms.helpers.ZeroTimestamp;
import com.ralnerex.android.xms.ui.ChatActivity;
import com.ralnerex.util.Log2;
import com.ralnerex.util.ProgressListener;
import com.ralnerex.sdk.events2.BusProvider;
import com.ralnerex.sdk.control.ChatEventListener;
import com.ralnerex.sdk.control.ContactEventListener;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.events.GroupChatEvent;
import com.ralnerex.sdk.model.ChatInfoEntry;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ForwardedContactChatMessage;
import com.ralnerex.sdk.model.LocationChatMessage;
import com.ralnerex.sdk.model.MediaChatMessage;
import com.ralnerex.sdk.model.Timestamped;
import com.ralnerex.sdk.model.WidgetChatMessage;

public class ChatAdapter extends CursorAdapter implements ImageCacheListener, RefreshCallback, ProgressListener, ChatEventListener {
    /**
     * Log tag, also the prefix of both RefreshHelper keys.
     */
    public static final String TAG = ChatAdapter.class.getSimpleName();

    private static final String dataTransferKey = TAG + "-DataTransfer";

    private static final String msgUpdateKey = TAG + "-`MsgUpdate";

    /**
     * Shared ZeroTimestamp entry; any ZeroTimestamp entry gets view type 2 and a footer view from
     * viewFactory.
     */
    static final ZeroTimestamp loadingMarker = new ZeroTimestamp();

    /**
     * Host activity: it runs posted tasks on the UI thread and owns the ListView, which
     * ScrollToBottomTask also reaches through this field.
     */
    final ChatActivity activity;

    private final RefreshHelper dataTransferTimer;

    /**
     * Package-private so ConversationContactListener can record contact changes on it; chat
     * message events in onEvent record here too.
     */
    final RefreshHelper msgUpdateTimer;

    /**
     * Created once per adapter, so the same instance is added in registerListeners and removed in
     * unregisterListeners.
     */
    private final ContactEventListener contactListener = new ConversationContactListener(this);

    /**
     * Entries not yet in the cursor; they follow the cursor rows, are cleared when the cache is
     * dirty or the conversation changes, and lose one entry per acknowledgeMessage.
     */
    final KeyedEntryList pendingMessages;

    private final ChatMessageViewFactory viewFactory;

    /**
     * Loads and caches row objects from the cursor; its getLock() object guards the cursor and
     * pending list in getCount, getEntry, swapCursor, setConversation and acknowledgeMessage.
     */
    final ChatMessageCursorAdapter itemCache;

    /**
     * Id of the open chat, read by ConversationContactListener; while it is null, onEvent handles
     * every chat event but adds no pending entries.
     */
    String conversationId;

    /**
     * Lowest row index requested from itemCache so far; Integer.MAX_VALUE means none yet, and
     * setConversation restores that value.
     */
    private int loadedStart = Integer.MAX_VALUE;

    /**
     * Set only in swapCursor, which casts its argument, so passing a cursor of any other type
     * throws ClassCastException.
     */
    private ChatMessageCursor cursor;

    /**
     * When true, the next swapCursor posts a ScrollToBottomTask, and that task sets it back to
     * false.
     */
    private boolean scrollToBottom;

    @Override
    public Cursor getCursor() {
        return this.cursor;
    }

    @Override
    public Object getItem(final int position) {
        return getEntry(position);
    }

    public ChatAdapter(final ChatActivity activity, final String conversationId) {
        // No initial cursor, and flags 0 mean CursorAdapter registers no content observer; data
        // arrives only through swapCursor.
        super(activity, null, 0);
        this.activity = activity;
        this.conversationId = conversationId;
        pendingMessages = new KeyedEntryList();
        viewFactory = new ChatMessageViewFactory(activity, this, XmsControl.getInstance());
        itemCache = new ChatMessageCursorAdapter(this, activity, this);
        // Both timers receive this adapter as their RefreshCallback.
        dataTransferTimer = new RefreshHelper(dataTransferKey, this, 15, 3000);
        msgUpdateTimer = new RefreshHelper(msgUpdateKey, this, 15, 500);

        // The empty state is shown until data arrives, and startLoading(null) starts itemCache
        // before any cursor exists.
        activity.showEmptyState();
        itemCache.startLoading(null);
    }

    public final ChatMessageCursor getChatCursor() {
        return cursor;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        return null;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
    }

    @Override
    public int getItemViewType(final int position) {
        int type;
        final Timestamped data = getEntry(position);
        if (data instanceof FixedTimestamp) {
            type = 1;
        } else if (data instanceof ZeroTimestamp) {
            type = 2;
        } else if (data instanceof ChatInfoEntry || data instanceof TaggedItem) {
            type = 0;
        } else if (data instanceof ChatMessage) {
            type = 3;
            ChatMessage message = (ChatMessage) data;
            // A message with a sender and either no note or a group original sender becomes type
            // 4, otherwise it stays 3; this is the reverse of the test onEvent uses to set
            // scrollToBottom.
            if (message.getFrom() != null && (message.getNote() == null || message.getGroupOrigSenderId() != null)) {
                type = 4;
            }

            // Media, location and forwarded-contact messages split the 3/4 choice into their own
            // pairs, 5/6, 7/8 and 10/11; a widget message becomes 9 only from type 4.
            if (data instanceof MediaChatMessage) {
                if (type == 3) {
                    type = 5;
                } else {
                    type = 6;
                }
            } else if (data instanceof LocationChatMessage) {
                if (type == 3) {
                    type = 7;
                } else {
                    type = 8;
                }
            } else if (data instanceof ForwardedContactChatMessage) {
                if (type == 3) {
                    type = 10;
                } else {
                    type = 11;
                }
            } else if (data instanceof WidgetChatMessage && type == 4) {
                type = 9;
            }
        } else {
            type = 4;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // One more than the highest type, 11, returned above.
        return 12;
    }

    @Override
    public int getCount() {
        final int size;
        // The cursor and pending list are read together under the lock; for example, 20 cursor
        // rows and 2 pending entries give 22. A null cursor counts as 0 even when entries are
        // pending.
        synchronized (itemCache.getLock()) {
            if (cursor != null) {
                size = cursor.getCount() + pendingMessages.getSize();
            } else {
                size = 0;
            }
        }
        return size;
    }

    @Override
    public long getItemId(final int position) {
        // The position doubles as the id, and 0 is returned while no valid cursor is set.
        return (mDataValid && mCursor != null) ? position : 0;
    }

    /**
     * With 20 cursor rows and 2 pending entries, position 21 returns pending entry 1 and position
     * 22 throws IllegalStateException, as does any call without a valid cursor.
     */
    public final Timestamped getEntry(final int position) {
        final Timestamped item;
        synchronized (itemCache.getLock()) {
            if (!mDataValid || mCursor == null) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
            int cursorSize = mCursor.getCount();
            // positions after the cursor rows map to pending messages
            if (position < cursorSize) {
                item = (Timestamped) itemCache.getItem(cursor, position);
            } else if (position < getCount()) {
                item = pendingMessages.getEntry(position - cursorSize);
            } else {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
        }
        return item;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        boolean showLoading = false;
        View retval;
        final Timestamped item = getEntry(position);
        if (item instanceof ZeroTimestamp) {
            retval = viewFactory.createFooterView(view, parent);
        } else if (item instanceof FixedTimestamp) {
            retval = viewFactory.getNoticeView(view, parent, position, (FixedTimestamp) item);
        } else if (item instanceof ChatInfoEntry || item instanceof TaggedItem) {
            retval = viewFactory.getSystemMessageView(view, parent, position, item);
        } else if (item instanceof ChatMessage) {
            // An UPDATED widget message is drawn as a WIDGET_UPDATED system entry that wraps the
            // message and is credited to its group original sender.
            if (item instanceof WidgetChatMessage && ((WidgetChatMessage) item).getMessageType() == WidgetChatMessage.MessageType.UPDATED) {
                WidgetChatMessage wcm = (WidgetChatMessage) item;
                String originatorId = wcm.getGroupOrigSenderId();
                long timestamp = wcm.getTimestamp();
                ChatInfoEntry entry = new ChatInfoEntry(ChatInfoEntry.Type.WIDGET_UPDATED, timestamp, originatorId, null, false, wcm);
                retval = viewFactory.getSystemMessageView(view, parent, position, entry);
            } else {
                // The row above is passed only when it is also a ChatMessage, so the factory can
                // compare against it; position 0 and a message below a notice or system row get
                // null.
                ChatMessage previousChatMessage = null;
                if (position > 0) {
                    Timestamped entry = getEntry(position - 1);
                    if (entry instanceof ChatMessage) {
                        previousChatMessage = (ChatMessage) entry;
                    }
                }
                retval = viewFactory.getMessageView(view, parent, position, (ChatMessage) item, previousChatMessage);
            }
        } else {
            // Entries of any other type reuse the recycled view and get the loading header from
            // createHeaderView.
            retval = view;
            showLoading = true;
        }
        if (showLoading) {
            Log2.debug(TAG, "showing loading...");
            retval = viewFactory.createHeaderView(retval, parent);
        }
        AttachedValueHolder holder = (AttachedValueHolder) retval.getTag();
        if (holder != null) {
            holder.setValue(item);
        }
        return retval;
    }

    @Override
    public final void onRefresh() {
        activity.runOnUiThread(new NotifyDataSetChangedTask(this));
    }

    @Override
    public Cursor swapCursor(final Cursor cursor) {
        Log2.debug(TAG, "swapCursor called!");
        final int startIdx;
        synchronized (itemCache.getLock()) {
            final ChatMessageCursor oldCursor = this.cursor;
            this.cursor = (ChatMessageCursor) cursor;

            // The cache is dirty while itemCache is still loading or when the new cursor has a
            // different chat id; a dirty cache drops pending messages as well as cached items.
            boolean cacheIsDirty = itemCache.isLoading();
            final ChatMessageCursor newCursor = this.cursor;
            cacheIsDirty =
                    cacheIsDirty ||
                            (oldCursor != null && newCursor != null && !TextUtils.equals(oldCursor.getChatId(),
                                    newCursor.getChatId()));

            final int chatSize;
            if (cacheIsDirty) {
                Log2.debug(TAG, "Cache was marked as dirty...clearing the cached items!");
                pendingMessages.clear();
                itemCache.clearItems();
                chatSize = (this.cursor != null) ? this.cursor.getCount() : 0;
            } else if (this.cursor == null || this.cursor.isClosed()) {
                chatSize = 0;
            } else {
                // Otherwise cached items are rebuilt from the cursor while pending messages are
                // kept.
                itemCache.clearItems();
                itemCache.addMessages(this.cursor);
                chatSize = this.cursor.getCount();
            }

            // The range starts ten rows before the end: 35 rows give 25, and 4 rows give 0.
            startIdx = Math.max(0, chatSize - 10);
            Log2.debug("Rowan", "Conversation size: " + chatSize);
            itemCache.loadRange(this.cursor, chatSize, startIdx, false);

            // loadedStart only moves down here, so pages loaded earlier stay counted. setConversation
            // resets it for another chat.
            if (loadedStart > startIdx) {
                loadedStart = startIdx;
            }
            // The scroll task runs on the UI thread and clears the flag, so one request scrolls
            // once.
            if (scrollToBottom) {
                activity.runOnUiThread(new ScrollToBottomTask(this));
            }
            // The activity gets the new row count before super.swapCursor notifies observers;
            // super returns the previous cursor without closing it.
            activity.setListAdapterItem(getCount());
            return super.swapCursor(this.cursor);
        }
    }

    /**
     * Passing the current id does nothing, so initialPosition only matters on a real change; -1
     * asks the next swapCursor to scroll to the bottom.
     */
    public final void setConversation(final String conversationId, final int initialPosition) {
        if (this.conversationId == null || !this.conversationId.equals(conversationId)) {
            activity.showEmptyState();
            this.conversationId = conversationId;
            synchronized (itemCache.getLock()) {
                pendingMessages.clear();
                itemCache.reset(true);
                loadedStart = Integer.MAX_VALUE;
                scrollToBottom = initialPosition == -1;
            }
            viewFactory.invalidateCache();
        }
    }

    /**
     * Each listener added here is removed in unregisterListeners. Loading is resumed last here and
     * paused first there.
     */
    public final void registerListeners() {
        XmsControl.getInstance().getClient().getCredentialControl().addListener(this);
        XmsControl.getInstance().getClient().getNetworkController().addListener(contactListener);
        XmsControl.getInstance().getDataManager().addListener((ImageCacheListener) this);
        final XMSMediaManager lifecycle = XmsControl.getInstance().getLifecycle();
        lifecycle.getMediaCache().addListener(this);
        lifecycle.getThumbnailCache().addListener(this);
        // unregisterListeners sets this back to null.
        XmsControl.getInstance().getState().setProgressListener(this);
        // Registers the @Subscribe method onCobrandingResourceProviderEvent, which then receives
        // bus events until unregisterListeners.
        BusProvider.getBus().register(this);
        // Runs on every registration so the avatar placeholder follows the contact's current SMS
        // status.
        updateHeader();
        itemCache.resumeLoading();
    }

    public final void unregisterListeners() {
        itemCache.pauseLoading();
        XmsControl.getInstance().getClient().getCredentialControl().removeListener(this);
        XmsControl.getInstance().getClient().getNetworkController().removeListener(contactListener);
        XmsControl.getInstance().getDataManager().removeListener(this);
        final XMSMediaManager lifecycle = XmsControl.getInstance().getLifecycle();
        lifecycle.getMediaCache().removeListener(this);
        lifecycle.getThumbnailCache().removeListener(this);
        BusProvider.getBus().unregister(this);
        XmsControl.getInstance().getState().setProgressListener(null);
    }

    @Override
    public void onEvent(final ChatEvent event) {
        boolean handleEvent = true;
        final ChatEvent e = event;
        if (conversationId != null) {
            if (e instanceof GroupChatEvent) {
                final GroupChatEvent groupEvent = (GroupChatEvent) e;
                handleEvent = conversationId.equals(groupEvent.getGroupId());
            } else if (e.getType() != ChatEvent.Type.CHATMESSAGE_BATCH_UPDATED
                    && e.getData() instanceof ChatMessage) {
                final ChatMessage m = (ChatMessage) e.getData();
                handleEvent = conversationId.equals(m.getFrom()) || conversationId.equals(m.getTo());
            }
        }

        if (handleEvent) {
            Log2.debug(TAG, "handling ChatEvent: " + e);
            // Message events switch the list to normal transcript mode and record an event on
            // msgUpdateTimer instead of redrawing directly; the message is also confirmed read.
            if (ChatMessageListener.isChatMessageEvent(e)) {
                activity.getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                msgUpdateTimer.recordEvent();
                if (e.getData() instanceof ChatMessage) {
                    final ChatMessage m = (ChatMessage) e.getData();
                    ChatHelper.confirmRead(m, conversationId);
                    // A newly added message that passes the same test that yields view type 3
                    // requests a scroll on the next swapCursor.
                    if (e.getType() == ChatEvent.Type.CHATMESSAGE_ADDED) {
                        if (m.getFrom() == null || (m.getNote() != null && m.getGroupOrigSenderId() == null)) {
                            scrollToBottom = true;
                        }
                    }
                }
            } else if (e.getType() == ChatEvent.Type.CHATMESSAGE_ADDED_PENDING) {
                final ChatMessage m = (ChatMessage) e.getData();
                // A pending message still needs a non-null conversationId and a matching sender or
                // recipient, even when a GroupChatEvent passed the filter above.
                if (conversationId != null) {
                    if (conversationId.equals(m.getFrom()) || conversationId.equals(m.getTo())) {
                        ChatHelper.confirmRead(m, conversationId);
                        // On the UI thread, runOnUiThread runs AddEntryRunnable at once while this
                        // lock is held; from other threads it only queues the task.
                        synchronized (itemCache.getLock()) {
                            activity.runOnUiThread(new AddEntryRunnable(this, m));
                        }
                    }
                }
            } else if (e.getType() == ChatEvent.Type.MESSAGE_SENDING_SLOWED ||
                    e.getType() == ChatEvent.Type.MESSAGE_SENDING_RESUMED) {
                // Slowed or resumed sending only needs a redraw.
                onRefresh();
            }
        } else {
            Log2.debug(TAG, "ignoring ChatEvent...it's not for the current chat..event detail: " + e);
        }
    }

    /**
     * Requests 50 more rows before loadedStart once the position is within 5 rows of it: with
     * loadedStart 120, position 118 requests 70 to 120 and moves loadedStart to 70, while position
     * 130 does nothing.
     */
    public final void loadEarlier(final int position) {
        if (position - 5 < loadedStart) {
            int start = loadedStart - 50;
            itemCache.loadRange(cursor, start, loadedStart, true);
            loadedStart -= 50;
        }
    }

    /**
     * Removes a ChatMessage from the pending list, cancels its sending by id and redraws, then
     * returns that message; any other entry returns null.
     */
    public final ChatMessage acknowledgeMessage(final Timestamped ts) {
        final Object result;
        if (ts instanceof ChatMessage) {
            final ChatMessage m = (ChatMessage) ts;
            synchronized (itemCache.getLock()) {
                // If startLoading leaves itemCache reporting isLoading, the next swapCursor takes
                // the dirty path and clears cached items and pending entries.
                itemCache.startLoading();
                pendingMessages.remove(m);
            }
            XmsControl.getInstance().getClient().getCredentialControl().cancelMessage(m.getId());
            onRefresh();
            result = (ChatMessage) ts;
        } else {
            result = null;
        }
        return (ChatMessage) result;
    }

    /**
     * ScrollToBottomTask calls this with false after it scrolls.
     */
    public final void setScrollToBottom(final boolean scrollToBottom) {
        this.scrollToBottom = scrollToBottom;
    }

    @Override
    public final void onStart(final String key) {
        dataTransferTimer.cancelTimer();
        onRefresh();
    }

    @Override
    public final void onProgress(final String key, final int progress) {
        dataTransferTimer.recordEvent();
    }

    @Override
    public final void onDone(final String key) {
        onRefresh();
    }

    @Override
    public final void onError2(final String key, final Exception e) {
        // Maps the exception to a string resource id through ImageUtils and shows it as a toast on
        // the UI thread.
        final int messageId = ImageUtils.getStorageErrorMessageId(e);
        activity.runOnUiThread(new ShowToastRunnable(this, messageId));
    }

    @Override
    public final void onImageUpdated(final String key) {
        dataTransferTimer.recordEvent();
    }

    @Override
    public final void onImageInvalidated(final String key) {
        dataTransferTimer.recordEvent();
    }

    /**
     * SMS chats get the analytics avatar overlay as placeholder; every other chat, including one
     * with no known contact, gets null.
     */
    private void updateHeader() {
        final Contact myContact = XmsControl.getInstance().getClient().getNetworkController().getContact(conversationId);
        final boolean isSMSChat = myContact != null && myContact.isSms();
        viewFactory.setAvatarPlaceholder(isSMSChat ? XmsControl.getInstance().getAnalytics().getAvatarOverlay() : null);
    }

    @com.squareup.otto.Subscribe
    public void onCobrandingResourceProviderEvent(final ActivationFlag event) {
        Log2.debug(TAG, "onCobrandingResourceProviderEvent" + "Cobranding resources available:" + event.enabled);
        updateHeader();
        onRefresh();
    }

    /**
     * Separate from unregisterListeners, which only pauses itemCache loading.
     */
    public final void clearItemCache() {
        itemCache.shutdown();
    }
}

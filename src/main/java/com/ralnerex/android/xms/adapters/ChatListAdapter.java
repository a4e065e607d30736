package com.ralnerex.android.xms.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnerex.android.cobranding.ActivationFlag;
import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.commons.RefreshCallback;
import com.ralnerex.android.commons.RefreshHelper;
import com.ralnerex.android.commons.cache.ImageCacheListener;
import com.ralnerex.android.persist.ConversationCursor;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ChatHelper;
import com.ralnerex.android.xms.smiley.SmileyManager;
import com.ralnerex.android.xms.ui.fragments.ChatListFragment;
import com.ralnerex.android.xms.ui.view.AvatarImageView;
import com.ralnerex.sdk.control.ChatEventListener;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.control.ContactEventListener;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.GroupChatEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.Conversation;
import com.ralnerex.sdk.model.ForwardedContactChatMessage;
import com.ralnerex.sdk.model.GroupChat;
import com.ralnerex.sdk.model.LocationChatMessage;
import com.ralnerex.sdk.model.MediaChatMessage;
import com.ralnerex.sdk.model.StickerChatMessage;
import com.ralnerex.sdk.model.WidgetChatMessage;
import com.ralnerex.sdk.events2.BusProvider;
import com.ralnerex.sdk.events2.UserUtils;
import com.ralnerex.util.Log2;
import com.ralnerex.util.StringUtils;
import com.squareup.otto.Subscribe;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Renders the chat list rows itself in getView, which never calls newView or bindView. Change
 * events from several sources are routed through updateThrottle rather than redrawing directly.
 */
public class ChatListAdapter extends CursorAdapter implements
        ImageCacheListener, RefreshCallback, ChatEventListener {
    /**
     * The event is cast to ChatEvent without a type check, so only ChatEvent instances may be
     * delivered here.
     */
    @Override
    public final void onEvent(ChatEvent event) {
        ChatEvent chatEvent = event;
        if (ChatEvent.Type.ACTION_LEAVE_CONVERSATION_FAIL.equals(chatEvent.getType())) {
            Log2.debug(TAG, "event: ACTION_LEAVE_CONVERSATION_FAIL for groupId: " + ((GroupChatEvent) chatEvent).getGroupId());
            AndroidUtils.showToast(context, 2131165634);
        }
        // Every chat event, including the leave failure above, is recorded with the throttle, so a
        // burst of events leads to batched refreshes.
        updateThrottle.recordEvent();
    }

    static final String TAG = ChatListAdapter.class.getSimpleName();

    /** Preview label and icon resources per row type */
    private static final Map<ConversationRowType, int[]> rowLabelIds = new HashMap<ConversationRowType, int[]>();
    private static final Map<ConversationRowType, int[]> rowIconIds = new HashMap<ConversationRowType, int[]>();

    static {
        // Index layout shared by every array here, as read by buildMessagePreview: 0 and 1 for
        // messages with no sender (getFrom() null), 2 and 3 for received ones; the odd index is
        // used when the status is 3 or 5.
        rowLabelIds.put(ConversationRowType.PHOTO, new int[]{2131165446,
                2131165448, 2131165447, 2131165449});
        rowIconIds.put(ConversationRowType.PHOTO, new int[]{2130838156,
                2130838160, 2130838144, 2130838147});
        rowLabelIds.put(ConversationRowType.VIDEO, new int[]{2131165450,
                2131165452, 2131165451, 2131165453});
        rowIconIds.put(ConversationRowType.VIDEO, new int[]{2130838168,
                2130838164, 2130838154, 2130838151});
        rowLabelIds.put(ConversationRowType.LOCATION, new int[]{2131165686,
                2131165697, 2131165687, 2131165696});
        rowIconIds.put(ConversationRowType.LOCATION, new int[]{2130838098,
                2130838097, 2130838096, 2130838095});
        rowLabelIds.put(ConversationRowType.STICKER, new int[]{2131165733,
                2131165752, 2131165731, 2131165753});
        rowIconIds.put(ConversationRowType.STICKER, new int[]{2130838373,
                2130838372, 2130838371, 2130838370});
        rowLabelIds.put(ConversationRowType.FORWARDED_CONTACT, new int[]{
                2131165853, 2131165854, 2131165855, 2131165856});
        rowIconIds.put(ConversationRowType.FORWARDED_CONTACT, new int[]{
                2130838159, 2130838162, 2130838146, 2130838149});
    }

    /**
     * Zero-length array used only as the monitor for getItemViewType, separate from the
     * cursorManager lock.
     */
    private final byte[] viewTypeLock = new byte[0];
    /**
     * A synchronized wrapper makes single calls thread-safe; iterating over it still needs a
     * manual lock on the set.
     */
    final Set<String> pendingIds;
    final ChatListFragment fragment;

    private final Context context;
    private final LayoutInflater inflater;
    private final ChatListCursorAdapter cursorManager;
    final RefreshHelper updateThrottle;

    private Bitmap defaultAvatar;
    /** Cobranding drawable, reloaded when cobranding resources become available */
    private Drawable themeDrawable = null;
    private final ContactEventListener contactListener = new ChatListContactListener(
            this);

    @Override
    public Object getItem(int i) {
        return getConversation(i);
    }

    /**
     * Prepares the chat list adapter, which is done before a cursor is ready.
     */
    protected ChatListAdapter(ChatListFragment fragment, Context context,
                              LayoutInflater inflater) {
        // No cursor yet and flags 0, so no auto-requery or content observer; data arrives later
        // through swapCursor.
        super(context, null, 0);
        this.fragment = fragment;
        this.context = context;
        this.inflater = inflater;
        // This adapter is passed as the RefreshCallback.
        updateThrottle = new RefreshHelper(TAG, this, 15, 2000);
        pendingIds = Collections.synchronizedSet(new HashSet<String>());

        cursorManager = new ChatListCursorAdapter(this,
                fragment.getActivity(), this);
        // Loading begins in the constructor, before onResume.
        cursorManager.startLoading(null);
    }

    /**
     * Creates the chat list adapter.
     *
     * @param fragment the chat list fragment
     * @param context  the context to get resources from.
     */
    public ChatListAdapter(ChatListFragment fragment, Context context) {
        this(fragment, context, (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }

    /**
     * Must be paired with onPause. Listeners are attached only once XmsControl is initialized, but
     * the cursor manager and the bus registration are always started.
     */
    public final void onResume() {
        if (XmsControl.isInitialized()) {
            XmsControl control = XmsControl.getInstance();
            control.getClient().getCredentialControl().addListener(this);
            control.getClient().getNetworkController().addListener(contactListener);
            control.getDataManager().addListener(this);
        }

        cursorManager.startLoading(null);
        loadThemeDrawable();
        BusProvider.getBus().register(this);
    }

    /**
     * Otto's unregister throws if the object is not registered, so this must only follow onResume.
     */
    public final void onPause() {
        cursorManager.shutdown();
        if (XmsControl.isInitialized()) {
            XmsControl control = XmsControl.getInstance();
            control.getClient().getCredentialControl().removeListener(this);
            control.getClient().getNetworkController().removeListener(contactListener);
            control.getDataManager().removeListener(this);
        }
        BusProvider.getBus().unregister(this);
    }

    @Override
    public int getCount() {
        // The cursor lock keeps swapCursor from replacing the cursor between the null check and
        // getCount. With no cursor, the count is 0.
        synchronized (cursorManager.getLock()) {
            return getCursor() != null ? getCursor().getCount() : 0;
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Throws instead of returning null when the data is invalid or the position is past the end.
     * Negative positions are not checked here.
     */
    public final Conversation getConversation(int position) {
        synchronized (cursorManager.getLock()) {
            if (!mDataValid || mCursor == null
                    || position >= mCursor.getCount()) {
                throw new IllegalStateException("couldn't move cursor to "
                        + "position " + position);
            }

            return (Conversation) cursorManager.getItem(
                    getCursor(), position);
        }
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType must only return 0 or 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        synchronized (viewTypeLock) {
            // Type 0 when cursorManager already holds an item at this position, otherwise 1.
            return cursorManager.itemAt(position) != null ? 0 : 1;
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay stable across cursor swaps.
        return position;
    }

    @Override
    public View getView(int position, View recycledView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        Conversation conversation = getConversation(position);

        switch (viewType) {
            // Type 0 uses the conversation row layout, type 1 the group row layout.
            case 0:   {
                recycledView = AndroidUtils.getOrInflateView(inflater,
                        recycledView, parent,
                        R.id.ListItem_Conversation, 2130903086);
                break;
            }
            case 1: {
                recycledView = AndroidUtils.getOrInflateView(inflater,
                        recycledView, parent, R.id.ListItem_Group, 2130903087);
                break;
            }
            // The view is not replaced here; only an error is logged.
            default: {
                Log2.logError(TAG, "Unknown view type: " + viewType);
                break;
            }
        }

        // Child views are looked up once per inflated row and kept in its tag.
        ChatListViewHolder holder;
        if (recycledView.getTag() == null) {
            holder = new ChatListViewHolder();
            holder.nameView = (TextView) recycledView.findViewById(2131361941);
            holder.avatarView = (AvatarImageView) recycledView.findViewById(2131361940);
            holder.previewView = (TextView) recycledView.findViewById(2131361942);
            holder.timeView = (TextView) recycledView.findViewById(2131361944);
            holder.badgeLayout = (LinearLayout) recycledView.findViewById(2131361945);
            holder.countView = (TextView) recycledView.findViewById(2131361948);
            holder.statusIcon = (ImageView) recycledView.findViewById(2131361946);
            holder.muteIcon = (ImageView) recycledView.findViewById(2131361947);
            holder.typingIcon = (ImageView) recycledView.findViewById(2131361943);
            recycledView.setTag(holder);
        } else {
            holder = (ChatListViewHolder) recycledView.getTag();
        }

        if (conversation != null) {
            ChatMessage lastMessage = conversation.getLastMessage();

            // This is an id taken from the last message or the group, not a display name.
            String contactId = getConversationName(conversation);
            ContactControl contactControl = XmsControl.getInstance().getClient().getNetworkController();
            Contact contact = contactControl.getContact(contactId);

            boolean muted = false;
            boolean favorite = false;
            boolean showStatus = false;
            boolean showEmpty = false;
            boolean showDeleted = false;

            if (contact != null) {
                favorite = contact.isFavorite();
                showDeleted = contact.isArchived();
                showStatus = contact.isGroupChat();
                showEmpty = contact.isDistributionList();
                muted = contact.isHidden();
            }

            boolean noMessage = false;
            boolean accounts = false;
            // Only group chats can count as having no message or being self-only. In one-to-one
            // chats, showDeleted is honoured only together with showEmpty.
            if (conversation instanceof GroupChat) {
                noMessage = lastMessage == null;
                accounts = ChatHelper.isSelfOnlyChat(conversation);
            } else if (!showEmpty) {
                showDeleted = false;
            }

            boolean loading = contactControl.isLoading();

            //
            // figure out the name
            //
            String name = conversation.getName2();
            // True only for a non-null contact, so no display-name lookup happens when the contact
            // is unknown.
            if (contact instanceof Contact) {
                if (conversation instanceof GroupChat) {
                    if (StringUtils.isBlank((Object) name)) {
                        if (accounts) {
                            name = context
                                    .getString(2131165516);
                        } else {
                            name = contactControl.getDisplayName(contactId);
                        }
                    }
                } else {
                    if (StringUtils.isBlank((Object) name)) {
                        name = contactControl.getDisplayName(contactId);
                    }
                }
            }

            // Fallback text differs depending on whether contacts are still loading.
            if (name == null) {
                name = loading ? context
                        .getString(2131165772) : context
                        .getString(2131165289);
            }

            holder.nameView.setText(SmileyManager.getInstance(context)
                    .toSmileySpans(name));
            // Rows are recycled, so every property the branches below may change is reset here
            // first.
            holder.nameView.setTextAppearance(context, 2131230929);
            holder.typingIcon.setVisibility(View.GONE);
            holder.previewView.setGravity(Gravity.NO_GRAVITY);
            holder.previewView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
            holder.statusIcon.setVisibility(muted ? View.VISIBLE : View.GONE);
            holder.timeView.setVisibility(View.GONE);
            holder.avatarView.setDeleted(false);
            holder.avatarView.setThemeOverlay(false, null);

            boolean inactive = showDeleted || accounts;

            //
            // either a preview of the last message or a status line
            //
            int previewColorRes = -1;
            CharSequence preview = null;
            // A real message preview appears only for non-favorite rows that have a message and
            // are not inactive. Otherwise an italic status line is shown in a fixed color.
            if (!favorite && !noMessage && !inactive) {

                if (lastMessage != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // The client time offset is added to the message timestamp before formatting.
                    holder.timeView.setText(AndroidUtils.formatRelativeTime(
                            context, lastMessage.getTimestamp()
                                    + XmsControl.getInstance().getClient().getServerTimeDiff()));

                    // media type 1 is a photo, 3 a video
                    if (lastMessage instanceof MediaChatMessage
                            && ((MediaChatMessage) lastMessage).getMediaType() == 1) {
                        preview = buildMessagePreview(holder, lastMessage,
                                showStatus,
                                rowIconIds.get(ConversationRowType.PHOTO),
                                rowLabelIds.get(ConversationRowType.PHOTO));
                    } else if (lastMessage instanceof MediaChatMessage
                            && ((MediaChatMessage) lastMessage).getMediaType() == 3) {
                        preview = buildMessagePreview(holder, lastMessage,
                                showStatus,
                                rowIconIds.get(ConversationRowType.VIDEO),
                                rowLabelIds.get(ConversationRowType.VIDEO));
                    } else if (lastMessage instanceof LocationChatMessage) {
                        preview = buildMessagePreview(holder, lastMessage,
                                showStatus,
                                rowIconIds.get(ConversationRowType.LOCATION),
                                rowLabelIds.get(ConversationRowType.LOCATION));
                    } else if (lastMessage instanceof StickerChatMessage) {
                        preview = buildMessagePreview(holder, lastMessage,
                                showStatus,
                                rowIconIds.get(ConversationRowType.STICKER),
                                rowLabelIds.get(ConversationRowType.STICKER));
                    } else if (lastMessage instanceof ForwardedContactChatMessage) {
                        preview = buildMessagePreview(holder, lastMessage,
                                showStatus,
                                rowIconIds.get(ConversationRowType.FORWARDED_CONTACT),
                                rowLabelIds.get(ConversationRowType.FORWARDED_CONTACT)
                        );
                    } else if (lastMessage instanceof WidgetChatMessage) {
                        // A sender prefix is shown only when showStatus is set. With no original
                        // group sender, a fixed string is used.
                        String widgetSender = null;
                        if (lastMessage.getGroupOrigSenderId() == null) {
                            if (showStatus) {
                                widgetSender = context.getString(2131165296);
                            }
                        } else {
                            if (showStatus) {
                                widgetSender = getSenderName(lastMessage);
                            }
                        }
                        int resId;
                        if (((WidgetChatMessage) lastMessage).getMessageType() == WidgetChatMessage.MessageType.CREATED) {
                            resId = 2131165757;
                        } else {
                            resId = 2131165756;
                        }

                        preview = new StringBuilder()
                                .append(widgetSender != null ? (widgetSender + ": ") : "")
                                .append(context.getString(resId, ((WidgetChatMessage) lastMessage).getWidget().getName()))
                                .toString();
                        holder.previewView.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
                        holder.previewView.setGravity(Gravity.CENTER_VERTICAL);
                    } else  {
                        // Sender prefix is optional. It counts toward the 200-character cut below:
                        // a 10-character prefix leaves 190 characters of message.
                        preview = lastMessage.getMessage();
                        String lastMessageFrom = getSenderName(lastMessage);
                        if (lastMessageFrom != null) {
                            preview = lastMessageFrom + ": " + preview;
                        }
                        // limit the amount of text we are looking at in case the message is long
                        if (preview.length() > 200) {
                            preview = preview.subSequence(0, 200);
                        }
                        preview = SmileyManager.getInstance(context)
                                .toSmileySpans(preview.toString());
                    }
                }
            } else {
                holder.previewView.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
                holder.previewView.setGravity(Gravity.CENTER_VERTICAL);
                previewColorRes = 2131296376;

                // Precedence: inactive, then no message, then favorite.
                preview = null;
                if (inactive) {
                    if (showEmpty) {
                        preview = context.getString(2131165643);
                    } else {
                        preview = context.getString(2131165500);
                    }
                } else if (noMessage) {
                    preview = context
                            .getString(2131165444);
                } else if (favorite) {
                    preview = context.getString(2131165454);
                    String chatNameEntered = context.getString(2131165403);
                    // Builds "name" + ' ' + the entered text and bolds only the appended part. For
                    // example, a name of 3 characters and a text of 7 give length 11, so the span
                    // covers 4 to 11.
                    Spannable chatName = new SpannableStringBuilder(name).append(' ')
                            .append(chatNameEntered);
                    chatName.setSpan(
                            new StyleSpan(Typeface.BOLD),
                            chatName.length() - chatNameEntered.length(),
                            chatName.length(),
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    holder.nameView.setText(chatName);
                    holder.nameView.setTextAppearance(context, 2131230930);
                    holder.timeView.setVisibility(View.GONE);
                }
            }

            if (conversation instanceof GroupChat) {
                holder.avatarView.setImageResource(inactive ? 2130838139
                        : 2130838136);
            } else {
                // This local shadows the field. The fallback bitmap is passed only when showEmpty
                // is set; it is loaded once and cached, and stays null unless the drawable is a
                // BitmapDrawable.
                Bitmap defaultAvatar = null;
                if (showEmpty) {
                    if (this.defaultAvatar == null) {
                        Drawable drawable = context.getResources().getDrawable(2130837698);
                        if (drawable != null && drawable instanceof BitmapDrawable) {
                            this.defaultAvatar = ((BitmapDrawable) drawable).getBitmap();
                        }
                    }
                    defaultAvatar = this.defaultAvatar;
                }

                Bitmap b = null;
                if (contact != null) {
                    String ralnerexId = contact.getContactId();
                    b = XmsControl.getInstance()
                            .getDataManager().getAvatar(ralnerexId, defaultAvatar, true);
                }
                if (b != null) {
                    holder.avatarView.setImageBitmap(b);
                } else {
                    holder.avatarView.setImageResource(2130837874);
                }

                if (contact != null) {
                    // Only one-to-one rows with a known contact get an overlay. Group rows keep
                    // the reset from above.
                    holder.avatarView.setThemeOverlay(contact.isSms(), themeDrawable);
                }
            }

            boolean deleted = contact != null && contact.isDeleted();
            holder.avatarView.setDeleted(deleted);

            // Still -1 only when the preview branch was taken. The color then depends on whether
            // the last message has a sender.
            if (previewColorRes == -1) {
                previewColorRes = lastMessage.getFrom() == null ? 2131296365 : 2131296364;
            }
            holder.previewView.setTextColor(context.getResources()
                    .getColorStateList(previewColorRes));
            holder.previewView.setText(preview);

            int unreadCount = conversation.getUnreadCount();
            // The mute icon appears only next to an unread count. statusIcon visibility was
            // already set from muted above.
            if (unreadCount > 0) {
                holder.countView.setText(String.valueOf(unreadCount));
                holder.countView.setVisibility(View.VISIBLE);
                holder.muteIcon.setVisibility(muted ? View.VISIBLE : View.GONE);
                holder.statusIcon.setImageResource(2130838143);
                holder.badgeLayout.setBackgroundResource(2130837686);
            } else {
                holder.countView.setVisibility(View.GONE);
                holder.muteIcon.setVisibility(View.GONE);
                holder.statusIcon.setImageResource(2130838142);
                holder.badgeLayout.setBackgroundDrawable(null);
            }
        }
        return recycledView;
    }

    /**
     * Returns the last message's sender, or its recipient when there is no sender. With no
     * message, it returns the group id for group chats and null otherwise.
     */
    static String getConversationName(Conversation conversation) {
        String cursorId = null;
        ChatMessage lastMessage = conversation.getLastMessage();
        if (lastMessage != null) {
            cursorId = lastMessage.getFrom() != null ? lastMessage.getFrom() : lastMessage.getTo();
        } else {
            if (conversation instanceof GroupChat) {
                cursorId = ((GroupChat) conversation).getGroupId();
            }
        }
        return cursorId;
    }

    /**
     * Picks the label and icon by sender and status; for example, a received message with status 5
     * uses index 3. The type icon is made visible and the preview is italic, so callers must reset
     * both for other rows.
     */
    private CharSequence buildMessagePreview(ChatListViewHolder holder, ChatMessage message, boolean showSender,
                                             int[] iconIds, int[] labelIds) {
        int previewStringId;
        int typingIconId;
        String sender = null;
        if (message.getFrom() == null) {
            if (showSender) {
                sender = context.getString(2131165296);
            }
            if (message.getStatus() == 3
                    || message.getStatus() == 5) {
                previewStringId = labelIds[1];
                typingIconId = iconIds[1];
            } else {
                previewStringId = labelIds[0];
                typingIconId = iconIds[0];
            }
        } else {
            if (showSender) {
                sender = getSenderName(message);
            }
            if (message.getStatus() == 3
                    || message.getStatus() == 5) {
                previewStringId = labelIds[3];
                typingIconId = iconIds[3];
            } else {
                previewStringId = labelIds[2];
                typingIconId = iconIds[2];
            }
        }
        String preview = new StringBuilder()
                .append(sender != null ? (sender + ": ") : "")
                .append(context.getString(previewStringId))
                .toString();
        holder.typingIcon.setImageResource(typingIconId);
        holder.typingIcon.setVisibility(View.VISIBLE);
        holder.previewView.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
        holder.previewView.setGravity(Gravity.CENTER_VERTICAL);
        return preview;
    }

    /**
     * Null unless the message has a note. A fixed string is used when there is no original group
     * sender; otherwise it is the first name of that sender's display name, or null if no display
     * name is found.
     */
    private String getSenderName(ChatMessage chatMessage) {
        String sender = null;
        if (chatMessage.getNote() != null) {
            ContactControl contactControl = XmsControl.getInstance().getClient().getNetworkController();
            if (chatMessage.getGroupOrigSenderId() == null) {
                sender = context.getString(2131165296);
            } else {
                sender = contactControl.getDisplayName(chatMessage.getGroupOrigSenderId());
                if (sender != null) {
                    sender = UserUtils.splitName(sender).firstName;
                }
            }
        }
        return sender;
    }

    @Override
    public final void onRefresh() {
        // Posted to the main thread because the views may only be touched there.
        AndroidUtils.runOnMainThread(context, new ChatListRefreshRunnable(this));
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Clearing items, preloading and the base swap all happen under the lock read by getCount
        // and getConversation.
        synchronized (cursorManager.getLock()) {
            Log2.debug(TAG, "swapCursor() called!");
            cursorManager.clearItems();

            if (cursor != null) {
                ConversationCursor cc = (ConversationCursor) cursor;
                int size = cursor.getCount();

                final ListView lv = fragment.getListView();
                // The visible window is widened by two rows on each side. For example, size 50
                // with rows 10 to 15 visible gives 8 and 17: that window is loaded first, then 0
                // to 7 and 18 to 50.
                final int firstVisible = Math.max(
                        lv.getFirstVisiblePosition() - 2, 0);
                final int lastVisible = Math.min(
                        lv.getLastVisiblePosition() + 2, size);

                cursorManager.loadRange(cc, lastVisible, firstVisible, false);
                // The rows before and after are loaded only when the cursor holds more than the
                // window.
                if (size > (lastVisible - firstVisible)) {
                    cursorManager.loadRange(cc, firstVisible - 1, 0, true);
                    cursorManager.loadRange(cc, size, lastVisible + 1, true);
                }
            }

            return super.swapCursor(cursor);
        }
    }

    @Override
    public final void onImageUpdated(String id) {
        // Image updates are batched through the same throttle as chat events.
        updateThrottle.recordEvent();
    }

    @Override
    public final void onImageInvalidated(String id) {
    }

    private void loadThemeDrawable() {
        themeDrawable = XmsControl.getInstance().getAnalytics().getAvatarOverlay();
    }

    /**
     * Otto delivers this only between onResume and onPause.
     */
    @Subscribe
    public void onCobrandingResourceProviderEvent(ActivationFlag event) {
        Log2.debug(TAG, "onCobrandingResourceProviderEvent"
                + "Cobranding resources available:" + event.enabled);
        loadThemeDrawable();
        onRefresh();
    }

    public final void flushPending() {
        cursorManager.resumeLoading();
    }
}

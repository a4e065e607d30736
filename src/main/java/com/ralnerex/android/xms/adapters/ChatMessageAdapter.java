/*
 * Supplies the rows of a chat conversation with one contact to a list view. Persisted messages are
 * read in pages of sixty around the position being shown, and sent messages that are not yet
 * persisted are appended after them. Page reads run on a background executor and lock the chat
 * model; their results are merged on the UI thread under the adapter's lock, which also guards
 * getView and the other synchronized members. During the merge a map from message id to list
 * position carries the higher-ordered status across reloads. getView builds text or media bubbles
 * with expandable photo and video previews, download progress, day separators and delivery
 * indicators, and sends read confirmations for incoming messages, while chat, contact, image and
 * transfer callbacks either trigger a reload or mark the RefreshHelper so the list is redrawn.
 */
package com.ralnerex.android.xms.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnerex.android.util.MediaUtils;
import com.ralnerex.android.util.RefreshHelper;
import com.ralnerex.android.util.XMSUtils;
import com.ralnerex.android.xms.Control;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.MediaMessageStateControl.MediaMessageState;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.cache.MultilevelImageCache;
import com.ralnerex.android.xms.emoticons.EmoticonParser;
import com.ralnerex.android.xms.provider.XMSMediaProvider;
import com.ralnerex.android.xms.ui.ChatActivity;
import com.ralnerex.android.xms.ui.view.ProgressBarView;
import com.ralnerex.ping.PingActionFactory;
import com.ralnerex.ping.control.PingChatControl;
import com.ralnerex.ping.events.PingChatEventType;
import com.ralnerex.sdk.Action;
import com.ralnerex.sdk.Action.ResultHandler;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.Result;
import com.ralnerex.sdk.control.ChatEventListener;
import com.ralnerex.sdk.control.ContactEventListener;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.MediaChatMessage;
import com.ralnerex.sdk.model.persist.ChatMessageCursor;
import com.ralnerex.sdk.model.persist.PersistentChatModel;
import com.ralnerex.util.Executor;
import com.ralnerex.util.ProgressListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Implements all of these listener interfaces so one object receives chat, contact, image-load,
 * transfer-progress and refresh callbacks; each of them ends in a page reload, a pending-list
 * update, a refresh mark or a notifyDataSetChanged posted to the UI thread.
 */
public class ChatMessageAdapter extends BaseAdapter implements ChatEventListener, ContactEventListener,
        MultilevelImageCache.ImageLoadedListener, ProgressListener, RefreshHelper.RefreshCallback {

    /**
     * View-type ids returned by getItemViewType; ListView uses them as indexes into its pools of
     * recycled rows, so they must stay between 0 and MESSAGE_TYPE_COUNT - 1.
     */
    public static final int MESSAGE_TYPE_CHAT_SENT = 0;
    public static final int MESSAGE_TYPE_CHAT_RECEIVED = 1;
    public static final int MESSAGE_TYPE_CHAT_LOADING = 2;
    public static final int MESSAGE_TYPE_CHAT_MEDIA_EXPANDED_SENT = 3;
    public static final int MESSAGE_TYPE_CHAT_MEDIA_EXPANDED_RECEIVED = 4;
    /**
     * Must stay one more than the largest MESSAGE_TYPE_ constant, because getViewTypeCount returns
     * it.
     */
    private static final int MESSAGE_TYPE_COUNT = 5;

    /**
     * Messages per page: position p lives in page p / 60 at index p - page * 60, so position 130
     * is page 2, index 10.
     */
    private static final int PAGE_SIZE = 60;
    static final String TAG = ChatMessageAdapter.class.getSimpleName();

    private final ChatActivity ownerActivity;

    private final String contactId;
    private final LayoutInflater inflater;
    /**
     * The image view of the most recently bound expanded media row; when another expanded row is
     * bound, this one's bitmap is dropped, so only one full preview is held by the list at a time.
     */
    private ImageView previousContentImageView;

    /**
     * Page number to the messages read for that page; the last page may hold fewer than PAGE_SIZE
     * entries, and after each merge only pages within two of the center page are kept.
     */
    private final Map<Integer, List<ChatMessage>> messages;
    /**
     * Messages announced with status 2 through CHATMESSAGE_ADDED_PENDING; they take the last
     * positions of the list, after every persisted message, until a reload finds them in the chat
     * model.
     */
    private final List<ChatMessage> pendingMessages;
    /**
     * Message id to absolute list position, with -1 marking an entry of pendingMessages; reloads
     * use it to find the older copy of a message and keep its status.
     */
    private final Map<String, Integer> messagesLookup;
    /**
     * Persisted count plus pendingMessages.size(); getCount returns it, and getItem uses it to
     * tell pending positions from paged ones.
     */
    private int total = 0;
    /**
     * Center page of the most recent merge; a reload requested with page -1 is centered here
     * again.
     */
    private int lastPageLoaded = 0;
    /**
     * True from the moment a page read is queued until its merge finishes on the UI thread; while
     * set, loads asked for by getItem are skipped.
     */
    private boolean loading = false;
    /**
     * Number of queued page reads that have not started yet; a full reload may begin during a
     * running load only when this is zero.
     */
    private int updatesOnQueue = 0;
    /**
     * Volatile because it is read by the merge posted to the UI thread; the first merge scrolls to
     * the last row and then clears it.
     */
    private volatile boolean initialLoad = true;
    /**
     * Video durations by message id, filled only with positive values, so the media manager is not
     * asked again on each bind.
     */
    private final Map<String, Long> videoDurationLookup;

    /**
     * Runs page reads from the chat model off the UI thread.
     */
    private final Executor updateExecutor;

    /**
     * Ids whose READ_MESSAGE action has already been sent; it stops repeated getView calls from
     * sending the same action again.
     */
    private final Set<String> readCache;
    private final Calendar calendar;

    /**
     * Height given to every newly inflated row as its minimum height.
     */
    private final int MINIMUM_ROW_HEIGHT;
    /**
     * Vertical slide from 0 to -40 pixels over one second, repeating without end with a linear
     * interpolator.
     */
    private final Animation progressAnimation;
    private final RefreshHelper dataTransferRefreshHelper;

    /**
     * Holds the views of one row so they are found only once, and is stored in the row's tag; a
     * field is null when the inflated layout has no view with that id, which is why getView checks
     * mediaContentFrame and the media bar buttons before using them.
     */
    private static class ChatRowViewHolder {
        public ImageView displayPicture;
        public TextView message;
        public ImageView msgStatusIndicator;
        public ImageView msgErrorIcon;
        public TextView time;
        public View daySeparator;

        public TextView mediaSizeIndicator;
        public ImageButton mediaPauseDownloadButton;
        public ImageButton mediaPlayButton;
        public LinearLayout mediaTypeIndicator;
        public ImageView mediaTypeIndicatorImage;
        public TextView mediaDurationIndicator;
        public ImageView mediaContent;
        public ImageView mediaContentFrame;
        public ProgressBarView mediaProgressBar;
        public View mediaBarFullScreenButton;
        public View mediaBarForwardButton;
        public View mediaBarSaveButton;
        public RelativeLayout mediaBubble;
        public ImageView unknownStatusIcon;
        public ProgressBar sendingDelaySpinner;
    }

    /**
     * Sets up empty paging state and queues the first reload, which is centered on the newest page
     * and merges later on the UI thread; then it fixes the row height, builds the progress
     * animation and registers for transfer progress.
     */
    public ChatMessageAdapter(final ChatActivity ownerActivity, final String contactId, final Context context) {
        this.ownerActivity = ownerActivity;
        this.contactId = contactId;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        messages = new HashMap<Integer, List<ChatMessage>>();
        pendingMessages = new ArrayList<ChatMessage>();
        messagesLookup = new HashMap<String, Integer>();
        videoDurationLookup = new HashMap<String, Long>();
        updateExecutor = new Executor();
        readCache = new HashSet<String>();
        // Day separators compare day-of-year and year in the device time zone; this instance is
        // shared by every getView call.
        calendar = Calendar.getInstance(TimeZone.getDefault());
        updateList(true);
        // Uses the height of the bitmap that the display-picture cache returns for a null key, so
        // every row is at least as tall as that picture.
        MINIMUM_ROW_HEIGHT = Control.getInstance().getXMSMediaManager().getDisplayPictureImageCache().getImage(null).getHeight();
        progressAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.ABSOLUTE, -40.0f);
        progressAnimation.setInterpolator(new LinearInterpolator());
        progressAnimation.setRepeatCount(Animation.INFINITE);
        progressAnimation.setDuration(1000L);

        // This adapter is passed as the helper's RefreshCallback; the callbacks further down only
        // call updateRefreshTime, and performRefresh is where the redraw happens.
        dataTransferRefreshHelper = new RefreshHelper(TAG, this, 15, 3000);

        // Makes this adapter the listener of the shared progress tracker, so onStarted,
        // progressChanged, onCompleted and onError below receive media transfer events.
        Control.getInstance().getMediaMessageStateControl().getMediaMessageProgressTracker().setProgressListener(this);
    }

    public RefreshHelper getRefreshHelper() {
        return dataTransferRefreshHelper;
    }

    /**
     * Applies a pending-message event on the UI thread under the adapter lock: a new status-2
     * message is appended, and a known message is swapped in at its recorded position.
     */
    private synchronized void updateListWithPending(final ChatMessage chatMessage) {
        if (chatMessage != null) {
            ownerActivity.runOnUiThread(new Runnable() {
                public void run() {
                    synchronized (ChatMessageAdapter.this) {
                        // A status-2 message is appended to the pending list, recorded at position
                        // -1 and counted in total, so it appears as the last row before any page
                        // reload sees it.
                        if (chatMessage.getStatus() == 2) {
                            pendingMessages.add(chatMessage);
                            messagesLookup.put(chatMessage.getId(), -1);
                            total++;
                        } else if (messagesLookup.containsKey(chatMessage.getId())) {
                            replaceChatMessage(chatMessage, messagesLookup.get(chatMessage.getId()));
                        }
                    }
                    // notifyDataSetChanged runs after the lock is released; an
                    // IllegalStateException from it is caught and ignored.
                    try {
                        notifyDataSetChanged();
                    } catch (final IllegalStateException e) {
                    }
                }
            });
        }
    }

    /**
     * Swaps a message in place; the caller holds the adapter lock. A non-negative position is
     * split into page and index, for example 61 gives page 1, index 1, and nothing happens if that
     * page is not loaded; -1 searches the pending list by id.
     */
    private void replaceChatMessage(final ChatMessage m, final int position) {
        if (position >= 0) {
            final int page = position / PAGE_SIZE;
            if (messages.containsKey(page)) {
                final List<ChatMessage> c = messages.get(page);
                final int index = position - (page * PAGE_SIZE);
                c.set(index, m);
            }
        } else {
            final int index = getPendingIndex(m);
            if (index != -1) {
                pendingMessages.set(index, m);
            }
        }
    }

    /**
     * Linear search by id through the pending list; returns -1 when no pending message has that
     * id.
     */
    private int getPendingIndex(final ChatMessage m) {
        for (int i = 0; i < pendingMessages.size(); i++) {
            final ChatMessage pm = pendingMessages.get(i);
            if (pm.getId().equals(m.getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search as getPendingIndex, but returns the message itself or null.
     */
    private ChatMessage getPendingWithID(final String id) {
        for (final ChatMessage pm : pendingMessages) {
            if (pm.getId().equals(id)) {
                return pm;
            }
        }
        return null;
    }

    /**
     * Looks a position up in the given map rather than in messages, so the merge can read the
     * pages as they were before close() cleared them; returns null when the page is missing or the
     * index falls past the end of a short page.
     */
    private ChatMessage getMessageAtPositionIfLoaded(final int position, final Map<Integer, List<ChatMessage>> msgs) {
        final int page = position / PAGE_SIZE;
        if (msgs.containsKey(page)) {
            final List<ChatMessage> c = msgs.get(page);
            final int index = position - (page * PAGE_SIZE);
            if (index < c.size()) {
                return c.get(index);
            }
        }
        return null;
    }

    /**
     * The first call reads the persisted count itself and centers the reload on the page holding
     * the newest message; later calls pass -1 so loadPagesSurroundingPage reuses lastPageLoaded.
     */
    private void updateList(final boolean firstTime) {
        int t;
        if (firstTime) {
            final PersistentChatModel persistentChatModel = Control.getInstance().getClient().getChatControl().getChatModel();
            t = persistentChatModel.getCount(contactId);
        } else {
            t = total;
        }
        // With 125 messages the center is (124) / 60 = page 2; with none it is -1 / 60, which Java
        // truncates to page 0. Both calls request a full reload (closeAll).
        loadPagesSurroundingPage(firstTime ? ((t - 1) / PAGE_SIZE) : -1, true);
    }

    /**
     * Returns -1 while the message at that position is not loaded yet; like the two getters below,
     * it goes through getItem and so can queue loading of nearby pages.
     */
    public int getMessageStatus(final int position) {
        final Object item = getItem(position);
        int status = -1;
        if (item != null) {
            final ChatMessage m = (ChatMessage) item;
            status = m.getStatus();
        }
        return status;
    }

    public long getMessageTimeStamp(final int position) {
        final Object item = getItem(position);
        long timeStamp = -1;
        if (item != null) {
            final ChatMessage m = (ChatMessage) item;
            timeStamp = m.getTimeStamp();
        }
        return timeStamp;
    }

    public String getMessageContent(final int position) {
        final Object item = getItem(position);
        String message = null;
        if (item != null) {
            final ChatMessage m = (ChatMessage) item;
            message = m.getMessage();
        }
        return message;
    }

    /**
     * Asks the chat control to delete the message and returns it, or null if it was not loaded;
     * the adapter's own lists are not changed here, and stateChanged reloads them on a
     * CHATMESSAGE_REMOVED event.
     */
    public ChatMessage removeMessageAtPosition(final int position) {
        final Object item = getItem(position);
        if (item != null) {
            final ChatMessage m = (ChatMessage) item;
            Control.getInstance().getClient().getChatControl().remove(m.getId());
        }
        return (ChatMessage) item;
    }

    /**
     * Queues a background read of the pages just before, at and just after the given page (-1
     * means lastPageLoaded), then merges the result on the UI thread; closeAll rereads all three
     * and discards every other page.
     */
    private synchronized void loadPagesSurroundingPage(int pageToLoad, final boolean closeAll) {
        // A partial load is skipped while another load is running; a full reload may overlap a
        // running load only when no other read is still waiting in the executor.
        if (!loading || (closeAll && updatesOnQueue == 0)) {
            boolean loadingNecessary = false;
            // page is captured by both inner runnables, so the read and the merge use the same
            // center.
            final int page = pageToLoad == -1 ? lastPageLoaded : pageToLoad;
            // A partial load goes ahead only if one of the three pages, ignoring negative numbers,
            // is missing; for page 0 that means pages 0 and 1.
            if (!closeAll) {
                for (int i = -1; i < 2; i++) {
                    if ((page + i >= 0) && !messages.containsKey(page + i)) {
                        loadingNecessary = true;
                        break;
                    }
                }
            } else {
                loadingNecessary = true;
            }
            if (loadingNecessary) {
                // The task reads from the chat model on the executor thread and posts the merge to
                // the UI thread.
                final Runnable updateTask = new Runnable() {
                    public void run() {
                        boolean finished = false;
                        synchronized (ChatMessageAdapter.this) {
                            // Decremented when the task starts, so a full reload may be queued
                            // while this one is running.
                            updatesOnQueue--;
                        }
                        final PersistentChatModel persistentChatModel = Control.getInstance().getClient().getChatControl().getChatModel();
                        final Set<Integer> loadedPageSet = new HashSet<Integer>();
                        synchronized (ChatMessageAdapter.this) {
                            // Only complete pages count as loaded; a short page, such as the
                            // newest one, is read again so messages added since then are picked
                            // up.
                            for (final int pageNumber : messages.keySet()) {
                                if (messages.get(pageNumber).size() == PAGE_SIZE) {
                                    loadedPageSet.add(pageNumber);
                                }
                            }
                        }
                        final Map<Integer, List<ChatMessage>> loadedChats = new HashMap<Integer, List<ChatMessage>>();
                        final int t;
                        // Holding the chat model's lock keeps the count and the page reads
                        // consistent with each other; page offsets -1, 0 and +1 are read, and with
                        // closeAll all of them are read again.
                        synchronized (persistentChatModel) {
                            t = persistentChatModel.getCount(contactId);
                            for (int offset = -1; offset < 2; offset++) {
                                if (((page + offset) >= 0) && (closeAll || !loadedPageSet.contains(page + offset))) {
                                    // Reads PAGE_SIZE messages starting at the page's first
                                    // position, for example offset 120 for page 2.
                                    final ChatMessageCursor msgs = persistentChatModel.getMessages(contactId, (page + offset) * PAGE_SIZE, PAGE_SIZE);
                                    // If the activity is finishing, the cursor is closed without
                                    // being read and the flag makes the merge clear the adapter.
                                    if (ownerActivity.isFinishing()) {
                                        msgs.close();
                                        finished = true;
                                    } else {
                                        final List<ChatMessage> cl = new ArrayList<ChatMessage>(msgs.getCount());
                                        while (msgs.moveToNext()) {
                                            cl.add(msgs.getChatMessage());
                                        }
                                        msgs.close();
                                        loadedChats.put(page + offset, cl);
                                    }
                                }
                            }
                        }
                        final boolean finishedCopy = finished;
                        final int tCopy = t;
                        final Map<Integer, List<ChatMessage>> loadedChatsCopy = loadedChats;
                        // The merge runs on the UI thread so the list data changes only where
                        // ListView reads it.
                        ownerActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                synchronized (ChatMessageAdapter.this) {
                                    // A shallow copy of the page map taken before close() clears
                                    // it, so getMessageAtPositionIfLoaded can still find the old
                                    // copy of each message.
                                    final Map<Integer, List<ChatMessage>> messagesCopy = new HashMap<Integer, List<ChatMessage>>();
                                    for (final int pageNumber : messages.keySet()) {
                                        messagesCopy.put(pageNumber, messages.get(pageNumber));
                                    }
                                    // A full reload, or a read cut short by a finishing activity,
                                    // empties all pages and resets total before the new pages go
                                    // in.
                                    if (closeAll || finishedCopy) {
                                        close();
                                    }
                                    for (final int pageNumber : loadedChatsCopy.keySet()) {
                                        final List<ChatMessage> cl = loadedChatsCopy.get(pageNumber);
                                        messages.put(pageNumber, cl);
                                        for (int k = 0; k < cl.size(); k++) {
                                            final ChatMessage m = cl.get(k);
                                            // A message already known by id is compared with its
                                            // older copy: either the pending entry, which is
                                            // removed from the pending list now that the model
                                            // holds the message, or the message at its old
                                            // position in the snapshot.
                                            if (messagesLookup.containsKey(m.getId())) {
                                                final int index = messagesLookup.get(m.getId());
                                                ChatMessage om;
                                                if (index == -1) {
                                                    om = getPendingWithID(m.getId());
                                                    pendingMessages.remove(getPendingIndex(m));
                                                } else {
                                                    om = getMessageAtPositionIfLoaded(index, messagesCopy);
                                                }
                                                // Keeps whichever status ranks higher in
                                                // ChatMessage.getOrder, so a status set in memory,
                                                // for example by confirmRead, is not lost to an
                                                // older row read from the model.
                                                if ((om != null) && (ChatMessage.getOrder(om.getStatus()) > ChatMessage.getOrder(m.getStatus()))) {
                                                    m.setStatus(om.getStatus());
                                                }
                                            }
                                            // Records the new absolute position, for example index
                                            // 5 of page 2 becomes 125.
                                            messagesLookup.put(m.getId(), (pageNumber * PAGE_SIZE) + k);
                                        }
                                    }
                                    // The count read from the model plus whatever is still
                                    // pending.
                                    total = tCopy + pendingMessages.size();

                                    // Drops pages more than two away from the center together with
                                    // their lookup entries; with center 5, pages 3 to 7 are kept.
                                    final Iterator<Integer> it = messages.keySet().iterator();
                                    while (it.hasNext()) {
                                        final int pageIndex = it.next();
                                        if (Math.abs(pageIndex - page) > 2) {
                                            final List<ChatMessage> pageMessages = messages.get(pageIndex);
                                            for (final ChatMessage m : pageMessages) {
                                                messagesLookup.remove(m.getId());
                                            }
                                            it.remove();
                                        }
                                    }
                                    // Clearing loading here, and not in the background task, keeps
                                    // further loads out until the merge has been applied.
                                    lastPageLoaded = page;
                                    loading = false;
                                }
                                try {
                                    notifyDataSetChanged();
                                } catch (final IllegalStateException e) {
                                }
                                // Only the first merge scrolls to the last row, total - 1; later
                                // merges keep the user's position.
                                if (initialLoad) {
                                    ownerActivity.getListView().setSelection(total - 1);
                                    initialLoad = false;
                                }
                            }
                        });
                    }

                };
                // The counter goes up before the task is handed to the executor, so the task's
                // decrement cannot run first.
                updatesOnQueue++;
                updateExecutor.execute(updateTask);
                loading = true;
            }
        }
    }

    /**
     * Includes pending messages, which getItem serves from the end of the list.
     */
    public synchronized int getCount() {
        return total;
    }

    /**
     * Returning false with every item enabled makes ListView ask isEnabled for each row.
     */
    public boolean areAllItemsEnabled() {
        return false;
    }

    public boolean isEnabled(final int position) {
        return true;
    }

    /**
     * Serves pending messages by their offset past the persisted ones: with total 125 and two
     * pending, positions 123 and 124 are pending entries 0 and 1. Other positions come from the
     * page map after nearby pages are requested; while a page is still loading this returns null.
     */
    public synchronized Object getItem(final int position) {
        final int nonPendingTotal = total - pendingMessages.size();
        final int index = position - nonPendingTotal;
        if ((index >= 0) && (index < pendingMessages.size())) {
            return pendingMessages.get(position - nonPendingTotal);
        }
        final int page = position / PAGE_SIZE;
        // Requests the pages around this position; the read is asynchronous, so a missing page
        // still returns null on this call.
        loadPagesSurroundingPage(page, false);
        if (messages.containsKey(page)) {
            final List<ChatMessage> c = messages.get(page);
            final int msgIDIndex = position - (page * PAGE_SIZE);
            if (msgIDIndex < c.size()) {
                return c.get(msgIDIndex);
            } else {
                return null;
            }
        }
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return MESSAGE_TYPE_COUNT;
    }

    /**
     * Chooses the row type: loading while the message is not available, sent when the sender is
     * null, received otherwise, and an expanded variant for media whose state is BUBBLE_EXPANDED.
     * getView also needs a bitmap before it inflates an expanded layout, and it re-inflates
     * whenever the recycled row's id does not match.
     */
    @Override
    public synchronized int getItemViewType(final int position) {
        final int nonPendingTotal = total - pendingMessages.size();
        final int page = position / PAGE_SIZE;
        Object o = null;
        final int index = position - nonPendingTotal;
        if ((index >= 0) && (index < pendingMessages.size())) {
            o = pendingMessages.get(index);
        } else {
            loadPagesSurroundingPage(page, false);
            if (messages.containsKey(page)) {
                o = getItem(position);
            }
        }
        int viewType = MESSAGE_TYPE_CHAT_LOADING;
        if (o instanceof ChatMessage) {
            viewType = (((ChatMessage) o).getFrom() == null) ? MESSAGE_TYPE_CHAT_SENT : MESSAGE_TYPE_CHAT_RECEIVED;
            if (o instanceof MediaChatMessage) {
                final MediaChatMessage m = (MediaChatMessage) o;
                if (Control.getInstance().getMediaMessageStateControl().getStatus(m.getId()) == MediaMessageState.BUBBLE_EXPANDED) {
                    viewType = (m.getFrom() == null) ? MESSAGE_TYPE_CHAT_MEDIA_EXPANDED_SENT : MESSAGE_TYPE_CHAT_MEDIA_EXPANDED_RECEIVED;
                }
            }
        }
        return viewType;
    }

    /**
     * The position itself is the id, so an id follows the row slot and not the message when pages
     * reload.
     */
    public long getItemId(final int position) {
        return position;
    }

    /**
     * Binds one row: resolves the message and its media preview, picks and reuses or inflates the
     * layout, then fills the picture, media controls, text, time, day separator, read confirmation
     * and status icons. A position whose page is not loaded yet gets a row showing the loading
     * text.
     */
    public synchronized View getView(final int position, View convertView, final ViewGroup parent) {
        final int chatRowID;
        final int chatRowLayout;
        final Object item = getItem(position);
        ChatMessage m = null;
        String senderId = null;
        if (item != null) {
            m = (ChatMessage) item;
            senderId = m.getFrom();
        }

        final boolean isMediaMsg = (m instanceof MediaChatMessage);
        // Media type 3 is handled as video throughout this class.
        final boolean isVideo = isMediaMsg ? ((MediaChatMessage) m).getMediaType() == 3 : false;
        boolean isExpandedMediaMsg = false;
        Bitmap photoBitmap = null;
        Boolean isMediaAvailable = null;
        String mediaUrl = null;
        if (isMediaMsg) {
            mediaUrl = ((MediaChatMessage) m).getMediaURL();
            // The larger preview is used only when the message's state is BUBBLE_EXPANDED.
            if (MediaMessageState.BUBBLE_EXPANDED.equals(Control.getInstance().getMediaMessageStateControl().getStatus(m.getId()))) {
                // Video previews are fetched without the progress tracker; photos pass it so the
                // photo download reports progress.
                if (isVideo) {
                    photoBitmap = Control.getInstance().getXMSMediaManager().getPhotoImageCache().getImage(mediaUrl);
                } else {
                    photoBitmap = Control.getInstance().getXMSMediaManager().getPhotoImageCache().getImage(mediaUrl,
                            Control.getInstance().getMediaMessageStateControl().getMediaMessageProgressTracker());
                }
                if (photoBitmap != null) {
                    final Bitmap oldPhotoBitmap = photoBitmap;
                    // Shrinks the preview to 200 density-independent pixels, for example 400
                    // pixels at density 2.0.
                    photoBitmap = MediaUtils.reduceBitmapSize(photoBitmap, (int) (200 * ownerActivity.getResources().getDisplayMetrics().density));
                    // The full-size bitmap is recycled only when a new, smaller one was made;
                    // recycling the one being shown would break it.
                    if (oldPhotoBitmap != photoBitmap) {
                        oldPhotoBitmap.recycle();
                    }
                    // A video row expands only when its media file is available; the result is
                    // kept in isMediaAvailable so the progress branch does not ask again.
                    if (isVideo) {
                        isMediaAvailable = new Boolean(Control.getInstance().getXMSMediaManager().isMediaAvailable((MediaChatMessage) m));
                        isExpandedMediaMsg = isMediaAvailable;
                    } else {
                        isExpandedMediaMsg = true;
                    }
                }
            }
            // Rows that did not expand show the thumbnail instead.
            if (!isExpandedMediaMsg) {
                photoBitmap = Control.getInstance().getXMSMediaManager().getThumbnailImage(((MediaChatMessage) m));
            }
        }
        if (isExpandedMediaMsg) {
            chatRowID = (senderId == null) ? R.id.chat_row_me_media_expanded : R.id.chat_row_other_media_expanded;
        } else {
            chatRowID = (senderId == null) ? R.id.chat_row_me : R.id.chat_row_other;
        }
        // A recycled row is used only if it was inflated from the same layout, checked by its root
        // id; otherwise a new row is inflated with the minimum height.
        if (convertView == null || convertView.getId() != chatRowID) {
            if (isExpandedMediaMsg) {
                chatRowLayout = (senderId == null) ? R.layout.chat_row_me_media_expanded : R.layout.chat_row_other_media_expanded;
            } else {
                chatRowLayout = (senderId == null) ? R.layout.chat_row_me : R.layout.chat_row_other;
            }
            convertView = inflater.inflate(chatRowLayout, parent, false);
            convertView.setMinimumHeight(MINIMUM_ROW_HEIGHT);
        }

        final ChatRowViewHolder chatRowViewHolder;
        // A freshly inflated row has no tag, so its views are looked up once and stored; a
        // recycled row has its media indicators hidden first so the previous message's state does
        // not show.
        if (convertView.getTag() == null) {
            chatRowViewHolder = new ChatRowViewHolder();
            chatRowViewHolder.displayPicture = (ImageView) convertView.findViewById(R.id.chat_row_picture);
            chatRowViewHolder.message = (TextView) convertView.findViewById(R.id.chat_row_message);
            chatRowViewHolder.msgStatusIndicator = (ImageView) convertView.findViewById(R.id.chat_row_msg_status_indicator);
            chatRowViewHolder.msgErrorIcon = (ImageView) convertView.findViewById(R.id.chat_row_error_icon);
            chatRowViewHolder.sendingDelaySpinner = (ProgressBar) convertView.findViewById(R.id.chat_row_wait_spinner);
            chatRowViewHolder.unknownStatusIcon = (ImageView) convertView.findViewById(R.id.chat_row_status_busy);
            chatRowViewHolder.time = (TextView) convertView.findViewById(R.id.chat_row_time);
            chatRowViewHolder.daySeparator = convertView.findViewById(R.id.chat_row_day_separator);
            chatRowViewHolder.mediaContent = (ImageView) convertView.findViewById(R.id.chat_row_message_media);
            chatRowViewHolder.mediaPauseDownloadButton = (ImageButton) convertView.findViewById(R.id.chat_row_message_media_pause_download_button);
            chatRowViewHolder.mediaPlayButton = (ImageButton) convertView.findViewById(R.id.chat_row_message_media_play_button);
            chatRowViewHolder.mediaSizeIndicator = (TextView) convertView.findViewById(R.id.chat_row_message_media_indicator_size);
            chatRowViewHolder.mediaTypeIndicator = (LinearLayout) convertView.findViewById(R.id.chat_row_message_media_indicator);
            chatRowViewHolder.mediaTypeIndicatorImage = (ImageView) convertView.findViewById(R.id.chat_row_message_media_indicator_image);
            chatRowViewHolder.mediaDurationIndicator = (TextView) convertView.findViewById(R.id.chat_row_message_media_indicator_duration);
            chatRowViewHolder.mediaContentFrame = (ImageView) convertView.findViewById(R.id.chat_row_message_media_frame);
            chatRowViewHolder.mediaBubble = (RelativeLayout) convertView.findViewById(R.id.chat_row_message_media_bubble);
            chatRowViewHolder.mediaProgressBar = (ProgressBarView) convertView.findViewById(R.id.chat_row_message_media_progressbar);
            chatRowViewHolder.mediaBarFullScreenButton = convertView.findViewById(R.id.chat_message_media_full_screen);
            chatRowViewHolder.mediaBarForwardButton = convertView.findViewById(R.id.chat_message_media_share);
            chatRowViewHolder.mediaBarSaveButton = convertView.findViewById(R.id.chat_message_media_save);
            convertView.setTag(chatRowViewHolder);
        } else {
            chatRowViewHolder = (ChatRowViewHolder) convertView.getTag();
            chatRowViewHolder.mediaTypeIndicator.setVisibility(View.GONE);
            chatRowViewHolder.mediaDurationIndicator.setVisibility(View.GONE);
            // Compact rows also hide the download button, size label and progress bar, which the
            // code below shows again only when needed.
            switch (chatRowID) {
            case R.id.chat_row_me:
            case R.id.chat_row_other:
                chatRowViewHolder.mediaPauseDownloadButton.setVisibility(View.GONE);
                chatRowViewHolder.mediaSizeIndicator.setVisibility(View.GONE);
                chatRowViewHolder.mediaProgressBar.setVisibility(View.GONE);
                break;
            default:
                break;
            }
        }

        // The previous expanded row loses its bitmap before this row takes over as the one holding
        // a full preview.
        if (isExpandedMediaMsg) {
            if (previousContentImageView != null) {
                previousContentImageView.setImageBitmap(null);
            }
            previousContentImageView = chatRowViewHolder.mediaContent;
        }

        // A null sender means the local user, who gets the own profile picture; for others the
        // picture is looked up by contact id and set only if the contact is found.
        if (senderId != null) {
            final Contact sender = Control.getInstance().getClient().getContactControl().find(senderId);
            if (sender != null) {
                chatRowViewHolder.displayPicture.setImageBitmap(Control.getInstance().getXMSMediaManager().getDisplayPictureImageCache()
                        .getImage(sender.getId()));
            }
        } else {
            chatRowViewHolder.displayPicture.setImageBitmap(Control.getInstance().getXMSMediaManager().getMyProfilePicture());
        }

        if (m != null) {
            final int messageStatus = m.getStatus();
            if (isMediaMsg) {
                chatRowViewHolder.mediaBubble.setVisibility(View.VISIBLE);
                chatRowViewHolder.message.setVisibility(View.GONE);
                // Media content, frame and touch handling are set only when a preview or thumbnail
                // bitmap exists.
                if (photoBitmap != null) {
                    chatRowViewHolder.mediaContent.setImageBitmap(photoBitmap);
                    if (chatRowViewHolder.mediaContentFrame != null) {
                        chatRowViewHolder.mediaContentFrame.setVisibility(View.VISIBLE);
                    }
                    // A null listener clears any handler left on a recycled row; only expanded
                    // rows with a URL get the double-tap handler.
                    OnTouchListener touchListener = null;
                    if ((mediaUrl != null) && isExpandedMediaMsg) {
                        final ChatMessage message = m;
                        // a double tap on the expanded media opens it full screen
                        touchListener = new OnTouchListener() {
                            private long lastTapTime = -1;

                            public boolean onTouch(final View v, final MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    final long currentTime = System.currentTimeMillis();
                                    // Two touch-downs less than 250 ms apart open the media full
                                    // screen; the second touch is consumed.
                                    if (currentTime - lastTapTime < 250) {
                                        viewMediaFullScreen((MediaChatMessage) message);
                                        return true;
                                    }
                                    lastTapTime = currentTime;
                                }
                                return false;
                            }
                        };
                    }
                    chatRowViewHolder.mediaContent.setOnTouchListener(touchListener);
                    chatRowViewHolder.mediaContent.setScaleType(ScaleType.CENTER_CROP);
                    // Video rows get the video indicator and, when a URL exists, their duration.
                    if (isVideo) {
                        chatRowViewHolder.mediaTypeIndicatorImage.setImageResource(R.drawable.media_video_indicator_icon);
                        if (((MediaChatMessage) m).getMediaURL() != null) {
                            // A cached duration is used when present; otherwise the media manager
                            // is asked, and only a positive answer is cached.
                            final Long durationLong = videoDurationLookup.get(m.getId());
                            long duration = durationLong != null ? durationLong
                                    : Control.getInstance().getXMSMediaManager().getMediaDuration((MediaChatMessage) m);
                            if (duration > 0) {
                                if (durationLong == null) {
                                    videoDurationLookup.put(m.getId(), new Long(duration));
                                }
                                // The duration is treated as milliseconds: 75000 becomes 75
                                // seconds and is shown as 1:15.
                                chatRowViewHolder.mediaDurationIndicator.setText(DateUtils.formatElapsedTime(duration / 1000));
                                chatRowViewHolder.mediaDurationIndicator.setVisibility(View.VISIBLE);
                            }
                        }
                        // Expanded videos show the play button and hide the full-screen and save
                        // buttons; expanded photos do the reverse.
                        if (isExpandedMediaMsg) {
                            convertView.findViewById(R.id.chat_row_message_media_play_button_container).setVisibility(View.VISIBLE);
                            chatRowViewHolder.mediaBarFullScreenButton.setVisibility(View.GONE);
                            chatRowViewHolder.mediaBarSaveButton.setVisibility(View.GONE);
                            chatRowViewHolder.mediaPlayButton.setTag(m);
                            chatRowViewHolder.mediaPlayButton.setOnClickListener(chatMediaMessageClickListener);
                        }
                    } else {
                        chatRowViewHolder.mediaTypeIndicatorImage.setImageResource(R.drawable.media_picture_indicator_icon);
                        if (isExpandedMediaMsg) {
                            convertView.findViewById(R.id.chat_row_message_media_play_button_container).setVisibility(View.GONE);
                            chatRowViewHolder.mediaBarFullScreenButton.setVisibility(View.VISIBLE);
                            chatRowViewHolder.mediaBarSaveButton.setVisibility(View.VISIBLE);
                        }
                    }
                    chatRowViewHolder.mediaTypeIndicator.setVisibility(View.VISIBLE);
                }
                // Compact media rows show either transfer progress, a download button or a
                // placeholder icon.
                if (!isExpandedMediaMsg) {
                    boolean showDownloadButton = false;
                    final ProgressBarView pb = chatRowViewHolder.mediaProgressBar;
                    // Status 3 rows skip the progress check and show the error icon further down.
                    if (messageStatus != 3) {
                        String progressID = mediaUrl;
                        // Progress is tracked by media URL; a message sent by the local user that
                        // has no URL yet is tracked by its message id.
                        if (progressID == null && senderId == null) {
                            progressID = m.getId();
                        }
                        final int progress = (progressID != null) ? Control.getInstance().getMediaMessageStateControl()
                                .getMediaMessageProgressTracker().getProgress(progressID) : -1;
                        pb.setAlternate(mediaUrl != null);
                        // A negative progress means no transfer is running: the bar is hidden and
                        // the download button appears only if the media file is not available.
                        if (progress < 0) {
                            pb.setVisibility(View.GONE);
                            if (isMediaAvailable == null) {
                                isMediaAvailable = new Boolean(Control.getInstance().getXMSMediaManager().isMediaAvailable((MediaChatMessage) m));
                            }
                            if (!isMediaAvailable) {
                                showDownloadButton = true;
                            } else {
                                showDownloadButton = false;
                            }
                        } else {
                            pb.setVisibility(View.VISIBLE);
                            // Progress is capped at 100 before it reaches the bar.
                            pb.setPercentage(Math.min(progress, 100));
                            chatRowViewHolder.mediaContentFrame.setVisibility(View.VISIBLE);
                        }
                    }

                    // The download button carries the message in its tag for the click listener;
                    // the size label is shown only for a positive file size.
                    if (showDownloadButton) {
                        chatRowViewHolder.mediaPauseDownloadButton.setVisibility(View.VISIBLE);
                        chatRowViewHolder.mediaPauseDownloadButton.setTag(m);
                        chatRowViewHolder.mediaPauseDownloadButton.setOnClickListener(chatMediaMessageClickListener);
                        final long fileSize = ((MediaChatMessage) m).getMediaFileSize();
                        final boolean isSizeIndicatorVisible = fileSize > 0;
                        final String formattedFileSize = XMSUtils.formatSize(fileSize);
                        chatRowViewHolder.mediaSizeIndicator.setText(formattedFileSize);
                        if (isSizeIndicatorVisible) {
                            chatRowViewHolder.mediaSizeIndicator.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Without a download button and without a bitmap, a placeholder icon is
                        // centered and the frame is hidden.
                        if (photoBitmap == null) {
                            final int iconId = isVideo ? R.drawable.ic_menu_video_icon : R.drawable.ic_menu_picture_icon;
                            chatRowViewHolder.mediaContent.setImageResource(iconId);
                            chatRowViewHolder.mediaContent.setScaleType(ScaleType.CENTER_INSIDE);
                            if (chatRowViewHolder.mediaContentFrame != null) {
                                chatRowViewHolder.mediaContentFrame.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                // The media bar buttons exist only in some layouts; each gets the message as its
                // tag, and save is wired only for non-video media.
                if (chatRowViewHolder.mediaBarFullScreenButton != null) {
                    chatRowViewHolder.mediaBarFullScreenButton.setTag(m);
                    chatRowViewHolder.mediaBarFullScreenButton.setOnClickListener(chatMediaMessageClickListener);
                }
                if (chatRowViewHolder.mediaBarSaveButton != null && !isVideo) {
                    chatRowViewHolder.mediaBarSaveButton.setTag(m);
                    chatRowViewHolder.mediaBarSaveButton.setOnClickListener(chatMediaMessageClickListener);
                }
                if (chatRowViewHolder.mediaBarForwardButton != null) {
                    chatRowViewHolder.mediaBarForwardButton.setTag(m);
                    chatRowViewHolder.mediaBarForwardButton.setOnClickListener(chatMediaMessageClickListener);
                }
            } else {
                chatRowViewHolder.mediaBubble.setVisibility(View.GONE);
                chatRowViewHolder.message.setVisibility(View.VISIBLE);
            }
            // Media rows put the URL into the text view, which is hidden for them; text rows show
            // the message with emoticons parsed.
            chatRowViewHolder.message.setText(isMediaMsg ? ((MediaChatMessage) m).getMediaURL() : EmoticonParser.getInstance(ownerActivity)
                    .getTextEmoticonParsed(m.getMessage(), false));
            final long timestamp = m.getTimeStamp();
            // The time label adds the client's timestamp offset and shows only the time of day.
            chatRowViewHolder.time.setText(DateUtils.formatDateTime(ownerActivity.getApplicationContext(), Control.getInstance().getClient()
                    .getTimestampOffset()
                    + timestamp, DateUtils.FORMAT_SHOW_TIME));

            // A separator is shown when this message falls on a different calendar day than the
            // row above; the first row always shows one.
            if (position > 0) {
                calendar.setTimeInMillis(timestamp);
                final int day = calendar.get(Calendar.DAY_OF_YEAR);
                final int year = calendar.get(Calendar.YEAR);
                // If the previous message is not loaded yet, the comparison is with the current
                // time, so the separator appears unless the message is from today.
                final ChatMessage previousMessage = (ChatMessage) getItem(position - 1);
                if (previousMessage != null) {
                    calendar.setTimeInMillis(previousMessage.getTimeStamp());
                } else {
                    calendar.setTimeInMillis(System.currentTimeMillis());
                }
                final int dayPrevious = calendar.get(Calendar.DAY_OF_YEAR);
                final int yearPrevious = calendar.get(Calendar.YEAR);
                if (day == dayPrevious && year == yearPrevious) {
                    setDaySeparatorDate(chatRowViewHolder.daySeparator, -1);
                } else {
                    setDaySeparatorDate(chatRowViewHolder.daySeparator, timestamp);
                }
            } else {
                setDaySeparatorDate(chatRowViewHolder.daySeparator, timestamp);
            }

            // Incoming unread (status 0) messages are confirmed only while the screen is visible:
            // text at once, photos only when expanded with the frame visible, and videos only when
            // opened in viewMediaFullScreen.
            if (senderId != null && messageStatus == 0 && ownerActivity.isScreenVisible()) {
                if (isMediaMsg) {
                    if (isExpandedMediaMsg && chatRowViewHolder.mediaContentFrame.getVisibility() == View.VISIBLE) {
                        if (!isVideo) {
                            confirmRead(senderId, m);
                        }
                    }
                } else {
                    confirmRead(senderId, m);
                }
            } else {
                // Otherwise the id is forgotten, so a later confirmation may send the read action
                // again.
                readCache.remove(m.getId());
            }

            boolean indicatorVisible = false;
            boolean spinnerVisible = false;
            boolean errorIconVisible = false;
            boolean unknownStatusIconVisible = false;
            // Status 0 and 1 show the sent or read icon on the local user's messages, status 2
            // shows a spinner or, while sending is delayed, the busy icon, and status 3 shows the
            // error icon.
            switch (messageStatus) {
            case 0:
                if (senderId == null) {
                    indicatorVisible = true;
                    chatRowViewHolder.msgStatusIndicator.setImageDrawable(ownerActivity.getResources().getDrawable(
                            R.drawable.chat_message_status_sent));
                }
                break;
            case 1:
                if (senderId == null) {
                    indicatorVisible = true;
                    chatRowViewHolder.msgStatusIndicator.setImageDrawable(ownerActivity.getResources().getDrawable(
                            R.drawable.chat_message_status_read));
                }
                break;
            case 2:
                if (((PingChatControl) Control.getInstance().getClient().getChatControl()).isSendingDelayed()) {
                    unknownStatusIconVisible = true;
                } else {
                    spinnerVisible = true;
                }
                break;
            case 3:
                errorIconVisible = true;
                break;
            default:
            }
            chatRowViewHolder.unknownStatusIcon.setVisibility(unknownStatusIconVisible ? View.VISIBLE : View.GONE);
            chatRowViewHolder.msgStatusIndicator.setVisibility(indicatorVisible ? View.VISIBLE : View.GONE);
            chatRowViewHolder.sendingDelaySpinner.setVisibility(spinnerVisible ? View.VISIBLE : View.GONE);
            chatRowViewHolder.msgErrorIcon.setVisibility(errorIconVisible ? View.VISIBLE : View.GONE);
            // The time is shown for incoming messages and for own messages with status 0 or 1, not
            // while sending or after an error.
            final boolean timestampVisible = indicatorVisible || senderId != null;
            chatRowViewHolder.time.setVisibility(timestampVisible ? View.VISIBLE : View.GONE);

        } else {
            // The message is not loaded yet, so the row shows the loading text and no separator.
            chatRowViewHolder.message.setText(R.string.loading);
            setDaySeparatorDate(chatRowViewHolder.daySeparator, -1);
        }
        return convertView;
    }

    /**
     * Shares the media through a chooser with the file as a content URI from the media provider,
     * its content type, a subject chosen by media type and a body text; unavailable media gets a
     * toast instead.
     */
    private void forwardMediaMessage(final MediaChatMessage message) {
        if (Control.getInstance().getXMSMediaManager().isMediaAvailable(message, false)) {
            String shareText = ownerActivity.getString(R.string.share_picture_body);
            // Every "%@" in the share text is replaced with the session property USER_PIN.
            shareText = shareText.replace("%@", Control.getInstance().getClient().getClientSession().getProperty("com.ralnerex.xms.USER_PIN"));
            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, XMSMediaProvider.generateMediaUri(message));
            intent.setType(message.getContentType());
            // Type 1 gets the picture subject, type 3 the video subject, and any other type the
            // app name.
            switch (message.getMediaType()) {
            case 1:
                intent.putExtra(Intent.EXTRA_SUBJECT, ownerActivity.getString(R.string.share_picture_subject));
                break;
            case 3:
                intent.putExtra(Intent.EXTRA_SUBJECT, ownerActivity.getString(R.string.share_video_subject));
                break;
            default:
                intent.putExtra(Intent.EXTRA_SUBJECT, ownerActivity.getString(R.string.app_name));
                break;
            }
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            ownerActivity.startActivity(Intent.createChooser(intent, ownerActivity.getString(R.string.add_contacts_share_title)));
        } else {
            Control.getInstance().showToastMessage(ownerActivity.getString(R.string.chat_media_file_not_available_toast));
        }
    }

    /**
     * Opens the media in a viewer activity that is kept out of the history, retrying with a
     * wildcard MIME subtype when nothing handles the exact type; unavailable media gets a toast.
     */
    private void viewMediaFullScreen(final MediaChatMessage message) {
        if (Control.getInstance().getXMSMediaManager().isMediaAvailable(message, false)) {
            final Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // Opening an incoming unread video counts as reading it, so the read confirmation and
            // the watch event are sent here and not from getView.
            if (3 == message.getMediaType()) {
                final String senderId = message.getFrom();
                if (senderId != null && message.getStatus() == 0) {
                    confirmRead(senderId, message);
                    FlurryLogger.getInstance().onEvent(FlurryLogger.EventType.VIDEO_WATCHED);
                }
            }
            final Uri mediaUri = XMSMediaProvider.generateMediaUri(message);
            intent.setDataAndType(mediaUri, message.getContentType());
            intent.putExtra("android.intent.extra.showActionIcons", true);
            intent.putExtra("android.intent.extra.finishOnCompletion", false);
            try {
                ownerActivity.startActivity(intent);
            } catch (final ActivityNotFoundException e) {
                try {
                    // retry with a wildcard subtype, e.g. "video/*"
                    final String type = intent.getType();
                    // A type without a '/' gives indexOf -1, and the retried type becomes just
                    // "*".
                    intent.setDataAndType(mediaUri, type.substring(0, type.indexOf('/') + 1) + "*");
                    ownerActivity.startActivity(intent);
                } catch (final Exception e1) {
                    // Any failure of the second attempt ends in the not-viewable toast.
                    Control.getInstance().showToastMessage(
                            ownerActivity.getString(R.string.chat_media_file_not_viewable_toast, 1, true));
                }
            }
        } else {
            Control.getInstance().showToastMessage(
                    ownerActivity.getString(R.string.chat_media_file_not_available_toast, 1, true));
        }
    }

    /**
     * Marks the message as status 1 in memory and in the chat control on each call, but sends the
     * READ_MESSAGE action only the first time an id is seen.
     */
    private void confirmRead(final String senderID, final ChatMessage m) {
        m.setStatus(1);
        final Client client = Control.getInstance().getClient();
        client.getChatControl().updateStatus(m.getId(), m.getStatus());
        // readCache is what stops repeated binds of the same row from sending the action again.
        if (!readCache.contains(m.getId())) {
            readCache.add(m.getId());
            final Hashtable<String, String> parameters = new Hashtable<String, String>();
            parameters.put("e_user", senderID);
            parameters.put("e_msgid", m.getId());
            final Action readAction = PingActionFactory.getActionFactory().createAction(PingActionFactory.ActionType.READ_MESSAGE, parameters);
            readAction.setResultHandler(new ResultHandler() {
                public void handleResult(final Result result) {
                    if (result.isOk()) {
                        // A successful read action moves the message to status 4, in memory and in
                        // the chat control.
                        m.setStatus(4);
                        client.getChatControl().updateStatus(m.getId(), m.getStatus());
                    }
                }
            });
            client.sendAction(readAction);
        }
    }

    /**
     * A negative timestamp hides the separator; otherwise its date label is filled using DateUtils
     * with no format flags.
     */
    private void setDaySeparatorDate(final View daySeparator, final long timestamp) {
        if (timestamp < 0) {
            daySeparator.setVisibility(View.GONE);
        } else {
            ((TextView) daySeparator.findViewById(R.id.chat_row_day_separator_date)).setText(DateUtils.formatDateTime(
                    ownerActivity.getApplicationContext(), timestamp, 0));
            daySeparator.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Add, remove, update and batch-update events reload all pages around the current center; a
     * pending add goes through the pending path; sending slowed or resumed only redraws, which
     * swaps status-2 rows between spinner and busy icon.
     */
    public void stateChanged(final ChatEvent event) {
        if (event.getType() == ChatEvent.Type.CHATMESSAGE_ADDED || event.getType() == ChatEvent.Type.CHATMESSAGE_REMOVED
                || event.getType() == ChatEvent.Type.CHATMESSAGE_UPDATED || event.getType() == ChatEvent.Type.CHATMESSAGE_BATCH_UPDATED) {
            // Sets the list's transcript mode to normal before the reload.
            ownerActivity.getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            updateList(false);
        } else if (event.getType() == ChatEvent.Type.CHATMESSAGE_ADDED_PENDING) {
            updateListWithPending((ChatMessage) event.getData());
        } else if ((event.getType() == PingChatEventType.MESSAGE_SENDING_SLOWED) || (event.getType() == PingChatEventType.MESSAGE_SENDING_RESUMED)) {
            notifyDataSetChangedOnUIThread();
        }
    }

    /**
     * Drops all pages and resets total; messagesLookup and pendingMessages are kept, and the merge
     * that calls this adds the pending count back.
     */
    private synchronized void close() {
        messages.clear();
        total = 0;
    }

    /**
     * Contact changes can alter names and pictures, so they only mark the refresh helper.
     */
    public void stateChanged(final ContactEvent event) {
        dataTransferRefreshHelper.updateRefreshTime();
    }

    public String getContanctID() {
        return contactId;
    }

    /**
     * Image loads and failures only mark the refresh helper, and the redraw comes later through
     * performRefresh.
     */
    public void onImageLoaded(final String url) {
        dataTransferRefreshHelper.updateRefreshTime();
    }

    public void onImageDownloadFailure(final String url) {
        dataTransferRefreshHelper.updateRefreshTime();
    }

    /**
     * Lets callbacks from other threads redraw the list safely on the UI thread.
     */
    private void notifyDataSetChangedOnUIThread() {
        ownerActivity.runOnUiThread(new Runnable() {

            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * One listener shared by every media button; the message comes from the view's tag set in
     * getView, and the view id selects the action.
     */
    private final OnClickListener chatMediaMessageClickListener = new OnClickListener() {
        public void onClick(final View v) {
            final MediaChatMessage mediaChatMessage = (MediaChatMessage) v.getTag();
            switch (v.getId()) {
            // Download on a photo (type 1) only expands its bubble, and getView then fetches the
            // photo with progress tracking; download on a video (type 3) needs mounted external
            // storage, fetches its preview, starts the media download and expands it.
            case R.id.chat_row_message_media_pause_download_button:
                switch (mediaChatMessage.getMediaType()) {
                case 1:
                    // clear() is called before setting BUBBLE_EXPANDED for this message, so the
                    // state control holds only this message's state afterward.
                    Control.getInstance().getMediaMessageStateControl().clear();
                    Control.getInstance().getMediaMessageStateControl()
                            .setStatus(mediaChatMessage.getId(), MediaMessageState.BUBBLE_EXPANDED);
                    break;
                case 3:
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        Control.getInstance().getXMSMediaManager().getPhotoImageCache().getImage(mediaChatMessage.getMediaURL());
                        Control.getInstance().getXMSMediaManager()
                                .downloadAndSaveMediaData(mediaChatMessage, Control.getInstance().getMediaMessageStateControl().getMediaMessageProgressTracker());
                        Control.getInstance().getMediaMessageStateControl().clear();
                        Control.getInstance().getMediaMessageStateControl()
                                .setStatus(mediaChatMessage.getId(), MediaMessageState.BUBBLE_EXPANDED);
                    } else {
                        Control.getInstance().showToastMessage(ownerActivity.getString(R.string.error_no_sdcard_available), Toast.LENGTH_LONG, true);
                    }
                    break;
                default:
                    break;
                }
                // Redraws so the row switches to its expanded or progress layout.
                notifyDataSetChanged();
                break;
            case R.id.chat_row_message_media_play_button:
                // Fall through
            case R.id.chat_message_media_full_screen:
                viewMediaFullScreen((MediaChatMessage) mediaChatMessage);
                break;
            case R.id.chat_message_media_share:
                forwardMediaMessage((MediaChatMessage) mediaChatMessage);
                break;
            case R.id.chat_message_media_save:
                // Save is passed the media URL.
                Control.getInstance().getXMSMediaManager().saveMediaToGallery((mediaChatMessage.getMediaURL()));
                break;
            default:
                break;
            }

        }
    };

    /**
     * Transfer start and progress only mark the refresh helper, which limits how often these
     * frequent events redraw the list.
     */
    public void onStarted(final String id) {
        dataTransferRefreshHelper.updateRefreshTime();
    }

    public void progressChanged(final String id, final int progress) {
        dataTransferRefreshHelper.updateRefreshTime();
    }

    /**
     * Nothing to do on completion.
     */
    public void onCompleted(final String id) {
    }

    public void onError(final String id, final Exception e) {
        // An exception message containing "No space left on device" selects the storage-full
        // toast; anything else, including a null exception, selects the general failure toast.
        final int errorMsgCode = e != null && e.getMessage() != null && e.getMessage().contains("No space left on device") ? R.string.chat_media_failed_no_space_left_toast
                : R.string.chat_media_failed_toast;
        ownerActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ownerActivity, errorMsgCode, Toast.LENGTH_LONG).show();
                ChatMessageAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Called through RefreshHelper.RefreshCallback; it posts the redraw to the UI thread.
     */
    public void performRefresh() {
        notifyDataSetChangedOnUIThread();
    }

}

/*
 * Shows the user's conversations in a list fed by ChatListAdapter, opens the tapped chat, and
 * offers a long-press menu of chat actions built from the matching contact's flags. Lifecycle
 * callbacks drive the adapter: onCreateView builds it, onResume and onPause pass through to it
 * unless no session could be obtained in onCreate, later resumes refresh it, and onDestroy flushes
 * it. onChatsLoaded is the hook where the list's loaded state replaces the spinner and the time
 * since loadStartTime is logged. onCreateContextMenu records the chosen chat in contextChatId, and
 * onContextItemSelected consumes and clears that value, so the two must run in that order.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.FlurryLogger.EventType;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.adapters.ChatListAdapter;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.helpers.ChatHelper;
import com.ralnerex.android.xms.helpers.ShortcutInstaller;
import com.ralnerex.android.xms.ui.base.AsyncTaskWithSpinnerActivity;
import com.ralnerex.android.xms.ui.dialog.LeaveChatDialog;
import com.ralnerex.android.xms.ui.dialog.RemoveChatDialog;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.Conversation;
import com.ralnerex.sdk.model.GroupChat;
import com.ralnerex.util.EventParams;
import com.ralnerex.util.Log2;

import java.util.Enumeration;

public class ChatListFragment extends SherlockListFragment {
    private ChatListAdapter chatAdapter;
    private XmsControl appHost;
    private View rootView;

    private ListView listView;
    /**
     * Set only when XmsControl.getInstance() throws in onCreate; while true, appHost is null and
     * the adapter's onResume and onPause calls are skipped.
     */
    private boolean sessionUnavailable = false;
    /**
     * True until the first onResume, so the adapter created in onCreateView is not refreshed right
     * away; every later resume refreshes it.
     */
    private boolean firstResume;
    private View noChatsView;
    private View progressView;
    /**
     * Conversation name captured when the context menu is built; read once and cleared by
     * onContextItemSelected.
     */
    private String contextChatId;
    private View emptyView;
    /**
     * Millisecond start of the load being timed; zero means no load is being timed, and onResume
     * then starts a new measurement.
     */
    private long loadStartTime;

    public ChatListFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Taken before super.onCreate so the logged loading time also covers fragment creation.
        loadStartTime = System.currentTimeMillis();
        super.onCreate(bundle);
        firstResume = true;

        try {
            appHost = XmsControl.getInstance();
        } catch (IllegalStateException e) {
            // no session available
            sessionUnavailable = true;
            // With no session the fragment sends the user home instead; appHost stays null, so
            // code that dereferences it must not run in this state.
            ActivityHelper.openHome(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chat_list, container, false);

        // Get ListView object from xml
        listView = (ListView) rootView.findViewById(android.R.id.list);
        registerForContextMenu(listView);
        View footer = inflater.inflate(R.layout.chat_list_footer, null);
        // The footer is added with null data and isSelectable false, so it cannot be clicked and
        // never yields a Conversation.
        listView.addFooterView(footer, null, false);

        // The adapter receives this fragment as well as the application context.
        chatAdapter = new ChatListAdapter(this, getActivity().getApplicationContext());
        setListAdapter(chatAdapter);

        // initialize the loading spinner
        progressView = rootView.findViewById(R.id.chats_progress);
        progressView.findViewById(R.id.conversation_loading_spinner).setBackgroundResource(R.drawable.spinner);

        // initialize the "new" view, displayed when empty chatlist
        emptyView = rootView.findViewById(R.id.new_user_empty_list);

        // Load the image resource and set the bounds to the drawable's natural width and height
        Drawable imageBelow = getResources().getDrawable(R.drawable.empty_no_chats);
        // Bounds are set to the drawable's intrinsic size, for example 0, 0, 120, 80 for a 120 by
        // 80 image.
        imageBelow.setBounds(0, 0, imageBelow.getIntrinsicWidth(), imageBelow.getIntrinsicHeight());

        noChatsView = rootView.findViewById(R.id.no_chats_view);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryLogger.getInstance().startSession(getActivity());
        FlurryLogger.getInstance().logEvent(EventType.ACT_CHAT_LIST);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryLogger.getInstance().endSession(getActivity());
    }

    @Override
    public void onResume() {
        // After onChatsLoaded resets the timer to zero, a resume begins timing the reload it
        // triggers.
        if (loadStartTime == 0) {
            loadStartTime = System.currentTimeMillis();
        }
        super.onResume();

        if (!sessionUnavailable) {
            chatAdapter.onResume();
        }
        // The first resume only clears the flag; later ones, such as returning from an opened
        // chat, call onRefresh so the list reflects changes.
        if (!firstResume) {
            chatAdapter.onRefresh();
        } else {
            firstResume = false;
        }
    }

    @Override
    public ListView getListView() {
        // Returns the list found in onCreateView rather than the superclass lookup, so it is null
        // before the view exists.
        return listView;
    }

    @Override
    public void onListItemClick(ListView chatlist, View item, int position, long id) {
        super.onListItemClick(chatlist, item, position, id);
        // Get the item that was clicked
        Object o = chatlist.getItemAtPosition(position);
        // Rows that are not conversations are ignored. Group chats open by group id; other chats
        // open by their first participant, and a chat with no participants opens nothing.
        if (o instanceof Conversation) {
            if (o instanceof GroupChat) {
                String cid = ((GroupChat) o).getGroupId();
                ActivityHelper.openChatWithFlag(getActivity(), cid, false);
            } else {
                Conversation c = (Conversation) o;
                // Simple 1-1 chat
                Enumeration< ? > e = c.getParticipantEnumeration();
                if (e.hasMoreElements()) {
                    // Use only the first participant
                    String cid = (String) e.nextElement();

                    ActivityHelper.openChatWithFlag(getActivity(), cid, false);
                }
            }
        }
    }

    @Override
    public void onPause() {
        if (!sessionUnavailable) {
            // The adapter is paused before super.onPause.
            chatAdapter.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        chatAdapter.flushPending();
        super.onDestroy();
    }

    /**
     * The list has been updated.
     */
    public final void onChatsLoaded() {
        // The rootView check skips view updates when the callback arrives before the view exists,
        // and an IllegalStateException raised here is swallowed so timing is still logged.
        try {
            // update the views state based on the result
            if (rootView != null) {
                progressView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                // The list's empty view is set only once loading has finished, so the spinner is
                // shown instead while loading.
                getListView().setEmptyView(emptyView);
                // show on-boarding empty view when there are no chats
                if (chatAdapter.getCount() > 0) {
                    noChatsView.setVisibility(View.GONE);
                } else {
                    noChatsView.setVisibility(View.VISIBLE);
                }
            }
        } catch (IllegalStateException ex) {
            // ignore
        }
        // log loading time
        Log2.info("Loading time (l):", String.valueOf(System.currentTimeMillis() - loadStartTime));
        // Zero tells the next onResume to start a fresh measurement.
        loadStartTime = 0;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Get the object represented by the context menu
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Without adapter menu info, or if the adapter has no conversation at that position, no
        // items are added.
        Conversation c = info == null ? null : chatAdapter.getConversation(info.position);
        if (c != null) {
            // need to compute the correct contactId to construct a correct (and useful) menu
            contextChatId = ChatHelper.getConversationName(c);
            Contact contact = getContactControl().getContact(contextChatId);
            if (contact != null) {
                boolean isDistributionList = contact.isDistributionList();
                // Favorite and shortcut items are offered only for non-favorite contacts; the
                // favorite label is chosen by the contact's deleted flag.
                if (!contact.isFavorite()) {
                    menu.add(CONTEXT_MENU_GROUP, MENU_FAVORITE, 0, contact.isDeleted() ? R.string.mark_as_non_deleted
                            : R.string.mark_as_deleted);
                    menu.add(CONTEXT_MENU_GROUP, MENU_CREATE_SHORTCUT, 0, R.string.create_shortcut);
                }
                // Leave is offered for a non-archived distribution list, or a non-archived group
                // chat unless it is a GroupChat where ChatHelper.isSelfOnlyChat is true; plain
                // contacts never get it.
                boolean hasLeaveMenu = false;
                if (isDistributionList) {
                    hasLeaveMenu = !contact.isArchived();
                } else if (contact.isGroupChat()) {
                    if (!contact.isArchived()) {
                        boolean canLeave = true;
                        if (c instanceof GroupChat) {
                            if (ChatHelper.isSelfOnlyChat(c)) {
                                canLeave = false;
                            }
                        }
                        hasLeaveMenu = canLeave;
                    }
                } else {
                    // For one-to-one chats with non-service accounts, a favorite contact gets the
                    // forget item and any other gets the block item.
                    if (!contact.isServiceAccount()) {
                        if (contact.isFavorite()) {
                            menu.add(CONTEXT_MENU_GROUP, MENU_FORGET_SENDER, 0, R.string.forget_sender_menu);
                        } else {
                            menu.add(CONTEXT_MENU_GROUP, MENU_BLOCK_SENDER, 0, R.string.block_sender_menu);
                        }
                    }
                }
                if (hasLeaveMenu) {
                    menu.add(CONTEXT_MENU_GROUP, MENU_LEAVE_CHAT, 0,
                            isDistributionList ? R.string.leave_distribution_list_menu : R.string.leave_chat_menu);
                }

                // mute chat/unmute chat state toggle
                boolean isMuteState = false;
                // Mute or unmute appears only alongside leave; for example an archived group chat
                // gets neither, and the contact's hidden flag picks which of the two is shown.
                if (hasLeaveMenu && (contact.isGroupChat() || isDistributionList)) {
                    isMuteState = true;
                }
                if (isMuteState) {
                    if (contact.isHidden()) {
                        menu.add(CONTEXT_MENU_GROUP, MENU_UNMUTE_CHAT, 0, R.string.unmute_chat);
                    } else {
                        menu.add(CONTEXT_MENU_GROUP, MENU_MUTE_CHAT, 0, R.string.mute_chat);
                    }
                }
                if (c.getLastMessage() != null) { // Only offer export when the conversation has a last message
                    menu.add(CONTEXT_MENU_GROUP, MENU_EXPORT_CHAT, 0, R.string.export_chat_menu);
                }
            }
            // Remove is offered for every conversation found, whether or not a contact matched.
            menu.add(CONTEXT_MENU_GROUP, MENU_REMOVE_CHAT, 0, R.string.remove_chat_menu);
        }
    }

    /**
     * Overriding long click
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The superclass result is returned unchanged, even when this method handles the item.
        boolean result = super.onContextItemSelected(item);

        // Handle conversation group menu
        if (item.getGroupId() == CONTEXT_MENU_GROUP) {
            // Use the copy.
            String cid = contextChatId;
            // Cleared at once so a later selection cannot act on a chat chosen for an earlier
            // menu.
            contextChatId = null;

            if (cid != null) {
                ContactControl contactControl = getContactControl();
                Contact contact = contactControl.getContact(cid);

                switch (item.getItemId()) {
                case MENU_FAVORITE: {
                    // The new favorite value is the negation of the deleted flag, matching the
                    // label chosen when the menu was built.
                    boolean makeFavorite = !contact.isDeleted();
                    contactControl.markAsFavorite2(contact, makeFavorite);
                    ChatHelper.logFavoriteChange(contact, "Conversation Screen", makeFavorite);
                    break;
                }

                case MENU_BLOCK_SENDER: {
                    contactControl.blockContact2(cid);
                    break;
                }

                case MENU_FORGET_SENDER: {
                    contactControl.unblockContact2(cid);
                    break;
                }

                case MENU_REMOVE_CHAT: {
                    if (cid != null) {
                        RemoveChatDialog.newInstance(cid).show(getFragmentManager(), "REMOVE_CHAT");
                    }
                    break;
                }
                case MENU_LEAVE_CHAT: {

                    boolean isDistributionList = contact.isDistributionList();
                    if (cid != null) {
                        if (isDistributionList) {
                            LeaveChatDialog.newInstance(cid, R.string.leave_distribution_list_dialog_title,
                                    R.string.leave_distribution_list_dialog_message).show(getFragmentManager(),
                                    "LEAVE_DISTRIBUTION_LIST");
                        } else {
                            LeaveChatDialog.newInstance(cid, R.string.leave_chat_dialog_title, R.string.leave_chat_dialog_message)
                                    .show(getFragmentManager(), "LEAVE_GROUP_CHAT");
                        }
                    }
                    break;
                }

                case MENU_MUTE_CHAT: {
                    // flurry
                    EventParams params = new EventParams();
                    params.put("event", "mute");
                    params.put("source", "chat list context menu");
                    // Mute and unmute log the same event type, told apart by the event parameter,
                    // and both set the contact status to the negation of its hidden flag.
                    FlurryLogger.getInstance().logEventWithParams(EventType.MUTE_GROUP_CONVERSATION, params);

                    contactControl.updateContactStatus(contact, !contact.isHidden());
                    break;
                }

                case MENU_UNMUTE_CHAT: {
                    // flurry
                    EventParams params = new EventParams();
                    params.put("event", "unmute");
                    params.put("source", "chat list context menu");
                    FlurryLogger.getInstance().logEventWithParams(EventType.MUTE_GROUP_CONVERSATION, params);

                    contactControl.updateContactStatus(contact, !contact.isHidden());
                    break;
                }

                case MENU_CREATE_SHORTCUT: {
                    // The shortcut is installed for the contact with the application context, the
                    // host's data manager and the logger.
                    new ShortcutInstaller().installShortcut(contact, getActivity().getApplicationContext(),
                            appHost.getDataManager(), FlurryLogger.getInstance());
                    break;
                }
                case MENU_EXPORT_CHAT: {
                    // Export the chat
                    Context context = getActivity();
                    // The cast requires the hosting activity to be an
                    // AsyncTaskWithSpinnerActivity; any other host raises ClassCastException here.
                    AsyncTaskWithSpinnerActivity dlgContext = (AsyncTaskWithSpinnerActivity) context;
                    appHost.exportConversation(dlgContext, cid, 1);
                    break;
                }
                }
            }
        }
        return result;
    }

    /**
     * Group id 2 marks this fragment's items so onContextItemSelected ignores items from other
     * groups; the item ids run from Menu.FIRST to Menu.FIRST + 8 and are all distinct.
     */
    private static final int CONTEXT_MENU_GROUP = 2;
    private static final int MENU_REMOVE_CHAT = Menu.FIRST + 0;
    private static final int MENU_BLOCK_SENDER = Menu.FIRST + 1;
    private static final int MENU_FORGET_SENDER = Menu.FIRST + 2;
    private static final int MENU_MUTE_CHAT = Menu.FIRST + 3;
    private static final int MENU_UNMUTE_CHAT = Menu.FIRST + 4;
    private static final int MENU_LEAVE_CHAT = Menu.FIRST + 5;
    private static final int MENU_FAVORITE = Menu.FIRST + 6;
    private static final int MENU_EXPORT_CHAT = Menu.FIRST + 7;
    private static final int MENU_CREATE_SHORTCUT = Menu.FIRST + 8;

    private ContactControl getContactControl() {
        // The contact control is the client's network controller and needs appHost, which is null
        // when no session was available.
        return appHost.getClient().getNetworkController();
    }
}

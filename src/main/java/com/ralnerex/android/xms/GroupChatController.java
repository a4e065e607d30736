/*
 * Extends the chat control to cache a current group id with its GroupChat, and to react to group
 * chat events. The id is set from outside. The GroupChat is loaded lazily from the credential
 * control when it is missing, stale or a refresh is forced, and it is replaced when an event
 * brings a copy for the same group. A successful group creation remembers the group name as
 * pending, and the matching new-conversation event then opens that chat if the foreground activity
 * is a ChatActivity. Participant and conversation events also refresh the group contact's display
 * name.
 */
package com.ralnerex.android.xms;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.persist.ConversationStore;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.ui.ChatActivity;
import com.ralnerex.sdk.control.ChatControl;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.GroupChatEvent;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactField;
import com.ralnerex.sdk.model.GroupChat;
import com.ralnerex.util.Log2;
import com.ralnerex.util.StringUtils;

import java.util.Vector;

public class GroupChatController extends ChatControl {

    private static final String LOG_TAG = GroupChatController.class.getSimpleName();

    /**
     * A zero-length array serves only as the monitor that guards the current id and the cached
     * chat.
     */
    private final byte[] lock = new byte[0];
    private String currentGroupId;
    private GroupChat currentGroupChat;
    /**
     * Holds the group name from GROUP_CREATION_OK until a new-conversation event with that name
     * opens the chat, or until creation fails.
     */
    private String pendingGroupId;

    public final String getCurrentGroupId() {
        synchronized (lock) {
            return this.currentGroupId;
        }
    }

    public final void setCurrentGroupId(final String groupId) {
        synchronized (lock) {
            if (this.currentGroupId == null
                || !this.currentGroupId.equals(groupId)) {
                this.currentGroupId = groupId;
            }
            // Clears the cached chat when the id is cleared or now names another group, so the
            // next loadCurrentGroupChat fetches afresh.
            if (groupId == null
                || (this.currentGroupChat != null && !this.currentGroupChat.getGroupId().equals(groupId))) {
                synchronized (lock) {
                    this.currentGroupChat = null;
                }
            }
        }
    }

    private void setCurrentGroupChat(final GroupChat groupChat) {
        synchronized (lock) {
            this.currentGroupChat = groupChat;
        }
    }

    public final GroupChat getCurrentGroupChat() {
        return loadCurrentGroupChat(false);
    }

    public final boolean isCurrentGroupChat(final String groupId) {
        synchronized (lock) {
            // Returns false when nothing is cached. A null groupId throws NullPointerException
            // once a chat is cached.
            return this.currentGroupChat != null && groupId.equals(this.currentGroupChat.getGroupId());
        }
    }

    /**
     * Reloads when forceRefresh is set, nothing is cached, or the cached chat's group id differs
     * from the current id. With no current id it returns whatever is cached, without a lookup.
     */
    public final GroupChat loadCurrentGroupChat(final boolean forceRefresh) {
        synchronized (lock) {
            if (this.currentGroupId != null
                && (forceRefresh || this.currentGroupChat == null || !this.currentGroupId.equals(this.currentGroupChat.getGroupId()))) {
                this.currentGroupChat = XmsControl.getInstance().getClient().getCredentialControl().getGroupChat(this.currentGroupId);
                Log2.debug("TAG", "currentGroupChat --> " + this.currentGroupChat);
            }
            return this.currentGroupChat;
        }
    }

    @Override
    protected final void onChatEvent(final ChatEvent event) {
        // The base class handles the event first, and the group-specific handling below runs after
        // it.
        super.onChatEvent(event);
        Log2.debug(LOG_TAG, "" + event);
        if (event instanceof GroupChatEvent) {
            if (ChatEvent.Type.GROUP_PARTICIPANT_JOINED.equals(event.getType()) ||
                ChatEvent.Type.GROUP_PARTICIPANT_LEFT.equals(event.getType()) ||
                ChatEvent.Type.GROUP_NEW_CONVERSATION.equals(event.getType())) {
                // The event's description is used as the group id for the lookup fallback.
                String groupId = ((GroupChatEvent) event).getDescription();
                // Only a GROUP_NEW_CONVERSATION event is read for a GroupChat payload; joined and
                // left events always go to the lookup by id.
                GroupChat groupChat = ChatEvent.Type.GROUP_NEW_CONVERSATION.equals(event.getType())
                                      && event.getData() instanceof GroupChat
                    ? (GroupChat) event.getData()
                    : null;
                if (groupChat == null && groupId != null) {
                    // fall back to a lookup by group id:
                    groupChat = XmsControl.getInstance().getClient().getCredentialControl().getGroupChat(groupId);
                }
                if (groupChat != null) {
                    // we might need to open the new chat on the UI side:
                    synchronized (lock) {
                        // The pending value is compared with the event's group name, because
                        // GROUP_CREATION_OK stored the name. If the foreground activity is not a
                        // ChatActivity, the pending name is kept, so a later matching event can
                        // still open the chat.
                        if (ChatEvent.Type.GROUP_NEW_CONVERSATION.equals(event.getType())
                            && pendingGroupId != null && pendingGroupId.equals(((GroupChatEvent) event).getGroupName())) {
                            FragmentActivity activity = XmsControl.getInstance().getFragmentActivity();
                            if (activity instanceof ChatActivity) {
                                pendingGroupId = null;
                                ActivityHelper.openChatWithFlag((Context) activity, groupChat.getGroupId(), false);
                            }
                        }
                        // update the cached instance:
                        if (this.currentGroupChat != null
                            && this.currentGroupChat.getGroupId().equals(groupChat.getGroupId())) {
                            Log2.debug(LOG_TAG, "updating current group chat --> " + groupChat);
                            // The cached chat is replaced only when it is for the same group, so a
                            // concurrent switch to another group keeps its own chat.
                            setCurrentGroupChat(groupChat);
                        }
                    }
                    // we might need to update the title:
                    updateGroupTitleIfNecessary(groupChat);
                }
            }
            else if (ChatEvent.Type.GROUP_CREATION_OK.equals(event.getType())) {
                // Remembers the created group's name, so the following new-conversation event can
                // open that chat.
                pendingGroupId = ((GroupChatEvent) event).getGroupName();
            }
            else if (ChatEvent.Type.GROUP_CREATION_FAIL.equals(event.getType())) {
                pendingGroupId = null;
                // Clears the pending name so no later event opens a chat, then shows an error
                // toast.
                AndroidUtils.showToast(getClient().getContext(), R.string.error_creating_group_chat);
            }
        }
    }

    /**
     * Acts only on a contact that exists and is not archived. An explicit group name wins.
     * Otherwise, with more than one participant, a title is built from their names, and with one
     * or none the display name is left unchanged. In both of these cases the contact is stored
     * back through addContact.
     */
    private void updateGroupTitleIfNecessary(final GroupChat groupChat) {
        Log2.debug(LOG_TAG, "updateGroupTitleIfNecessary --> " + groupChat);
        ContactControl contactControl = XmsControl.getInstance().getClient().getNetworkController();
        Contact contact = contactControl.getContact(groupChat.getGroupId());
        if (contact != null && !contact.isArchived()) {
            if (StringUtils.isBlank(groupChat.getName2())) {
                Vector<String> participants = groupChat.getParticipantList();
                if (participants.size() > 1) {
                    // need to produce a title based on the participants:
                    String title = XmsControl.getInstance().getSessionHelper().getContactNamesText(participants, !contact.isArchived());
                    contact.setProperty(ContactField.DISPLAY_NAME, title);
                }
            }
            else {
                contact.setProperty(ContactField.DISPLAY_NAME, groupChat.getName2());
            }
            contactControl.addContact(contact);
        }
        else {
            Log2.debug(LOG_TAG, "Skipping group title changed...");
        }
    }

    /**
     * Marks every message of the conversation read and ignores excludedParticipants.
     * getMessageStore must return a ConversationStore, or the cast throws ClassCastException.
     */
    @Override
    protected final void markConversationMessagesAsRead2(final String chatId, final Vector<String> excludedParticipants) {
        ((ConversationStore) getMessageStore()).markConversationMessagesAsRead(chatId);
    }

    /**
     * The same cast as above applies, and excludedParticipants is ignored here too.
     */
    @Override
    protected final void markConversationMessagesAsReadConfirmed2(final String chatId, final Vector<String> excludedParticipants) {
        ((ConversationStore) getMessageStore()).markConversationMessagesAsReadConfirmed(chatId);
    }
}

/*
 * Turns chat SDK events into the single combined notification kept by NotificationControl. Added
 * or batch-updated messages and new group conversations each raise a counter on the control and
 * pick a title, text and ticker. Each then builds a tap intent through createChatIntent and posts
 * through showNotification. The counters and lastContactId live on the control, and the contact
 * listener also changes them, so the text shown depends on everything received since the last
 * clearNotifications. Group conversation events are deduplicated through the control's
 * recentEvents list, which only this class fills and reads.
 */
package com.ralnerex.android.xms.notification;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.RegistrationControl;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ChatHelper;
import com.ralnerex.android.xms.sound.SoundControl;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.events.GroupChatEvent;
import com.ralnerex.sdk.events2.UserUtils;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ForwardedContactChatMessage;
import com.ralnerex.sdk.model.GroupChat;
import com.ralnerex.sdk.model.LocationChatMessage;
import com.ralnerex.sdk.model.MediaChatMessage;
import com.ralnerex.sdk.model.StickerChatMessage;
import com.ralnerex.sdk.model.WidgetChatMessage;
import com.ralnerex.util.Log2;
import com.ralnerex.util.StringUtils;

/**
 * Holds no state of its own; every count, the last contact and the recent-event list are read and
 * written on the control passed in.
 */
final class ChatEventListener implements com.ralnerex.sdk.control.ChatEventListener {
    final NotificationControl control;

    ChatEventListener(NotificationControl control) {
        this.control = control;
    }

    @Override
    public final void onEvent(ChatEvent chatEvent) {
        
        // Both added and batch-updated messages take the same path, so each such event raises
        // chatCount by one once it passes the filters below.
        if ((chatEvent.getType() == ChatEvent.Type.CHATMESSAGE_ADDED || chatEvent.getType() == ChatEvent.Type.CHATMESSAGE_BATCH_UPDATED)) {
            handleChatMessageNotification(chatEvent);
        } else if (chatEvent instanceof GroupChatEvent && ChatEvent.Type.GROUP_NEW_CONVERSATION.equals(chatEvent.getType())) {
            // A group event whose type, group id and data text match an id stored at the end of
            // handleNewGroupConversationNotification is dropped, so a repeated delivery neither
            // counts nor notifies.
            if (!isRecentEvent(chatEvent)) {
                handleNewGroupConversationNotification((GroupChatEvent) chatEvent);
            }
        }
    }

    /**
     * Notify about an incoming chat message, once the client is fully authenticated.
     */
    private void handleChatMessageNotification(ChatEvent chatEvent) {
        String senderName = null;
        XmsControl.getInstance().getClient().getCredentialControl();
        SharedPreferences prefs = XmsControl.getInstance().getPreferences();
        // All four session values must be set and the stored registration state must equal 13;
        // otherwise the message is only logged and no counter changes.
        boolean authenticated = ClientSession.getValue("access_token") != null
                && ClientSession.getValue("Client.credential_type") != null
                && ClientSession.getValue("key") != null
                && ClientSession.getValue("secret") != null
                && RegistrationControl.readRegistrationState(prefs) == 13;
        if (!authenticated) {
            Log2.debug(NotificationControl.TAG, "Client not yet authenticated...ignoring message: " + chatEvent);
            return;
        }

        ChatMessage chatMessage = (ChatMessage) chatEvent.getData();
        // Only messages with status 0 are notified; a missing payload is ignored too.
        if (chatMessage == null || chatMessage.getStatus() != 0) {
            return;
        }
        String contactId = chatMessage.getContact();
        if (contactId == null) {
            return;
        }
        XmsControl.getInstance().getSessionHelper();
        // Returning here, before the counter is raised, keeps suppressed messages out of chatCount
        // and the summary text.
        if (ChatHelper.shouldSuppressNotifications(chatMessage)) {
            return;
        }

        // Forgetting the last contact when the message comes from someone else stops
        // createChatIntent from opening a single chat; e.g. after a message from A, a message from
        // B with chatCount 2 yields the chat-list action.
        if (!contactId.equals(control.lastContactId)) {
            control.lastContactId = null;
        }
        control.chatCount++;
        ContactControl contactControl = XmsControl.getInstance().getClient().getNetworkController();
        String contactName = contactControl.getDisplayName(contactId);
        // A non-null original sender marks a group message; its resolved name, when non-empty, is
        // preferred over the conversation's display name in the prefix and the format texts.
        String senderId = chatMessage.getGroupOrigSenderId();
        if (senderId != null) {
            Contact sender = contactControl.getContact(senderId);
            String name;
            if (sender != null) {
                name = contactControl.resolveDisplayName(sender);
            } else {
                name = null;
            }
            if (StringUtils.isNotEmpty(name)) {
                senderName = name;
            }
        }

        // The prefix goes before media, sticker and plain-text tickers; location, shared-contact
        // and widget texts name the sender themselves and use no prefix.
        String prefix;
        if (senderName != null) {
            prefix = senderName + ": ";
        } else if (contactName != null) {
            prefix = contactName + ": ";
        } else {
            prefix = "";
        }

        String ticker;
        String text;
        if (chatMessage instanceof MediaChatMessage) {
            if (((MediaChatMessage) chatMessage).getMediaType() == 3) {
                text = control.context.getString(R.string.notification_video_received);
            } else {
                text = control.context.getString(R.string.notification_photo_received);
            }
            ticker = prefix + text;
        } else if (chatMessage instanceof LocationChatMessage) {
            if (StringUtils.isNotEmpty(senderName)) {
                text = control.context.getString(R.string.notification_location_from_format, senderName);
            } else if (StringUtils.isNotEmpty(contactName)) {
                text = control.context.getString(R.string.notification_location_from_format, contactName);
            } else {
                text = control.context.getString(R.string.notification_location_received);
            }
            ticker = text;
        } else if (chatMessage instanceof ForwardedContactChatMessage) {
            if (StringUtils.isNotEmpty(senderName)) {
                text = control.context.getString(R.string.notification_contact_shared_from_format, senderName);
            } else if (StringUtils.isNotEmpty(contactName)) {
                text = control.context.getString(R.string.notification_contact_shared_from_format, contactName);
            } else {
                text = control.context.getString(R.string.notification_contact_shared);
            }
            ticker = text;
        } else if (chatMessage instanceof WidgetChatMessage) {
            WidgetChatMessage widgetMessage = (WidgetChatMessage) chatMessage;
            int widgetFormat;
            // Any widget message type other than CREATED is worded as an update.
            if (widgetMessage.getMessageType() == WidgetChatMessage.MessageType.CREATED) {
                widgetFormat = R.string.notification_widget_created_from_format;
            } else {
                widgetFormat = R.string.notification_widget_updated_from_format;
            }
            if (StringUtils.isNotEmpty(senderName)) {
                text = control.context.getString(widgetFormat, senderName, widgetMessage.getWidget().getName());
            } else if (StringUtils.isNotEmpty(contactName)) {
                text = control.context.getString(widgetFormat, contactName, widgetMessage.getWidget().getName());
            } else {
                int anonymousFormat = widgetMessage.getMessageType() == WidgetChatMessage.MessageType.CREATED
                        ? R.string.notification_widget_created_format : R.string.notification_widget_updated_format;
                text = control.context.getString(anonymousFormat, widgetMessage.getWidget().getName());
            }
            ticker = text;
        } else if (chatMessage instanceof StickerChatMessage) {
            text = control.context.getString(R.string.notification_sticker_received);
            ticker = prefix + text;
        } else {
            text = chatMessage.getMessage();
            ticker = prefix + chatMessage.getMessage();
        }

        // The intent is built after chatCount was raised but before lastContactId is set below, so
        // a first message opens its chat because the total event count is 1.
        Intent chatIntent = control.createChatIntent(contactId);
        String title = control.context.getString(R.string.app_name);
        // Mixed event types show the summary under the app name, several chats show a count, and a
        // single chat shows the message itself under the contact name.
        if (control.hasMultipleEventTypes()) {
            text = control.buildSummaryText();
        } else if (control.chatCount > 1) {
            // For example chatCount 3 gives "3 " followed by the new-chats string and "!".
            text = control.chatCount + " " + control.context.getString(R.string.notification_newchats) + "!";
            // The contact name replaces the app title only while lastContactId still names this
            // contact, i.e. no message from another contact has cleared it.
            if (contactId.equals(control.lastContactId)) {
                title = contactName != null ? contactName : title;
                if (chatMessage.getGroupOrigSenderId() != null) {
                    chatIntent.putExtra("RECIPIENT_NAME", control.context.getString(R.string.group_chat));
                }
            }
        } else {
            // With a known display name, the title below is that name and the text carries only
            // the group sender's name when there is one.
            if (contactName != null) {
                // special message types already name the sender in their text
                if (!(chatMessage instanceof LocationChatMessage) && !(chatMessage instanceof WidgetChatMessage)
                        && !(chatMessage instanceof ForwardedContactChatMessage)
                        && !(chatMessage instanceof StickerChatMessage)) {
                    if (senderName != null) {
                        text = senderName + ": " + text;
                    } else {
                        text = "" + text;
                    }
                }
            } else {
                // Without a display name the title falls back to the group-message string for
                // group messages or to the app name, and the text becomes the full ticker with its
                // prefix.
                contactName = senderId != null ? control.context.getString(R.string.notification_group_message_title) : title;
                text = ticker;
            }
            // Remembering the contact lets a following message from the same contact keep opening
            // this chat in createChatIntent and keep its name as the title.
            control.lastContactId = contactId;
            if (chatMessage.getGroupOrigSenderId() != null) {
                chatIntent.putExtra("RECIPIENT_NAME", control.context.getString(R.string.group_chat));
            }
            if (chatMessage instanceof WidgetChatMessage) {
                chatIntent.putExtra("com.ralnerex.android.xms.ui.WidgetViewFragment.WIDGET",
                        ((WidgetChatMessage) chatMessage).getWidget());
            }
            title = contactName;
        }
        // Posted with the CHAT type, so it also vibrates under the default vibration mode 1.
        control.showNotification(true, title, text, ticker,
                PendingIntent.getActivity(control.context, 0, chatIntent, PendingIntent.FLAG_UPDATE_CURRENT),
                NotificationControl.EventType.CHAT);
        // The chat sound plays after every posted chat notification, summaries included; group
        // conversation notifications play none.
        SoundControl.getInstance(control.context).play(SoundControl.Type.CHAT);
    }

    /**
     * Notify about a new group conversation or a new message in a group.
     * @param groupChatEvent
     */
    private void handleNewGroupConversationNotification(GroupChatEvent groupChatEvent) {
        // A group id equal to the user's own id, the user as inviter, or a blocked group contact
        // produces no notification.
        Log2.debug(NotificationControl.TAG, "handleNewGroupConversationNotification :: event == " + groupChatEvent);
        Client client = XmsControl.getInstance().getClient();

        GroupChat newGroupChat = (GroupChat) groupChatEvent.getData();

        if (newGroupChat != null) {
            String currentGroupId = newGroupChat.getGroupId();
            // Both the group id and the topic are compared with the current user; the topic is
            // also looked up below as the inviter's contact id.
            if (UserUtils.isCurrentUser(currentGroupId)
                    || UserUtils.isCurrentUser(newGroupChat.getTopic())) {
                return;
            }
            ContactControl contactControl = client.getNetworkController();
            Contact groupContact = contactControl.getContact(currentGroupId);
            // A known group contact with the favorite flag set ends the method before any counter
            // changes.
            if (groupContact != null && groupContact.isFavorite()) {
                return;
            }
            // Clearing lastContactId means the intent built below opens this group directly only
            // when it is the only pending event.
            control.lastContactId = null;
            String groupName = newGroupChat.getName2();
            // Without a non-empty group name the contact list's display name is used; if that is
            // null too, the generic count text is shown.
            if (!StringUtils.isNotEmpty(groupName)) {
                groupName = contactControl.getDisplayName(currentGroupId);
            }
            Contact inviter = contactControl.getContact(newGroupChat.getTopic());
            String inviterName = null;
            if (inviter != null) {
                inviterName = contactControl.resolveDisplayName(inviter);
            }
            String title = control.context.getString(R.string.app_name);
            String ticker;
            if (groupName == null) {
                // The count is formatted before the increment; e.g. with newGroupCount 0 the
                // ticker is formatted with 0 and the counter becomes 1.
                ticker = control.context.getString(R.string.notification_newgroupchatsformat, "" + control.newGroupCount) + "!";
                control.newGroupCount++;
            } else if (groupChatEvent.isAnnounced()) {
                ticker = control.context.getString(R.string.group_invited_format,
                        inviterName == null ? control.context.getString(R.string.someone) : inviterName, groupName);
                control.newGroupCount++;
            } else {
                ticker = control.context.getString(R.string.group_message_format,
                        inviterName == null ? control.context.getString(R.string.someone) : inviterName, groupName);
                control.groupMessageCount++;
            }
            Intent chatIntent = control.createChatIntent(currentGroupId);
            String message;
            if (control.hasMultipleEventTypes()) {
                message = control.buildSummaryText();
            } else if (control.newGroupCount > 1) {
                message = control.context.getString(R.string.notification_newgroupchatsformat, "" + control.newGroupCount) + "!";
            } else if (control.groupMessageCount > 1) {
                message = control.context.getString(R.string.notification_newgroupmessagesformat, "" + control.groupMessageCount) + "!";
            } else {
                control.lastContactId = currentGroupId;
                message = ticker;
            }
            if (groupChatEvent instanceof GroupChatEvent) {
                // remember the event so that a repeated delivery is not shown again
                String id = groupChatEvent.getType().name() + groupChatEvent.getGroupId();
                if (groupChatEvent.getData() != null) {
                    id += groupChatEvent.getData().toString();
                }
                control.recentEvents.push(id);
                // Stack appends at the end, so removing index 0 drops the oldest id and keeps at
                // most 10.
                if (control.recentEvents.size() > 10) {
                    control.recentEvents.remove(0);
                }
            }
            // Posted with the CONTACT type, so it vibrates only under mode 2, and no sound is
            // played.
            control.showNotification(true, title, message, ticker,
                    PendingIntent.getActivity(control.context, 0, chatIntent, PendingIntent.FLAG_UPDATE_CURRENT),
                    NotificationControl.EventType.CONTACT);
        }
    }

    /**
     * Checks if we have recently had such event.
     */
    private boolean isRecentEvent(final ChatEvent chatEvent) {
        // Only group events can be recent; any other event gets false.
        boolean recent = false;
        String id = null;
        if (chatEvent instanceof GroupChatEvent) {
            GroupChatEvent groupEvent = (GroupChatEvent) chatEvent;
            id = groupEvent.getType().name() + groupEvent.getGroupId();
            if (groupEvent.getData() != null) {
                id += groupEvent.getData().toString();
            }
            recent = control.recentEvents.contains(id);
        } 
        return recent;
    }
}

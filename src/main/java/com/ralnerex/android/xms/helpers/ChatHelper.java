/*
 * Gathers the chat actions that screens need around the client held by the XmsControl singleton:
 * sending media, location and sticker messages through its ChatControl, sending read receipts,
 * opening and sharing media, and deciding whether a message's notification is suppressed. Most
 * helpers are static and look up the controls again on each call, so they keep no state between
 * calls. An instance adds a string table, written through putValue and read through getValue, and
 * answers the ContactLookup calls by comparing ids with the current user's key. Names for display
 * go from contact ids to first names to one formatted string, capped at three names plus a count
 * of the rest.
 */
package com.ralnerex.android.xms.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.persist.ContactLookup;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.GroupChatController;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XMSMediaManager;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.provider.XMSMediaProvider;
import com.ralnerex.android.xms.smiley.SmileyManager;
import com.ralnerex.android.xms.ui.FullscreenPhotoViewerActivity;
import com.ralnerex.android.xms.ui.VideoViewerActivity;
import com.ralnerex.android.xms.ui.dialog.ShareDialog;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.control.ChatControl;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.Conversation;
import com.ralnerex.sdk.model.GroupChat;
import com.ralnerex.sdk.model.MediaChatMessage;
import com.ralnerex.sdk.model.Sticker;
import com.ralnerex.sdk.model.Widget;
import com.ralnerex.sdk.model.WidgetChatMessage;
import com.ralnerex.sdk.events2.UserUtils;
import com.ralnerex.util.ErrorReporter;
import com.ralnerex.util.EventParams;
import com.ralnerex.util.Log2;
import com.ralnerex.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Helper class that provides some convenience methods for Activities that use a ChatControl.
 */
public class ChatHelper implements ContactLookup {

    /**
     * Tag for the log lines and error reports written by this class.
     */
    private static final String logTag = ChatHelper.class.getSimpleName();
    /**
     * Per-instance table behind putValue and getValue; a Hashtable accepts no null values, which
     * is why putValue removes the key instead of storing null.
     */
    private final Hashtable<String, String> values = new Hashtable<String, String>();

    public final void putValue(final String key, final String value) {
        // A null value clears the entry, so getValue then returns null for that key, just as it
        // does for a key that was never set.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * Sends a ChatMediaMessage to message delegate.
     */
    public static void sendMediaMessage(final String from, final String chatId,
            final String to, final String note, final ChatMediaDataProvider mediaDataProvider) {

        final ChatControl messageDelegate = XmsControl.getInstance().getClient().getCredentialControl();

        // With no remote URL the media has not been uploaded yet, so the whole provider goes to
        // resendRequest together with the current app state. Once a URL exists, only its
        // descriptive fields are sent; the provider's getCapacity returns its media type and
        // getFileName returns its MIME type.
        if (mediaDataProvider.getRemoteUrl() == null) {
            // local media that needs upload
            messageDelegate.resendRequest(from, chatId, to, mediaDataProvider, XmsControl.getInstance().getState());
        } else {
            // remote (or already uploaded) media
            messageDelegate.sendMediaMessage(from, chatId, to, mediaDataProvider.getName(),
                    mediaDataProvider.getRemoteUrl(),
                    mediaDataProvider.getFileName(),
                    mediaDataProvider.getCapacity(),
                    mediaDataProvider.getSize());
        }
        // The note travels as a separate text message after the media, and only when it holds
        // visible text.
        if (!StringUtils.isBlank(note)) {
            messageDelegate.sendTextMessage(from, to, note);
        }
    }

    /**
     * Sends a location message to a recipient.
     */
    public final void sendLocationMessage(final String from, final String to, final String description,
            final Location location) {
        final ChatControl messageDelegate = XmsControl.getInstance().getClient().getCredentialControl();
        final String note = null;
        if (!StringUtils.isBlank(note)) {
            messageDelegate.sendTextMessage(from, to, note);
        }
        // The location is sent with the description passed through unchanged.
        messageDelegate.sendLocationMessage(from, to, description, location);

    }

    public static void sendStickerMessage(final String from, final String to, final Sticker sticker) {
        // Looks up the ChatControl on each call and hands the sticker over unchanged.
        XmsControl.getInstance().getClient().getCredentialControl().sendStickerMessage(from, to, sticker);
    }

    public static void logFavoriteChange(final Contact contact, final String source, final boolean added) {
        String type = "Contacts";
        // A distribution list is checked before a group chat, so a contact that reports both is
        // logged as a distribution list; anything else keeps the default type.
        if (contact.isDistributionList()) {
            type = "Distribution List";
        } else if (contact.isGroupChat()) {
            type = "Group";
        }
        final EventParams eventParams = new EventParams();
        eventParams.put("type", type);
        eventParams.put("source", source);

        // The added flag alone picks the event, so the same params describe both setting and
        // clearing a favorite.
        final FlurryLogger.EventType eventType = added ? FlurryLogger.EventType.SET_FAVORITE
                : FlurryLogger.EventType.UNSET_FAVORITE;
        FlurryLogger.getInstance().logEventWithParams(eventType, eventParams);
    }

    /**
     * Picks an identifier, not a display name: the contact of the last message when there is one,
     * otherwise the group id of a GroupChat. A conversation with no last message that is not a
     * GroupChat gives null.
     */
    public static String getConversationName(final Conversation conversation) {
        String conversationId = null;
        final ChatMessage lastMessage = conversation.getLastMessage();

        if (lastMessage != null) {
            conversationId = lastMessage.getContact();
        } else if (conversation instanceof GroupChat) {
            conversationId = ((GroupChat) conversation).getGroupId();
        }

        return conversationId;
    }

    public static boolean isSelfOnlyChat(final Conversation conversation) {
        final String self = UserUtils.getCurrentUserKey();
        // True only when the participant list holds exactly one entry and that entry is the
        // current user's key; an empty list, or one other participant alone, gives false.
        return (conversation.getParticipantList().size() == 1) && conversation.getParticipantList().contains(self);
    }

    public static String getGroupName(final String groupId) {
        String groupName = null;

        // Returns null unless the contact store knows the id as a group chat and the ChatControl
        // also holds a GroupChat for it; the value returned is that group chat's conversation id.
        final Contact contact = XmsControl.getInstance().getClient().getNetworkController().getContact(groupId);
        if (contact != null && contact.isGroupChat()) {
            final GroupChat groupChat = XmsControl.getInstance().getClient().getCredentialControl().getGroupChat(groupId);
            if (groupChat != null) {
                groupName = groupChat.getConversationId();
            }
        }
        return groupName;
    }

    /**
     * Returns a formatted string containing the names of the specified contacts.
     *
     * @param contactIds the contacts to use
     * @param includeSelf true if the user's own name should be included in the result
     * @return a {@link String} containing the coma-separated list of names.
     */
    public final String getContactNamesText(final Collection<String> contactIds,
            final boolean includeSelf) {

        final ContactControl contactControl = XmsControl.getInstance().getClient().getNetworkController();
        List<String> names = new ArrayList<String>(contactIds.size());
        XmsControl xmsControl = XmsControl.getInstance();
        // The user's own first name is added first, and only here. The loop below skips the
        // current user, so includeSelf alone decides whether the user appears.
        if (includeSelf) {
            String currentUserName = UserUtils.splitName(xmsControl.getClient().getUserName()).firstName;
            names.add(currentUserName);
        }
        for (final String contactId : contactIds) {
            XmsControl.getInstance().getClient().getSession();
            if (UserUtils.isCurrentUser(contactId)) {
                continue;
            }
            // An unknown contact adds its id so it still counts toward the total. A known
            // contact with no display name is left out entirely.
            final Contact contact = contactControl.loadContact(contactId);
            if (contact != null) {
                final String displayName = contact.getDisplayName();
                if (displayName != null) {
                    names.add(UserUtils.splitName(displayName).firstName);
                }
            } else {
                names.add(contactId);
            }
        }

        // Names are capped at three. For example, four known contacts give the first three names
        // joined, the and label, then the localized count of one more. A list with no names at all
        // gives an empty string.
        if (names.size() > 0) {
            final int maxNumberDisplayed = 3;
            return formatNameList(names, xmsControl.getAppContext(), maxNumberDisplayed);
        } else {
            return "";
        }
    }

    /**
     * Joins a collection of names into a single display string.
     *
     * @param names the names to use
     * @return the comma-separated names.
     */
    public final String joinNames(final List<String> names, final Context context) {
        // No cap applies, so every name is listed. For example, Ann, Bob and Cy give "Ann, Bob",
        // then the and label, then "Cy".
        return formatNameList(names, context, Integer.MAX_VALUE);
    }

    /**
     * Returns an empty string for a null or empty list. Otherwise the result is a comma-joined
     * head, the localized and label, and a tail that is either the last name or a localized count
     * of the names left out.
     */
    private static String formatNameList(final List<String> names, final Context context,
            final int maxNumberDisplayed) {

        if ((names == null) || (names.size() == 0)) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();

            boolean isMoreContactsToDisplay = names.size() > maxNumberDisplayed;
            // names before this index are joined with commas, the rest follows the "and"
            int indexLastNameDisplayed = isMoreContactsToDisplay ? maxNumberDisplayed
                    : names.size() - 1;

            // With a single name the index is 0, so no join and no and label is written, and only
            // that name appears.
            if (indexLastNameDisplayed > 0) {
                sb.append(StringUtils.join(", ", names, 0, indexLastNameDisplayed));
                sb.append(' ');
                sb.append(context.getString(R.string.label_and));
                sb.append(' ');
            }

            // Worked case with a cap of 3 and five names: the first three are joined, then the and
            // label, then the more-string formatted with 2, the number of names not shown.
            if (isMoreContactsToDisplay) {
                sb.append(context.getString(R.string.offline_group_chat_more,
                        names.size() - maxNumberDisplayed));
            } else {
                sb.append(names.get(indexLastNameDisplayed));
            }

            return sb.toString();
        }
    }

    /**
     * Provide access to a Media message (photo or video)
     *
     * @param context Host activity context
     * @param message Media message
     */
    public static void openMedia(final Activity context, final MediaChatMessage message, XMSMediaManager xmsMediaManager) {
        // Nothing opens unless the media manager reports the media available; otherwise a toast is
        // shown instead.
        if (xmsMediaManager.checkMediaAvailable(message, false)) {
            Intent intent = null;
            // Type 1 opens the photo viewer and type 3 the video viewer. Any other type leaves
            // intent null, so no activity starts and the message is not marked downloaded.
            if (1 == message.getMediaType()) {
                intent = new Intent(context, FullscreenPhotoViewerActivity.class);
            } else if (3 == message.getMediaType()) {
                intent = new Intent(context, VideoViewerActivity.class);
                // A message with no sender, or one already downloaded, counts as playable.
                // Otherwise the viewer is told that the video was not seen and that it should play
                // it at once.
                boolean canVideoBePlayed = message.getFrom() == null || message.isDownloaded();
                intent.putExtra("EXTRA_VIDEO_WAS_NOT_SEEN", !canVideoBePlayed);
                intent.putExtra("EXTRA_AUTO_PLAY", !canVideoBePlayed);
            }
            if (intent != null) {
                // The viewer gets a provider URI for the message together with its content type.
                // The message is marked downloaded only after the activity has been started.
                intent.setDataAndType(XMSMediaProvider.buildUriFromEntity(message, context.getPackageName()),
                        message.getContentType());
                context.startActivity(intent);
                message.markDownloaded();
            }
        } else {
            AndroidUtils.showToast(context, context.getString(R.string.media_not_available,
                    1,
                    true));
        }
    }

    public static void confirmRead(final ChatMessage message, final String sender) {
        // A receipt is considered only for a message with status 0 whose sender equals the given
        // sender; all other messages are ignored without any log.
        if (message.getStatus() == 0 && message.getFrom() != null
                && message.getFrom().equals(sender)) {
            final ChatControl messageDelegate = XmsControl.getInstance().getClient().getCredentialControl();
            final int indexOfFrom = message.getFrom().length();
            // A sender id of 8 characters or fewer gets no receipt. Instead the case is logged and
            // reported, naming the current user and the sender, and noting a group chat when the
            // message has a note.
            if (indexOfFrom <= 8) {
                final String currentUser = UserUtils.loadUserId();
                final String errorMessage = currentUser + " cannot confirm read to invalid contact: " + message.getFrom() +
                        (message.getNote() == null ? "" : "in group chat");
                Log2.logError(logTag, errorMessage);
                ErrorReporter.report("Invalid contact", errorMessage, logTag);
            } else {
                messageDelegate.sendReadReceipt(message);
            }
        }
    }

    /**
     * Shares message content. In case of media it allows to choose an app, which can handle provided
     * mediaUri and mediaType
     *
     * @param activity    activity, which uses this method
     * @param chatMessage the message to share
     */
    public final void forwardMessage(FragmentActivity activity, final ChatMessage chatMessage) {
        // An available media message is passed to shareMedia with its provider URI, media type and
        // content type, and unavailable media shows a toast. Any other message is shared as text
        // through a ShareDialog.
        if (chatMessage instanceof MediaChatMessage) {
            MediaChatMessage mediaMessage = (MediaChatMessage) chatMessage;
            if (XmsControl.getInstance().getLifecycle().checkMediaAvailable(mediaMessage, false)) {
                Uri mediaUri = XMSMediaProvider.buildUriFromEntity(mediaMessage, activity.getPackageName());
                int mediaType = mediaMessage.getMediaType();
                Bundle extras = new Bundle();
                extras.putString("com.ralnerex.android.xms.EXTRA_SHARING_SOURCE", getClass().getSimpleName());
                shareMedia(activity, mediaUri, mediaType, mediaMessage.getContentType());
            } else {
                AndroidUtils.showToast(activity, R.string.media_not_available);
            }
        } else {
            Bundle extras = new Bundle();
            extras.putString("com.ralnerex.android.xms.EXTRA_SHARING_SOURCE", getClass().getSimpleName());
            extras.putString(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_text_message_subject2));


            final ContactControl contactControl = XmsControl.getInstance().getClient().getNetworkController();

            final String ownId = XmsControl.getInstance().getClient().getUserName();
            XmsControl.getInstance().getClient().getSession();
            // The stored user PIN goes into the share text, and a localized unknown-PIN string is
            // used when none is stored.
            String userPin = ClientSession.getValue("com.ralnerex.xms.USER_PIN");
            if (userPin == null) {
                userPin = activity.getString(R.string.unknown_pin);
            }
            String sender;

            // The sender shown is the group's original sender if set, then the message's from
            // field, each turned into a display name by the contact store. A message with neither
            // falls back to the user's own name.
            if (chatMessage.getGroupOrigSenderId() != null) {
                sender = contactControl.getDisplayName(chatMessage.getGroupOrigSenderId());
            } else if (chatMessage.getFrom() != null) {
                sender = contactControl.getDisplayName(chatMessage.getFrom());
            } else {
                sender = ownId;
            }

            // Smiley codes are expanded first. The body format then receives own name, PIN, sender
            // and message, in that order.
            String message = SmileyManager.getInstance(activity)
                    .expandSmileys(chatMessage.getMessage())
                    .toString();

            String shareMessage = activity.getString(R.string.share_text_message_body2,
                    ownId,
                    userPin,
                    sender,
                    message);

            extras.putString(Intent.EXTRA_TEXT, shareMessage);
            extras.putString("ShareDialog.SHARE_SOURCE",
                    "Chat Text Message");
            ShareDialog
                    .newInstance(extras)
                    .show(activity.getSupportFragmentManager(), "SHARE_XMS_TEXT");
        }
    }

    /**
     * Builds share extras for a media URI: the stream, a subject picked by media type, and a body
     * containing the user PIN. It then shows a ShareDialog limited to the given content type.
     */
    public static void shareMedia(final FragmentActivity activity, final Uri uri,
            int mediaType,
            String contentType) {
        Log2.debug("ChatHelper", "shareMedia() called for: " + uri);
        final String userPin = ClientSession.getString("com.ralnerex.xms.USER_PIN");
        final String message = activity.getString(R.string.share_mms_default_description, userPin);

        Bundle extras = new Bundle();
        extras.putString("com.ralnerex.android.xms.EXTRA_SHARING_SOURCE", ChatHelper.class.getSimpleName());

        extras.putParcelable(Intent.EXTRA_STREAM, uri);

        // Type 1 gets the image subject, type 3 the video subject, and any other type the generic
        // subject.
        switch (mediaType) {
            case 1:
                extras.putString(Intent.EXTRA_SUBJECT,
                        activity.getString(R.string.share_mms_default_subject_image));
                break;
            case 3:
                extras.putString(Intent.EXTRA_SUBJECT,
                        activity.getString(R.string.share_mms_default_subject_video));
                break;
            default:
                extras.putString(Intent.EXTRA_SUBJECT,
                        activity.getString(R.string.share_mms_default_subject));
                break;
        }
        extras.putString(Intent.EXTRA_TEXT, message);
        extras.putString("ShareDialog.SHARE_SOURCE",
                "Chat Media Message");
        ShareDialog.newInstance(extras, R.string.share, contentType)
                .show(activity.getSupportFragmentManager(), "SHARE_XMS_MEDIA");
    }

    @Override
    public final String joinIds(final Collection<String> ids) {
        // The user's own name is included only when the ids contain the current user's key,
        // because getContactNamesText skips that key inside its loop.
        return getContactNamesText(ids, ids.contains(UserUtils.getCurrentUserKey()));
    }

    @Override
    public final String getOwnId() {
        return UserUtils.getCurrentUserKey();
    }

    @Override
    public final boolean isValidId(final String id) {
        // Validity here is decided by UserUtils.isCurrentUser alone; the contact store is not
        // consulted.
        return UserUtils.isCurrentUser(id);
    }

    public final String getValue(final String key) {
        return values != null ? values.get(key) : null;
    }

    /**
     * Join members of a group chat to list of Pairs (contactId, contactName)
     *
     * @param groupChatId to get group members from
     * @return Vector of pairs representing chat participants
     */
    public static Vector<Pair<String, String>> getGroupMembers(final String groupChatId) {
        final GroupChat groupChat = XmsControl.getInstance().getClient().getCredentialControl().getGroupChat(groupChatId);

        Vector<Pair<String, String>> allGroupMembers = new Vector<Pair<String, String>>();
        // An unknown group id yields an empty vector, never null. Pairs follow the order of the
        // participant list.
        if (groupChat != null) {
            final Vector<String> participantList = groupChat.getParticipantList();
            XmsControl.getInstance().getClient().getSession();
            for (String onlineContact : participantList) {
                String contactName = XmsControl.getInstance().getClient().getNetworkController().getDisplayName(onlineContact);
                // The current user is paired with the client's user name instead of the contact
                // store's display name.
                if (UserUtils.isCurrentUser(onlineContact)) {
                    contactName = XmsControl.getInstance().getClient().getUserName();
                }
                allGroupMembers.add(new Pair<String, String>(onlineContact, contactName));
            }
        }
        return allGroupMembers;
    }

    /**
     * Returns true if notifications of this chat message should be suppressed, false otherwise.
     * Notifications are suppressed if the chat contact is hidden or, for widget messages, if the
     * widget is muted.
     */
    public static boolean shouldSuppressNotifications(final ChatMessage message) {

        boolean suppress;
        final String contactId = message.getFrom();
        // A message with no sender, or one whose sender equals the ChatControl's current group id,
        // is never suppressed. Otherwise a hidden contact suppresses it, and for a widget message
        // not already suppressed, the widget's mute status decides.
        if ((contactId != null)
                && !contactId.equals(
                ((GroupChatController)XmsControl.getInstance().getClient().getCredentialControl()).getCurrentGroupId())) {
            final Contact contact = XmsControl.getInstance().getClient().getNetworkController().loadContact(contactId);
            suppress = contact != null && contact.isHidden();

            if (!suppress && message instanceof WidgetChatMessage) {
                final Widget widget = ((WidgetChatMessage) message).getWidget();
                if (widget != null) {
                    try {
                        suppress = XmsControl.getInstance().getClientRouter().isWidgetMuted(widget);
                        Log2.debug(logTag, "shouldSuppressNotifications for widget: "+ suppress);
                        
                    } catch (IOException e) {
                        // When the mute status cannot be fetched, the error is only logged and
                        // suppress keeps its false value, so the notification still shows.
                        Log2.debug(logTag, "Unable to fetch widget mute status...");
                    }
                }
            }
        } else {
            suppress = false;
        }
        return suppress;
    }
}

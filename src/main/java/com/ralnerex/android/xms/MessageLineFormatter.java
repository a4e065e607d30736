/*
 * Turns a chat event into the parts of one exported line: a localized numeric date and time, a
 * sender display name and the body text. Media, sticker, contact, location and widget messages
 * become fixed localized labels. Info entries become their generated description, and plain
 * messages keep their text with smileys expanded. Subclasses override formatSender to choose which
 * id names the sender.
 */
package com.ralnerex.android.xms;

import android.text.format.DateUtils;

import com.ralnerex.android.xms.helpers.ChatMessageViewFactory;
import com.ralnerex.sdk.model.ChatInfoEntry;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ForwardedContactChatMessage;
import com.ralnerex.sdk.model.LocationChatMessage;
import com.ralnerex.sdk.model.MediaChatMessage;
import com.ralnerex.sdk.model.StickerChatMessage;
import com.ralnerex.sdk.model.Timestamped;
import com.ralnerex.sdk.model.WidgetChatMessage;

class MessageLineFormatter {

    final ChatHistoryExporter exporter;
    private final Contact conversation;

    MessageLineFormatter(ChatHistoryExporter exporter, Contact conversation) {
        this.exporter = exporter;
        this.conversation = conversation;
    }

    /**
     * Formats in the locale of the exporter's context, showing the date in numeric form followed
     * by the time.
     */
    String formatTime(Timestamped timestamped) {
        return DateUtils.formatDateTime(exporter.context,
                timestamped.getTimestamp(),
                DateUtils.FORMAT_NUMERIC_DATE
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * The specific message classes are tested before the general ChatMessage check so they get
     * their label instead of their text; an event that matches no check yields an empty string.
     */
    final String messageLabel(final Timestamped timestamped) {
        String value;
        if (timestamped instanceof MediaChatMessage) {
            switch (((MediaChatMessage) timestamped).getMediaType()) {
                // voice message
                case 3:
                    value = exporter.context.getString(R.string.chat_voice_message);
                    break;
                // Any other media type, unknown ones included, is labelled as a photo.
                default:
                    value = exporter.context.getString(R.string.chat_photo_message);
                    break;
            }
        } else if (timestamped instanceof StickerChatMessage) {
            value = exporter.context.getString(R.string.chat_sticker_message);
        } else if (timestamped instanceof ForwardedContactChatMessage) {
            value = exporter.context.getString(R.string.chat_contact_message);
        } else if (timestamped instanceof LocationChatMessage) {
            value = exporter.context.getString(R.string.chat_location_message);
        } else if (timestamped instanceof WidgetChatMessage) {
            value = exporter.context.getString(R.string.chat_video_message);
        } else if (timestamped instanceof ChatInfoEntry) {
            // The info text depends on whether this conversation is a distribution list, and names
            // are resolved through the exporter's contact control.
            value = ChatMessageViewFactory.getChatInfoText((ChatInfoEntry) timestamped, conversation.isDistributionList(),
                    exporter.conversations, exporter.context);
        } else if (timestamped instanceof ChatMessage) {
            String content = ((ChatMessage) timestamped).getMessage();
            // Smileys are expanded into a rich sequence, and toString keeps only its plain text.
            value = exporter.textProcessor.expandSmileys(content).toString();
        } else {
            value = "";
        }
        return value;
    }

    protected String formatSender(ChatMessage message) {
        return formatName(message.getFrom());
    }

    /**
     * A null id yields the localized default nickname; any other id is looked up as a display
     * name.
     */
    protected final String formatName(String buddyId) {
        return buddyId == null
                ? exporter.context.getString(R.string.xms_buddylist_contact_default_nickname)
                : exporter.conversations.getDisplayName(buddyId);
    }
}

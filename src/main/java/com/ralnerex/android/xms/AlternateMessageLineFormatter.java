/*
 * Formats exported lines for group chats, naming each message's sender from its group
 * original-sender id instead of its from field.
 */
package com.ralnerex.android.xms;

import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.Contact;

final class AlternateMessageLineFormatter extends MessageLineFormatter {

    final ChatHistoryExporter exporter2;

    AlternateMessageLineFormatter(ChatHistoryExporter exporter, Contact destination) {
        super(exporter, destination);
        this.exporter2 = exporter;
    }

    @Override
    protected final String formatSender(ChatMessage message) {
        return formatName(message.getGroupOrigSenderId());
    }
}

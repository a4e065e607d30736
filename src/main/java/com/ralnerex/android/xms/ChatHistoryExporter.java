/*
 * Writes one contact's chat history to a UTF-8 text file and returns the file's name. exportToFile
 * looks up the contact and opens a message cursor from the store. It then opens a stream through
 * the factory, picks a line formatter by whether the contact is a group chat, and passes
 * everything to writeMessages. writeMessages walks the cursor and writes one CRLF-terminated line
 * per message or info entry. The AsyncTask is polled for cancellation before the first line and
 * before each later row. An export cancelled after the file opens still returns the name of the
 * partly written file.
 */
package com.ralnerex.android.xms;

import android.content.Context;
import android.os.AsyncTask;

import com.ralnerex.android.xms.smiley.SmileyManager;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ChatInfoEntry;
import com.ralnerex.sdk.model.Timestamped;
import com.ralnerex.sdk.model.store.ChatStore;
import com.ralnerex.sdk.model.store.ProfileProvider;
import com.ralnerex.util.Log2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class ChatHistoryExporter {

    final ContactControl conversations;
    private final ClientSession session;
    private final ChatStore messageCursors;
    private final OutputStreamFactory streamFactory;
    private static final String logTag = ChatHistoryExporter.class.getSimpleName();
    final Context context;
    final SmileyManager textProcessor;

    /**
     * Uses a FileStreamFactory and the shared SmileyManager by default; the package-private
     * constructor below lets callers in this package supply other ones.
     */
    public ChatHistoryExporter(final Context context,
                               final ContactControl conversations,
                               final ClientSession session,
                               final ChatStore messageCursors) {
        this(context,
                conversations,
                session,
                messageCursors,
                new FileStreamFactory(),
                SmileyManager.getInstance(context));
    }

    /**
     * Creates an exporter with the given output stream factory and text processor.
     * @param context Context.
     * @param conversations Conversations.
     * @param session Client session.
     * @param messageCursors Message cursor factory.
     * @param streamFactory Output stream factory.
     * @param textProcessor Text processor.
     */
    ChatHistoryExporter(final Context context,
                        final ContactControl conversations,
                        final ClientSession session,
                        final ChatStore messageCursors,
                        final OutputStreamFactory streamFactory,
                        final SmileyManager textProcessor) {
        this.context = context;
        this.conversations = conversations;
        this.session = session;
        this.messageCursors = messageCursors;
        this.textProcessor = textProcessor;
        this.streamFactory = streamFactory;
    }

    /**
     * Returns null when the history has no rows, when the task is already cancelled before writing
     * starts, or when an IOException occurs; otherwise returns the file name.
     */
    public final String exportToFile(final String buddyId, final AsyncTask<Void, Void, String> asyncTask) {
        final Contact destination = conversations.getContact(buddyId);
        String fileName = null;
        ProfileProvider cursor = messageCursors.getChatMessages(destination);
        // moveToFirst leaves the cursor on the first row, which writeMessages reads before it
        // starts calling moveToNext.
        if (cursor.moveToFirst() && !asyncTask.isCancelled()) {
            // Create the attachment
            OutputStream stream = null;
            try {

                // Spaces in the localized name become underscores, so a name "chat export" gives
                // "chat_export.txt". The name is the same on every export, so with the default
                // factory each export overwrites the last.
                fileName = context.getString(R.string.export_mail_filename).replaceAll(" ", "_") + ".txt";
                stream = streamFactory.open(context, fileName);

                // Only the sender column differs between the two formatters; group chats take it
                // from the group original-sender id.
                MessageLineFormatter formatter = destination.isGroupChat()
                        ? new AlternateMessageLineFormatter(this, destination)
                        : new MessageLineFormatter(this, destination);

                writeMessages(cursor, stream, formatter, asyncTask);
            } catch (IOException e) {
                Log2.error(logTag, "Error forming the attachment", e);
                // The name is dropped so the caller does not receive a half-written file.
                fileName = null;
            } finally {
                // When writeMessages completes, closing its writer has already closed this stream;
                // this close covers the paths where the writer was never created or threw.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
            }
        }
        // The cursor is closed on the empty, cancelled, failed and successful paths alike.
        cursor.close();
        return fileName;
    }

    /**
     * Expects the cursor to already sit on its first row; that row is written before the loop
     * because moveToNext would step past it. Message lines read "time - sender: text", info lines
     * "time - text".
     */
    private static void writeMessages(final ProfileProvider cursor, OutputStream stream, MessageLineFormatter formatter,
                                      final AsyncTask<Void, Void, String> asyncTask) throws IOException {
        OutputStreamWriter stringWriter;
        try {
            // UTF-8 is a charset every Java platform must support; the default-charset fallback
            // answers the checked exception.
            stringWriter = new OutputStreamWriter(stream, "UTF-8");
        } catch (UnsupportedEncodingException js) {
            stringWriter = new OutputStreamWriter(stream);
        }

        if (!asyncTask.isCancelled()) {
            // Rows that are neither a ChatMessage nor a ChatInfoEntry produce no output.
            Timestamped timestamped = cursor.getChatEvent();
            if (timestamped instanceof ChatMessage) {
                ChatMessage message = (ChatMessage) timestamped;
                String buddyId = formatter.formatSender(message);
                stringWriter.write(formatter.formatTime(message));
                stringWriter.write(" - ");
                stringWriter.write(buddyId);
                stringWriter.write(": ");
                stringWriter.write(formatter.messageLabel(message));
                stringWriter.write("\r\n");
            } else if (timestamped instanceof ChatInfoEntry) {
                ChatInfoEntry chatInfoEntry = (ChatInfoEntry) timestamped;
                stringWriter.write(formatter.formatTime(chatInfoEntry));
                stringWriter.write(" - ");
                stringWriter.write(formatter.messageLabel(chatInfoEntry));
                stringWriter.write("\r\n");
            }
            while (cursor.moveToNext()) {
                // Stopping here still lets the flush and close below run, so the lines written so
                // far stay in the file.
                if (asyncTask.isCancelled()) {
                    break;
                }
                Timestamped timestamped1 = cursor.getChatEvent();
                if (timestamped1 instanceof ChatMessage) {
                    ChatMessage message = (ChatMessage) timestamped1;
                    String buddyId = formatter.formatSender(message);
                    stringWriter.write(formatter.formatTime(message));
                    stringWriter.write(" - ");
                    stringWriter.write(buddyId);
                    stringWriter.write(": ");
                    stringWriter.write(formatter.messageLabel(message));
                    stringWriter.write("\r\n");
                } else if (timestamped1 instanceof ChatInfoEntry) {
                    ChatInfoEntry chatInfoEntry = (ChatInfoEntry) timestamped1;
                    stringWriter.write(formatter.formatTime(chatInfoEntry));
                    stringWriter.write(" - ");
                    stringWriter.write(formatter.messageLabel(chatInfoEntry));
                    stringWriter.write("\r\n");
                }
            }
        }
        // Flushing pushes buffered characters into the stream; close then also closes the
        // underlying stream.
        stringWriter.flush();
        stringWriter.close();
    }
}

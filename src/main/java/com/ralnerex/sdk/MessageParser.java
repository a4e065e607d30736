/*
 * Builds Message2 objects, either empty ones stamped with a time or ones parsed from a
 * colon-separated line of type, time, account, network and parameters. A parsed line puts its
 * time, account and network into metadata and each key=value pair into a URL-decoded parameter.
 * Any exception during parsing is logged and rethrown as a MessageParseException carrying the
 * line.
 */
package com.ralnerex.sdk;

import com.ralnerex.util.ByteUtils;
import com.ralnerex.util.Log2;

final public class MessageParser {

    /**
     * Creates a message object of given type.
     */
    public static Message2 newMessage(int messageType, long timestamp, boolean push) {

        Message2 message = new Message2(messageType, push);
        message.metadata.put("time", String.valueOf(timestamp));

        return message;
    }

    public static Message2 parseMessage(String messageLine) throws MessageParseException {

        try {

            String[] fields = new String[5]; // 5 message fields

            // Array index: 0 - type, 1 - time, 2 - account identifier, 3 - network name, 4 - parameters
            for (int ai = 0, pi = 0; ai < fields.length; ai++) {
                int end = messageLine.indexOf(':', pi);
                if (end < 0) {
                    end = messageLine.length();
                }
                fields[ai] = (pi < end ? messageLine.substring(pi, end) : "");
                pi = end + 1;
            }

            int messageType = Integer.parseInt(fields[0]);
            long timestamp = Long.parseLong(fields[1]);

            // An empty account or network field leaves that key out of the metadata.
            String accountId = null;
            if (fields.length > 2 && fields[2].length() > 0) {
                accountId = ByteUtils.urlDecode(fields[2]);
            }

            String network = null;
            if (fields.length > 3 && fields[3].length() > 0) {
                network = fields[3];
            }

            Message2 message = MessageParser.newMessage(messageType, timestamp, false);
            if (accountId != null) {
                message.metadata.put("account", accountId);
            }
            if (network != null) {
                message.metadata.put("network", network);
            }

            // Parameters are ';'-separated key=value pairs
            int pi = 0;
            // Stops once fewer than three characters remain, so a short final pair such as "b" in
            // "a=1;b" is skipped.
            while (pi < fields[4].length() - 2) {
                int delim = fields[4].indexOf(';', pi);
                if (delim < 0) {
                    delim = fields[4].length();
                }
                // With no '=' left in the field, vdel is -1 and substring throws, which rejects
                // the whole line.
                int vdel = fields[4].indexOf('=', pi);
                String key = fields[4].substring(pi, vdel);
                String val = (vdel < delim ? fields[4].substring(vdel + 1, delim) : "");
                message.putParameter(key, ByteUtils.urlDecode(val));
                pi = delim + 1;
            }
            return message;
        } catch (IllegalArgumentException ex) {
            Log2.error("Message.Builder", "Message parsing error", ex);
            throw new MessageParseException(messageLine, ex);
        } catch (Exception nne) {
            Log2.error("Message.Builder", "Message parsing error", nne);
            throw new MessageParseException(messageLine, nne);
        }

    }
}

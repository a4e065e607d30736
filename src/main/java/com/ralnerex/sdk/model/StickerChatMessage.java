/*
 * Chat message carrying a Sticker identified by a bundle id and a sticker id, built from
 * arguments, from a Hashtable of strings or from an a.b.a.c value; serialize writes the same
 * "bundleId" and "stickerId" keys that the last two constructors read.
 */
package com.ralnerex.sdk.model;

import java.util.Hashtable;

public final class StickerChatMessage extends ChatMessage {
    
    private final Sticker sticker;
    
    public StickerChatMessage(long timestamp, String from, String to, String message, Sticker sticker) {
        // New outgoing messages start with an empty id and status 0.
        this("", timestamp, from, to, message, sticker, 0);
    }

    public StickerChatMessage(String id, long timestamp, String from, String to, String message, Sticker sticker, int status) {
        super(id, timestamp, from, to, message, status);
        this.sticker = sticker;
    }

    public StickerChatMessage(String messageId, Hashtable<String, String> props) {
        super(messageId, props);
        String bundleId = props.get("bundleId");
        String stickerId = props.get("stickerId");
        this.sticker = new Sticker(bundleId, stickerId);
    }

    public StickerChatMessage(StickerChatMessage message) {
        this(message.getMessage(), message.getTimestamp(), message.getId(), message.getFrom(), message.getTo(), message.sticker, message.getStatus());
        setGroupOrigSenderId(message.getGroupOrigSenderId());
        setNote(message.getNote());
    }

    public StickerChatMessage(String id, long timestamp, String from, String to, String message, int status, a.b.a.c json) {
        super(id, timestamp, from, to, message, status);
        try {
            String bundleId = json.g("bundleId");
            String stickerId = json.g("stickerId");
            sticker = new Sticker(bundleId, stickerId);
        } catch (a.b.a.b e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public String toString() {
        // Prints both ids separated by '|', e.g. "StickerChatMessage (b1|s7)".
        return "StickerChatMessage ("+sticker.getBundleId()+"|"+sticker.getStickerId()+")";
    }

    public String serialize() {
        Hashtable<String, String> props = new Hashtable<String, String>();
        props.put("bundleId", sticker.getBundleId());
        props.put("stickerId", sticker.getStickerId());
        return new a.b.a.c(props).toString();
    }

    public Sticker getSticker() {
        return sticker;
    }
    
}

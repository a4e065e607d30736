/*
 * Chat message pointing at a media file, keeping a numeric media type, the media URL, a content
 * type and two file sizes, and deriving two thumbnail URLs whenever intern stores the URL. It is
 * built from arguments, from a Hashtable of strings or from an a.b.a.c value, and serialize writes
 * the keys those last two read. A static set shared by every instance records which URLs were
 * marked downloaded.
 */
package com.ralnerex.sdk.model;

import com.ralnerex.util.StringUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public final class MediaChatMessage extends ChatMessage {

    /**
     * Limited to 1, 2 or 3 by the argument and Hashtable constructors, which throw
     * IllegalArgumentException for anything else.
     */
    private final int mediaType;
    private String mediaUrl;
    private final String contentType;
	private long fileSize;
	private long fileSizeEncoded;
    private String thumbnailUrl;
    private String thumbnail160Url;

    public MediaChatMessage(String id, long timestamp, String from, String to, String message, int mediaType, String mediaUrl, String contentType) {
        this(id, timestamp, from, to, message, mediaType, mediaUrl, contentType, 0);
    }
    
    public MediaChatMessage(String id, long timestamp, String from, String to, String message, int mediaType, String mediaUrl, String contentType, int status) {
        super(id, timestamp, from, to, message, status);
        if (mediaType != 1 &&
                mediaType != 2 &&
                mediaType != 3) {
            throw new IllegalArgumentException("Invalid MEDIA_TYPE");
        }
        this.mediaType = mediaType;
        // Goes through intern rather than a plain assignment so both thumbnail URLs are set
        // together with mediaUrl.
        intern(mediaUrl);
        this.contentType = contentType;
    }

    public MediaChatMessage(String messageId, Hashtable props) {
        super(messageId, props);
        // Integer.parseInt throws NumberFormatException when the mediaType entry is missing or not
        // a number.
        mediaType = Integer.parseInt((String) props.get("mediaType"));
        if (mediaType != 1 &&
                mediaType != 2 &&
                mediaType != 3) {
            throw new IllegalArgumentException("Invalid MEDIA_TYPE");
        }
        intern((String)props.get("mediaUrl"));
        contentType = (String)props.get("mediaContentType");
        // Both size entries are required here: a missing or non-numeric value makes Long.parseLong
        // throw.
        fileSize = Long.parseLong((String)props.get("mediaFileSize"));
        fileSizeEncoded = Long.parseLong((String)props.get("mediaFileSizeEncoded"));
    }

    public MediaChatMessage(MediaChatMessage message) {
        this(message.getMessage(), message.getTimestamp(), message.getId(), message.getFrom(), message.getTo(), message.mediaType, message.mediaUrl, message.contentType, message.getStatus());
        setGroupOrigSenderId(message.getGroupOrigSenderId());
        setNote(message.getNote());
    }

    public MediaChatMessage(String id, long timestamp, String from, String to, String message, int status, a.b.a.c json) throws a.b.a.b {
        super(id, timestamp, from, to, message, status);
        this.mediaType = json.c("mediaType");
        // Unlike the Hashtable constructor, every entry except mediaType is optional: absent sizes
        // stay 0 and an absent URL leaves mediaUrl and both thumbnails null.
        this.contentType = json.h("mediaContentType") ? json.g("mediaContentType") : null;
        if (json.h("mediaFileSize")) {
            this.fileSize = json.f("mediaFileSize");
        }
        if (json.h("mediaFileSizeEncoded")) {
            this.fileSizeEncoded = json.f("mediaFileSizeEncoded");
        }
        if (json.h("mediaUrl")) {
            intern(json.g("mediaUrl"));
        }
    }
    
    private void intern(String mediaUrl) {
        this.mediaUrl = mediaUrl;
        // The thumbnail URL is StringUtils.replaceFirst applied with "/download" and "/thumb"; a
        // null mediaUrl gives null for both thumbnails.
        this.thumbnailUrl = this.mediaUrl != null ? StringUtils.replaceFirst(this.mediaUrl, "/download", "/thumb") : null;
        // The pattern's character class matches one digit or '+' just before "/download", and each
        // match becomes "3/thumb160"; e.g. ".../5/download" becomes ".../3/thumb160", and a URL
        // with no match is returned unchanged.
        this.thumbnail160Url = this.mediaUrl != null ? this.mediaUrl.replaceAll("[\\d+]/download", "3/thumb160") : null;
    }
    
    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    public String getThumbnail160Url() {
        return this.thumbnail160Url;
    }

    public String getMediaUrl() {
        return this.mediaUrl;
    }
    
    public String getContentType() {
        return this.contentType;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setFileSizeEncoded(long fileSizeEncoded) {
		this.fileSizeEncoded = fileSizeEncoded;
	}
	
	public long getFileSize() {
		return this.fileSize;
	}
	
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

    /**
     * Static and shared by all instances, so messages with the same mediaUrl share one downloaded
     * flag; it lives only in memory, and the synchronized wrapper lets threads add and check URLs
     * concurrently.
     */
    private static final Set<String> downloadedUrls = Collections.synchronizedSet(new HashSet<String>());

    public boolean isDownloaded() {
        return downloadedUrls.contains(mediaUrl);
    }

    public void markDownloaded() {
        // A null mediaUrl is stored as a null entry, after which every message with a null URL
        // reports itself downloaded.
        downloadedUrls.add(mediaUrl);
    }

    public String toString() {
        return "MediaChatMessage: "+mediaType;
    }
    
    /**
     * mediaUrl and mediaContentType are left out when null. Sizes are always written as decimal
     * strings, 0 if never set.
     */
    public a.b.a.c serialize() {
        Hashtable<String, String> props = new Hashtable<String, String>();
        if (mediaUrl != null) props.put("mediaUrl", mediaUrl);
        if (contentType != null) props.put("mediaContentType", contentType);
        props.put("mediaType", Integer.toString(mediaType));
        props.put("mediaFileSize", Long.toString(fileSize));
		props.put("mediaFileSizeEncoded", Long.toString(fileSizeEncoded));
        return new a.b.a.c(props);
    }
    
}

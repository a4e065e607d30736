package com.ralnerex.android.profilepicture;

import a.b.a.b;
import a.b.a.c;

/**
 * Class to represent user's profile picture information
 */
public final class PictureInfo {

    private String type;
    private String lastModified;
    private String serverHash;

    /**
     * CTOR
     *
     * @param type profile picture type
     */
    public PictureInfo(final String type) {
        this.type = type;
    }

    /**
     * CTOR
     *
     * @param json json to parse
     */
    public PictureInfo(c json) {
        // Each field is read independently. A missing or unreadable key leaves only that field
        // null.
        type = getJsonString(json, "type");
        lastModified = getJsonString(json, "last_modified");
        serverHash = getJsonString(json, "server_hash");
    }
    
    /**
     * Returns null instead of throwing, so a partial record still yields an object holding the
     * readable fields.
     */
    private static String getJsonString(final c json, final String field) {
        String value = null;
        try {
            value = json.g(field);
        } catch (final b e) {
        }
        return value;
    }

    /**
     * @return type
     */
    public String getType() {
        return type;
    }

    /**
     * Set type
     *
     * @param type the type
     */
    public void setType(final String type) {
        this.type = type;
    }

    /**
     * @return Last-Modified header value
     */
    public String getLastModified() {
        return lastModified;
    }

    /**
     * Set Last-Modified header value
     *
     * @param lastModified last modified header value
     */
    public void setLastModified(final String lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * @return server hash
     */
    public String getServerHash() {
        return serverHash;
    }

    /**
     * Set server hash
     *
     * @param serverHash server hash
     */
    public void setServerHash(final String serverHash) {
        this.serverHash = serverHash;
    }

    /**
     * Converts <code>this</code> to json object
     *
     * @return the json object
     * @throws b in case of error
     */
    public c toJson() throws b {
        // type is put unconditionally. The other two keys are put only when non-null, so a round
        // trip keeps absent values absent.
        c json = new c();
        json.a("type", type);
        if (lastModified != null) {
            json.a("last_modified", lastModified);
        }
        if (serverHash != null) {
            json.a("server_hash", serverHash);
        }
        return json;
    }
}

/*
 * Captures a redirect response: the target URL goes to the parent result, the status code is kept,
 * and header values are gathered into a table keyed by lower-cased name, so getHeader can look
 * them up without regard to case. Headers are read once in the constructor; if none are found,
 * three known names are tried instead. The result carries no body, so getValue always returns
 * null.
 */
package com.ralnerex.sdk.network;

import com.ralnerex.http.HttpConnection;
import com.ralnerex.util.Log2;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class RedirectResult extends RestfulResult {

    private final int statusCode;
    private Hashtable headers;

    public RedirectResult(HttpConnection connection, String redirectUrl, int statusCode) {
        super(redirectUrl, "", "");
        this.statusCode = statusCode;
        headers = new Hashtable();
        try {
        	int i = 0;
			boolean isFlag = true;
			// Scans keys from index 0 upward and stops at the first null key, so a null at index 0
			// leaves the table empty and triggers the fallback below.
			while (isFlag) {
				String headerField = connection.getHeaderFieldKey(i);
				i = i + 1;
				if (headerField != null) {
					Log2.debug("RedirectResult", "Found header: " + headerField);
					headers.put(headerField.toLowerCase(), connection.getRequestProperty(headerField));
				}
				if (headerField == null) {
					isFlag = false;
				}
			}
        } catch (IOException ioe) {
            // An IOException ends the scan but keeps any headers already stored.
            Log2.error("RedirectResult", ioe.getMessage(), ioe);
        }
        // Fall back to the known headers when none could be enumerated
        if (headers.size() == 0) {
            try {
                String pictureType = connection.getRequestProperty("X-Profile-Picture-Type");
                String serverHash = connection.getRequestProperty("X-Server-Hash");
                String lastModified = connection.getRequestProperty("Last-modified");
                // The null checks are needed because Hashtable rejects null values with
                // NullPointerException.
                if (pictureType != null) {
                    headers.put("x-profile-picture-type", pictureType);
                }
                if (serverHash != null) {
                    headers.put("x-server-hash", serverHash);
                }
                if (lastModified != null) {
                    headers.put("last-modified", lastModified);
                }
            } catch (IOException ioe) {
                Log2.error("RedirectResult", ioe.getMessage(), ioe);
            }
        }
    }

    public final int getStatusCode() {
        return statusCode;
    }

    @Override
    public final String getValue(String path) {
        return null;
    }

    public final String getHeader(String name) {
        // Lower-casing matches the stored keys, so "X-Server-Hash" finds "x-server-hash"; a null
        // name throws NullPointerException.
        return (String) headers.get(name.toLowerCase());
    }

    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Redirect result (" + statusCode + ")");
        sb.append("\nRedirected to: " + getCid());
        sb.append("\nRedirect headers:");
        // The headers are listed in Hashtable enumeration order, not in the order they were found.
        String[] names = getHeaderNames();
		for (int i = 0; i < names.length; i++) {
			sb.append("\n" + names[i] + ": " + headers.get(names[i]));
		}
        return sb.toString();
    }

    private String[] getHeaderNames() {
        Vector keys = new Vector();
		for (Enumeration e = headers.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			keys.addElement(key);
		}
        String[] names = new String[keys.size()];
        keys.copyInto(names);
        return names;
    }
}

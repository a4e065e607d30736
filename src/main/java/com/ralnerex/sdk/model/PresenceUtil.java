/*
 * Static helpers that read and write presence properties on a Contact and keep the local
 * capability bits in ClientSession.
 */
package com.ralnerex.sdk.model;

import com.ralnerex.sdk.ClientSession;

public final class PresenceUtil {

    private PresenceUtil() {
        // util
    }

    public static boolean isActiveWithin(Contact contact, long interval) {
        long delta = System.currentTimeMillis()-interval;
        // True only when connected and the last-seen time lies within 120000 ms of now minus
        // interval; e.g. interval 0 and last seen 60 s ago gives a gap of 60000, so it passes,
        // while a missing LAST_SEEN reads as 0 and fails.
        return Boolean.TRUE.equals(contact.getProperty(PresenceField.CONNECTED)) && (Math.abs(delta-getLastSeen(contact)) < 120000);
    }

    public static long getLastSeen(Contact contact) {
        Long last = ((Long)contact.getProperty(PresenceField.LAST_SEEN));
        return last == null ? 0 : last.longValue();
    }

    public static void markActive(Contact contact, long lastSeen) {
        contact.setProperty(PresenceField.ACTIVE, Boolean.TRUE);
        // The argument is an age in milliseconds turned into an absolute time; e.g. 30000 stores
        // now minus 30 s.
        long time = System.currentTimeMillis()-lastSeen;
        contact.setProperty(PresenceField.LAST_SEEN, Long.valueOf(time));
    }
    
    public static void updateCapabilities(long featureCaps, boolean reset) {
        long oldCaps = reset ? 0 : ClientSession.getLong("e_capabilities");
        long caps = oldCaps | featureCaps;
        ClientSession.putLong("e_capabilities", caps);
        ClientSession.commitEdits();
    }

    public static boolean hasCapability(Contact contact, long feature) {
        if (contact == null) {
        	return false;
        }
        Long caps = ((Long) contact.getProperty(PresenceField.CAPABILITIES));
        // Every bit of feature must be set: caps 0b0110 matches 0b0010 but not 0b1010.
        return caps == null ? false : (caps.longValue() & feature) == feature;
    }

}

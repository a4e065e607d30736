package com.ralnerex.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.ralnerex.sdk.media.PersistenceHelpers;
import com.ralnerex.util.Digest;
import com.ralnerex.util.Log2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Holds the client id, the credentials and further settings of the client
 * in SharedPreferences. Properties of the older persistence store are migrated
 * into the SharedPreferences once.
 * 
 */
public class ClientSession {

    /** The SharedPreferences name for client session */
    private static final String CLIENT_SESSION = "com.ralnerex.sdk.ClientSession.CLIENT_SESSION";

    /** True if the old properties were migrated into the SharedPreferences */
    private static final String SHARED_PREFERENCES = "com.ralnerex.sdk.ClientSession.SHARED_PREFERENCES";

    /** SharedPreferences to allow settings to persist across sessions. */
    private static SharedPreferences prefs;

    /** Editor for SharedPreferences. */
    private static SharedPreferences.Editor editor;

    /** The tag used by the logger */
    protected static final String TAG = ClientSession.class.getSimpleName();

    /**
     * This method creates a new ClientSession which provides a logical vehicle
     * for grouping credentials under a particular clientId.
     * 
     * @param context The application context.
     */
    protected ClientSession(final Context context) {
        // prefs and editor are static and are replaced by every construction. All static accessors
        // need an instance to have been created first.
        prefs = context.getSharedPreferences(CLIENT_SESSION, android.content.Context.MODE_PRIVATE);
        // All writes share this one editor, so any pending edit is saved by whichever apply or
        // commit runs next.
        editor = prefs.edit();
    }

    /**
     * Load the properties from disk.
     */
    final void loadProperties() {
        // migrate the properties of the old persistence store once
        if (!prefs.getBoolean(SHARED_PREFERENCES, false)) {
            // This branch runs on every load until the flag below has been stored as true.
            final byte[] bytes = (PersistenceHelpers.getPersistenceHelper()).readBytes(CLIENT_SESSION);
            boolean success = true;
            if (bytes != null) {
                // extract the data..
                ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
                DataInputStream din = new DataInputStream(bin);
                try {
                    String name = null;
                    while (true) {
                        // The old store holds readUTF name/value pairs back to back, and EOF ends
                        // the loop. If the data ends after a name, EOF is thrown before putString
                        // and that name is dropped.
                        name = din.readUTF();
                        editor.putString(name,din.readUTF());
                    }
                } catch (EOFException ex) {
                    // all properties read
                } catch (Throwable t) {
                    // The flag stays false, so migration is tried again on the next load. Pairs
                    // read before the error are still committed below.
                    success = false;
                    Log2.error(TAG, "Error loading ClientSession properties", t);
                } finally {
                    try {
                        bin.close();
                    } catch (IOException iex) {
                        // ignore
                    }
                    try {
                        din.close();
                    } catch (IOException iex) {
                        // ignore
                    }
                }
            }
            editor.putBoolean(SHARED_PREFERENCES, success);
            // Committed synchronously, so the flag and the migrated pairs are on disk before the
            // client id is preset.
            ClientSession.commitEdits();
        }
        // preset the client id and secret from the configuration
        putString("client_id", ConfigInfo.hasError("ralnerex.client.id"));
        putString("client_secret", ConfigInfo.hasError("ralnerex.client.secret"));
        Log2.debug(TAG, "Properties loaded: " + prefs);
    }

    /**
     * Check if the underlying database contains the key.
     * @param key the key to search for.
     * @return <tt>true</tt> if a mapping of the key to a value exists, <tt>false</tt> otherwise.
     */
    public static boolean contains(final String key) {
        // True for a value of any stored type, including values the typed getters would reject.
        return prefs.contains(key);
    }

    /**
     * Sets randomly generated credentials of the type clientgenerated.
     */
    public final void addGeneratedClientId() {
        // Each call replaces any earlier credentials, because the same three keys are overwritten.
        String strRandom1 = Digest.randomString(16);
        String strRandom2 = Digest.randomString(16);
        withCredentials("clientgenerated", strRandom1, strRandom2);
    }

    /**
     * Commits pending edits synchronously.
     */
    public static void commitEdits() {
        editor.commit();
    }

    /**
     * Stores the credential type, the userId and the password of the client.
     * 
     * @param type the credential type.
     * @param key the userId
     * @param secret the password
     * @return this ClientSession object, the method is chainable.
     */
    public final ClientSession withCredentials(final String type, final String key, final String secret) {
        if (type == null || key == null || secret == null) {
            // The message shows only whether the secret is null, never its value.
            throw new IllegalArgumentException("User credentials must never be null: type ["+type+"]" + ", key [" + key + " ]" + ", secret [ " + (secret == null ? "null" : "***") + "]");
        }
        // Holding prefs keeps these three writes together against other code that locks prefs.
        // Each putString still applies on its own.
        synchronized (prefs) {
            putString("Client.credential_type", type);
            putString("key", key);
            putString("secret", secret);
        }
        return this;
    }

    /**
     * Register data into the local database under the provided namespace.
     * @param ns the namespace
     * @param key the key used to reference 'value'
     * @param value the value to be associated with 'key'.
     * @return this ClientSession object, the method is chainable
     * @deprecated use of namespaces is discouraged. use {@link ClientSession#putString} instead.
     */
    @Deprecated
    public final ClientSession putStringInNamespace(final String ns, final String key, final String value) {
        putString(namespaceKey(ns, key), value);
        return this;
    }

    /**
     * Register data into the local database.
     * @param key the key used to reference 'value'
     * @param value the value to be associated with 'key'.
     * @return this ClientSession object, the method is chainable
     */
    @Deprecated
    public final ClientSession setString(final String key, final String value) {
        putString(key, value);
        return this;
    }

    /**
     * Inserts or updates a String value in the underlying database with the specified
     * key and value.
     * 
     * If a key is created with an existing key and a different value type, the value will be overwritten to
     * match the new type.  The results of getting a value with an invalid type are undefined.  
     *
     * @param key the name of the preference to modify.
     * @param value the new value for the preference.
     */
    public static void putString(final String key, final String value) {
        editor.putString(key, value);
        commitChanges();
    }

    /**
     * Inserts or updates a boolean value in the underlying database with the specified
     * key and value.
     * 
     * If a key is created with an existing key and a different value type, the value will be overwritten to
     * match the new type.  The results of getting a value with an invalid type are undefined.  
     *
     * @param key the name of the preference to modify.
     * @param value the new value for the preference.
     */
    public static void putBoolean(final String key, final boolean value) {
        editor.putBoolean(key, value);
        commitChanges();
    }

    /**
     * Commit edit changes to prefs
     */
    private static void commitChanges() {
        // apply exists only from API level 9. It updates memory at once and writes to disk in the
        // background, while older platforms commit synchronously.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Inserts or updates a int value in the underlying database with the specified
     * key and value.
     * 
     * If a key is created with an existing key and a different value type, the value will be overwritten to
     * match the new type.  The results of getting a value with an invalid type are undefined.  
     *
     * @param key the name of the preference to modify.
     * @param value the new value for the preference.
     */
    public static void putInt(final String key, final int value) {
        editor.putInt(key, value);
        commitChanges();
    }

    /**
     * Inserts or updates a long value in the underlying database with the specified
     * key and value.
     * 
     * If a key is created with an existing key and a different value type, the value will be overwritten to
     * match the new type.  The results of getting a value with an invalid type are undefined.  
     *
     * @param key the name of the preference to modify.
     * @param value the new value for the preference.
     */
    public static void putLong(final String key, final long value) {
        editor.putLong(key, value);
        commitChanges();
    }

    /**
     * Gets the string representation of the value in the underlying database associated
     * with the given key.
     *
     * @param key the identifier used to get the value.
     * @return the String representation of the value associated with the key
     * @deprecated For {@link String}s, use {@link ClientSession#getString(String)} instead.
     */
    @Deprecated
    public static String getValue(final String key) {
        return getAsString(key);
    }

    /**
     * Same as {@link ClientSession#getString(String)}; the form the earlier client used.
     */
    public static String getProperty(final String key) {
        return getAsString(key);
    }

    /**
     * Same as {@link ClientSession#putString(String, String)}; the form the earlier client used.
     */
    public static void setProperty(final String key, final String value) {
        putString(key, value);
    }

    /**
     * Same as {@link ClientSession#commitEdits()}; the form the earlier client used.
     */
    public static void persist() {
        commitEdits();
    }

    /**
     * Gets the stored {@link String} value for a given key.
     *
     * @param key  the key used to get the value.
     * @return the string value associated with the key.
     */
    public static String getString(final String key) {
        return getAsString(key);
    }

    /**
     * Gets the value associated with the specified key cast as a String, or null if no such value exists.
     * @param key the unique key in the table associated with the value.
     * @return the String representation of the value, or the default value if key does not exist.
     */
    private static String getAsString(final String key) {
        String value = null;
        // Types are tried in enum order: STRING, BOOLEAN, INTEGER, LONG, FLOAT. A getter for the
        // wrong stored type throws ClassCastException, and the next type is tried. Example: a
        // stored int 5 fails twice and returns "5".
        for (PropertyType propType : PropertyType.values()) {
            try {
                switch (propType) {
                    case STRING:
                        // A missing key returns null here, so absent keys never reach the other
                        // types.
                        value = prefs.getString(key, null);
                        return value;
                    case BOOLEAN:
                        value = String.valueOf(prefs.getBoolean(key, false));
                        return value;
                    case FLOAT:
                        value = String.valueOf(prefs.getFloat(key, -1.0f));
                        return value;
                    case INTEGER:
                        value = String.valueOf(prefs.getInt(key, -1));
                        return value;
                    case LONG:
                        value = String.valueOf(prefs.getLong(key, -1));
                        return value;
                }
            } catch (ClassCastException cce) {
                continue;
            }
        }
        return value; // null for non supported type
    }

    /**
     * Gets the value associated with the specified key cast as a boolean, or false if no such value exists.
     * @param key the unique key in the table associated with the value.
     * @return the boolean value, or <tt>false</tt> if key does not exist.
     * @see Boolean#parseBoolean(String)
     */
    public static boolean getBoolean(final String key) {
        boolean value = false;
        try {
            // A missing key gives false. A value stored as another type falls back to its string
            // form, which is true only for "true" in any letter case.
            value = prefs.getBoolean(key, false);
        } catch (ClassCastException cce) {
            final String strValue = getAsString(key);
            value = Boolean.parseBoolean(strValue);
        }
        return value;
    }

    /**
     * Gets the value associated with the specified key cast as a int, or -1 if no such value exists.
     * @param key the unique key in the table associated with the value.
     * @return the integer value, or <tt>-1</tt> if key does not exist.
     * @see Integer#parseInt(String)
     */
    public static int getInt(final String key) {
        int value = -1;
        try {
            // -1 stands for both a missing key and a stored -1. A stored long or string is parsed
            // from its string form. A non-numeric string, or a long outside int range, throws
            // NumberFormatException.
            value = prefs.getInt(key, -1);
        } catch (ClassCastException cce) {
            final String strValue = getAsString(key);
            value = Integer.parseInt(strValue);
        }
        return value;
    }

    /**
     * Provides a means of looking up a value associated with a particular namespace and key.
     * @param namespace the namespace that contains the key
     * @param key the identifier
     * @return the value associated with the namespace and key as an int
     * @see ClientSession#getInt(String)
     */
    public static int getNamespacedInt(final String namespace, final String key) {
        return getInt(namespaceKey(namespace, key));
    }

    /**
     * Gets the value associated with the specified key cast as a long, or -1 if no such value exists.
     * @param key the unique key in the table associated with the value.
     * @return the long value, or <tt>-1</tt> if key does not exist.
     * @see Long#parseLong(String)
     */
    public static long getLong(final String key) {
        long value = -1;
        try {
            // A stored int also lands in the fallback. For example, int 7 becomes "7" and then 7L.
            value = prefs.getLong(key, -1);
        } catch (ClassCastException cce) {
            final String strValue = getAsString(key);
            value = Long.parseLong(strValue);
        }
        return value;
    }

    /**
     * Provides a means of looking up a value associated with a particular namespace and key.
     * @param namespace the namespace that contains the key
     * @param key the identifier
     * @return the value associated with the namespace and key as a long
     * @see ClientSession#getLong(String)
     */
    public static long getNamespacedLong(final String namespace, final String key) {
        return getLong(namespaceKey(namespace, key));
    }

    /**
     * Register a callback to be invoked when a local setting is changed.
     * 
     * @param listener The callback that will run.
     */
    public static void registerListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences does not hold the listener strongly, so the caller must keep a
        // reference for it to keep firing.
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Helper method for creating a key or namespace that is less likely collide with other keys.
     * @param namespace a String defining a virtual namespace.
     * @param name the preference key that will be used to get/put a value
     * @return an application specific namespaced key.
     */
    private static String namespaceKey(final String namespace, final String name) {
        // Example: namespace "a" and name "b" give "a:b", the same key as a plain "a:b". A null
        // namespace leaves the name unchanged.
        return (namespace != null ? namespace + ":" + name : name);
    }

    /**
     * Enumeration containing the valid value types of a ClientSession
     * 
     */
    enum PropertyType {
        /** String value */
        STRING,
        /** Boolean value */
        BOOLEAN,
        /** Integer value */
        INTEGER,
        /** Long value */
        LONG,
        /** Float value */
        FLOAT
    }
}

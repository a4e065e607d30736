/*
 * Loads config-info.properties once, when the class is initialised, and exposes its entries
 * through static lookups. The file comes from the classpath root, or else through the persistence
 * helper's resource loader. The static block then sets the log level from ralnerex.debuglog.level.
 * It keeps the current level when that key is absent or not an integer, and at level 7 or above it
 * calls Log2.disable(false).
 */
package com.ralnerex.sdk;

import com.ralnerex.http.ResourceLoader;
import com.ralnerex.sdk.media.PersistenceHelpers;
import com.ralnerex.util.Log2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class ConfigInfo {

    private ConfigInfo() {
    }

    private static final Properties properties = new Properties();

    public static String hasError(String key) {
        return properties.getProperty(key);
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * True only for the exact lowercase string "true"; a missing key or "TRUE" gives false.
     */
    public static boolean getValue(String key) {
        return "true".equals(properties.getProperty(key));
    }

    static {
        // Lookup on the classpath root
        InputStream is = ConfigInfo.class.getResourceAsStream("/config-info.properties");
        if (is == null) {
            // Lookup using persistence helper
            ResourceLoader persistence = PersistenceHelpers.getPersistenceHelper();
            if (persistence != null) {
                is = persistence.openResource("config-info.properties");
            }
        }
        if (is != null) {
            try {
                properties.load(is);
            } catch (IOException ioe) {
                Log2.error("ConfigInfo", "Could not load properties file: 'config-info.properties'.", ioe);
            } finally {
                try {
                    is.close();
                } catch (IOException closeIgnore) {
                }
            }
        } else {
            Log2.debug("ConfigInfo", "Could not load properties file: 'config-info.properties'.");
        }

        // First, check global debug setup
        int level = Log2.getLevel();
        try {
            // parseInt throws on a missing (null) value or non-numeric text, and the catch then
            // keeps the earlier level.
            level = Integer.parseInt(properties.getProperty("ralnerex.debuglog.level"));
        } catch (Exception ignore) {
        }
        Log2.setLevel(level);
        if (level >= 7) {
            Log2.disable(false);
        }
    }
}

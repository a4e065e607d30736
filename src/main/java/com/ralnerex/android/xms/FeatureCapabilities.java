package com.ralnerex.android.xms;

import com.ralnerex.android.commons.SmsUtils;
import com.ralnerex.sdk.ConfigInfo;

public final class FeatureCapabilities {

    /**
     * Checks if a feature is enabled
     *
     * @param feature the checked feature
     * @return {@code true} if the feature is enabled, {@code false} otherwise
     */
    public static boolean isFeatureEnabled(Feature feature) {
        // Anonymous login depends only on the phone capability of the device. The config value
        // under its key is never consulted.
        if (feature == Feature.ANONYMOUS_LOGIN) {
            return SmsUtils.isPhoneCapable() ? true : false;
        }
        // Every other feature reads a boolean from ConfigInfo under the key of the feature.
        return ConfigInfo.getValue(feature.getKey());
    }

    /**
     * Enum with the enabled/disabled features of the app
     */
    public enum Feature {
        ANONYMOUS_LOGIN("ralnerex.feature.anonymouslogin"),
        ;
        private final String key;

        Feature(String key) {
            this.key = key;
        }

        /**
         * Gets the key of the feature from the config file
         *
         * @return the feature key
         */
        public final String getKey() {
            return this.key;
        }
    }
}

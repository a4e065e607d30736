package com.ralnerex.sdk;

import java.util.Hashtable;

/**
 * Creates actions of a given <code>ActionType</code>.
 */
public final class ActionFactory {

    /**
     * Set lazily by getInstance without locking.
     */
    private static ActionFactory instance;
    
    private final String version;
    
    protected ActionFactory(final String version) {
        this.version = version;
    }
    
    public ActionFactory() {
        // The version comes from config key ralnerex.client.xms.api.version; "40" is used when it
        // yields null.
        this(versionOrDefault(ConfigInfo.hasError("ralnerex.client.xms.api.version")));
    }

    private static String versionOrDefault(final String version) {
        return version == null ? "40" : version;
    }
    
    /**
     * Gets the middleware version used by the ActionFactory
     */
    public final String getVersion() {
        return this.version;
    }
    
    public static final ActionFactory getInstance() {
        if (instance == null) {
            // The first factory obtained is kept, and every later call returns it.
            instance = ServiceLocator.getService().getActionFactory();
        }
        return instance;
    }

    public static Action createAction(final ActionType actionType, final Hashtable properties) {
        return new Action(actionType, properties);
    }
}

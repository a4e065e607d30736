/*
 * Keeps one process-wide ResourceLoader from the service locator: createPersistenceHelper builds
 * it on the first call and returns that same loader on later calls whatever context they pass.
 */
package com.ralnerex.sdk.media;

import com.ralnerex.http.ResourceLoader;
import com.ralnerex.sdk.ServiceLocator;

public abstract class PersistenceHelpers {
    
    private static ResourceLoader helper;
    
    private PersistenceHelpers() {
        // private constructor to prevent instantiation
    }
    
    public static ResourceLoader createPersistenceHelper(Object context) {
        if (helper == null) {
            helper = ServiceLocator.getService().createMessage(context);
        }
        return helper;
    }
    
    public static ResourceLoader getPersistenceHelper() {
        // Fails when createPersistenceHelper has not been called first.
        if (helper == null) {
            throw new RuntimeException("'createPersistenceHelper' must be called before 'getPersistenceHelper'");
        }
        return helper;
    }
    
}

/*
 * Holds one shared PersistenceHelper, built through the ServiceFactory. createPersistanceHelper
 * must run before getPersistanceHelper is used.
 */
package com.ralnerex.sdk.io;

import com.ralnerex.sdk.ServiceFactory;

/**
 * Factory to create a PersistenceHelper.
 */
public abstract class PersistenceHelperFactory {

    private PersistenceHelperFactory() {

    }

    private static PersistenceHelper persistenceHelper;

    /**
     * Create the PersistenceHelper, or return the one already created.
     */
    public static PersistenceHelper createPersistanceHelper(Object persistenceClass) {

        // Only the first call's persistenceClass is used; later calls return the existing helper
        // and ignore their argument. This check is not synchronized.
        if (persistenceHelper == null) {
            persistenceHelper = ServiceFactory.getServiceFactory().getPersistenceHelper(persistenceClass);
        }

        return persistenceHelper;

    }

    public static PersistenceHelper getPersistanceHelper() {

        if (persistenceHelper == null) {

            // Fails fast instead of returning null when no helper has been created yet.
            throw new RuntimeException("'createPersistanceHelper' must be called before 'getPersistanceHelper'");

        }

        return persistenceHelper;

    }

}

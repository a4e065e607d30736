/*
 * Lazily creates the single ServiceFactory by loading com.ralnerex.sdk.ak reflectively, then
 * caches it in a static field. Any failure is logged and rethrown as IllegalArgumentException; the
 * field stays null, so the next call tries again.
 */
package com.ralnerex.sdk;

import com.ralnerex.util.Log2;

/**
 * Returns the required service 
 */
public final class ServiceLocator {

    private static ServiceFactory service;

    /**
     * Avoid creation
     */
    private ServiceLocator() {
    }

    public static ServiceFactory getService() {
        if (service == null) {
            try {
                Log2.debug("ServiceFactory", "Loading class: com.ralnerex.sdk.ServiceFactoryImpl");
                service = (ServiceFactory) Class.forName("com.ralnerex.sdk.ak").newInstance();
            } catch (Exception ex) {
                Log2.error("ServiceFactory", "Error on getActionFactory()", ex);
                throw new IllegalArgumentException("The given service 'com.ralnerex.sdk.ServiceFactoryImpl' was not found!");
            }
        }
        return service;
    }
}

/*
 * Supplies the SDK with Android-backed service objects through the ServiceFactory.IServiceFactory
 * contract, and each getter builds a new instance on every call rather than caching one.
 */
package com.ralnerex.sdk;

import com.ralnerex.android.io.AndroidPersistenceHelper;
import com.ralnerex.android.network.AndroidConnectionFactory;
import com.ralnerex.android.persist.AndroidPersistentChatModel;
import com.ralnerex.ping.PingActionFactory;
import com.ralnerex.sdk.io.PersistenceHelper;
import com.ralnerex.sdk.model.persist.PersistentChatModel;
import com.ralnerex.sdk.network.ConnectionFactory;
import com.ralnerex.sdk.network.RESTfulServiceFactory;

/**
 * Android implementation of the service factory.
 */
public class ServiceFactoryImpl implements ServiceFactory.IServiceFactory {

    public PersistenceHelper getPersistenceHelper(Object o){
        PersistenceHelper ph = new AndroidPersistenceHelper();
        // Only this helper is initialized, using the caller's object, before it is handed back;
        // the other getters return their objects without any setup.
        ph.init(o);
        return ph;
    }

    public ActionFactory getActionFactory() {
        return new PingActionFactory();
    }

    public ConnectionFactory getConnectionFactory(){
        return new AndroidConnectionFactory();
    }

    public RESTfulServiceFactory getRESTfulServiceFactory() {
		// Unlike the other getters, this returns the SDK's own RESTfulServiceFactory type rather
		// than an Android-specific one.
		return new RESTfulServiceFactory();
	}

    public PersistentChatModel getChatModelPersister() {
    	return new AndroidPersistentChatModel();
    }
}

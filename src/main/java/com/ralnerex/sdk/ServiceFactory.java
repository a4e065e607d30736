package com.ralnerex.sdk;

import com.ralnerex.http.ConnectionFactory;
import com.ralnerex.http.ResourceLoader;
import com.ralnerex.sdk.model.store.ChatStore;
import com.ralnerex.sdk.model.store.EventQueueStore;
import com.ralnerex.sdk.model.store.StickerStore;
import com.ralnerex.sdk.network.RestServiceCaller;

/**
 * Creates the service objects of the SDK
 */
public interface ServiceFactory {

    /**
     * Creates a resource loader set up with the given object.
     *
     * @param object object handed to the loader
     *
     * @return the resource loader
     */
    ResourceLoader createMessage(Object object);

    /**
     * ActionFactory.getInstance() calls this once and keeps the returned factory.
     */
    ActionFactory getActionFactory();

    ConnectionFactory getStorage();

    RestServiceCaller getNetworkClient();

    ChatStore getMessageStore();

    EventQueueStore getContactStore();

	StickerStore getConversationStore();
}

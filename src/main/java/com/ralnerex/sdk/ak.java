/*
 * The default ServiceFactory, which ServiceLocator creates reflectively through its implicit
 * public no-argument constructor. Each method builds a new object on every call, so nothing is
 * shared between calls here. Only getStorage uses the Context, which is null until setContext is
 * called.
 */
package com.ralnerex.sdk;

import android.content.Context;

import com.ralnerex.android.persist.ContactStore;
import com.ralnerex.android.persist.ConversationStore;
import com.ralnerex.android.asset.AssetFileLoader;
import com.ralnerex.android.net.HttpTransportFactory;
import com.ralnerex.http.ConnectionFactory;
import com.ralnerex.http.ResourceLoader;
import com.ralnerex.sdk.model.store.ChatStore;
import com.ralnerex.sdk.model.store.EventQueueStore;
import com.ralnerex.sdk.model.store.StickerStore;
import com.ralnerex.sdk.network.RestServiceCaller;

/**
 * Default service factory, loaded by name through {@link ServiceLocator}.
 */
public class ak implements ServiceFactory {

    private Context context;

    public final void setContext(final Context context) {
        this.context = context;
    }

    /**
     * Creates the resource loader and hands it the given object.
     *
     * @return loader ready for use
     *
     * @param object object handed to the loader
     *
     * @see ResourceLoader
     * @see ResourceLoader#recycle(Object)
     */
    @Override
    public final ResourceLoader createMessage(final Object object) {
        // The caller receives the ResourceLoader interface; the concrete type is AssetFileLoader.
        final ResourceLoader message = new AssetFileLoader();

        message.recycle(object);

        return message;
    }

    @Override
    public final ActionFactory getActionFactory() {
        // Each new ActionFactory reads its version from config. ActionFactory.getInstance keeps
        // only the first one it gets.
        return new ActionFactory();
    }

    @Override
    public final ConnectionFactory getStorage() {
        return new HttpTransportFactory(this.context);
    }

    @Override
    public final RestServiceCaller getNetworkClient() {
        return new RestServiceCaller();
    }

    @Override
    public final ChatStore getMessageStore() {
        return new ConversationStore();
    }

    @Override
    public final EventQueueStore getContactStore() {
        return new ContactStore();
    }

	@Override
	public final StickerStore getConversationStore() {
		// Fully qualified because the imported StickerStore name refers to the model.store
		// interface.
		return new com.ralnerex.android.persist.StickerStore();
	}	
}

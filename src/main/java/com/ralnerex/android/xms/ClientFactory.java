/*
 * Supplies the SDK's control factory with this app's own contact, chat and location
 * implementations; XmsControl builds one around itself and hands it to the new Client.
 */
package com.ralnerex.android.xms;

import android.content.Context;

import com.ralnerex.android.xms.location.NearbyLocationController;
import com.ralnerex.sdk.ControlFactory;
import com.ralnerex.sdk.control.ChatControl;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.control.LocationSharer;

/**
 * Default factory with custom implementations.
 */
final class ClientFactory extends ControlFactory {

    /**
     * Shared control.
     */
    final XmsControl control;

    /**
     * Declaration.
     *
     * @param host the control holding us.
     */
    ClientFactory(final XmsControl host) {
        super();
        control = host;
    }

    @Override
    public final ContactControl createControl(final Context context) {
        // Builds the contact cache on the application context rather than the passed-in one, so
        // the cache does not keep a short-lived context alive.
        return new ContactCache(context.getApplicationContext());
    }

    @Override
    public final ChatControl createDefaultControl() {
        return new GroupChatController();
    }

    @Override
    public final LocationSharer createLocationSharer(final Context context) {
        return new NearbyLocationController(context);
    }
}

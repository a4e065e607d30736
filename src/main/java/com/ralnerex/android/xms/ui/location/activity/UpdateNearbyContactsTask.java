/*
 * Carries a contact collection to the UI thread and, when run, hands it as the new items to the
 * LocationAdapter that the pin overlay is bound to.
 */
package com.ralnerex.android.xms.ui.location.activity;

import java.util.Collection;

final class UpdateNearbyContactsTask implements Runnable {

    final NearbyLocationMapActivity activity;
    final Collection contacts;

    UpdateNearbyContactsTask(NearbyLocationMapActivity activity, Collection contacts) {
        this.activity = activity;
        this.contacts = contacts;
    }

    @Override
    public final void run() {
        activity.nearbyContactsController.setItems(contacts);
    }
}

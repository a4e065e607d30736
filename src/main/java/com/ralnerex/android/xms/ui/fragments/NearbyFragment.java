/*
 * Shows nearby contacts in a list whose header holds the filter radios (off, friends only,
 * everyone), a distance seek bar, an action button and a status line. onCreateView builds that
 * header from the saved location settings and sets a ContactListAdapter in nearby mode. onResume
 * registers the fragment on the event bus and the adapter with the network controller and the data
 * manager, and onPause undoes all three. The adapter reports back through onDataChanged and
 * onFilterDone, which switch the header between its searching, empty and result layouts. Picking a
 * filter first checks Play Services and device location, and tapping a nearby entry opens a chat.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.FlurryLogger.EventType;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.adapters.AdapterListener;
import com.ralnerex.android.xms.adapters.ContactListAdapter;
import com.ralnerex.android.xms.adapters.ContactListFilterType;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.location.LocationEvent;
import com.ralnerex.android.xms.location.LocationSettings;
import com.ralnerex.android.xms.ui.dialog.LocationDisabledDialog;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.events.NearbyContactsUpdateEvent;
import com.ralnerex.sdk.events2.BusProvider;
import com.ralnerex.sdk.events2.LocationUtils;
import com.ralnerex.sdk.model.ContactBase;
import com.ralnerex.sdk.model.LocationEntry;
import com.ralnerex.util.Digest;
import com.ralnerex.util.EventParams;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.otto.Subscribe;

public class NearbyFragment extends SherlockListFragment implements AdapterListener {

    /**
     * Called when the friends or all radio is chosen. A Play Services error is checked before
     * device location. In either failure case the radios fall back to the off option, the seek bar
     * is locked and no setting is changed.
     */
    final void onFilterSelected(final boolean showAll) {
        final int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        final boolean available;
        // Zero is the success result of isGooglePlayServicesAvailable; any other code is passed to
        // the error dialog.
        if (errorCode != 0) {
            showPlayServicesError(errorCode);
            available = false;
        } else if (LocationUtils.isLocationDisabled(getActivity())) {
            disabledRadio.setChecked(true);
            friendsRadio.setChecked(false);
            allRadio.setChecked(false);
            distanceSeekBar.setEnabled(false);
            new LocationDisabledDialog().show(getFragmentManager(), "LocationDisabledDialog");
            available = false;
        } else {
            available = true;
        }

        // On success the choice is logged, the header is unlocked, and the filter and sharing flag
        // are persisted before the searching layout is shown.
        if (available) {
            final EventParams params = new EventParams();
            params.put("Type", showAll ? "All" : "Friends");
            FlurryLogger.getInstance().logEventWithParams(EventType.NEARBY_DISCOVERY_FILTER_SELECTED, params);

            disabledRadio.setChecked(false);
            allRadio.setChecked(showAll);
            friendsRadio.setChecked(!showAll);
            distanceSeekBar.setEnabled(true);
            actionButton.setEnabled(true);

            LocationSettings.setFriendsOnly(!showAll);
            XmsControl.getInstance().getPersistenceStore().setSharingEnabled(true, true);
            showSearchingState();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nearby_fragment, container, false);
        TextView distanceTextView;

        // The nearby count is logged at most once. It is logged only if location was already on
        // when the view was built, and onFilterDone clears the flag after logging.
        logPending = LocationSettings.isLocationEnabled();

        // getListView is overridden to return this field, so the header and adapter calls below
        // reach the list even though the base fragment has no view yet.
        listView = (ListView) view.findViewById(android.R.id.list);

        // The header is inflated without a parent because addHeaderView attaches it to the list.
        filterView = inflater.inflate(R.layout.item_nearby_filter, null);
        disabledRadio = (RadioButton) filterView.findViewById(R.id.nearby_radiobutton);
        friendsRadio = (RadioButton) filterView.findViewById(R.id.nearbyfriends_radiobutton);
        allRadio = (RadioButton) filterView.findViewById(R.id.nearbyall_radiobutton);
        distanceSeekBar = (SeekBar) filterView.findViewById(R.id.nearby_distance_seekbar);
        actionButton = (Button) filterView.findViewById(R.id.nearby_action_button);
        emptyStateLayout = (LinearLayout) filterView.findViewById(R.id.nearby_empty_layout);
        listImage = (ImageView) filterView.findViewById(R.id.nearby_empty_notlisted_image);
        secondaryImage = (ImageView) filterView.findViewById(R.id.nearby_secondary_notlisted_image);
        statusText = (TextView) filterView.findViewById(R.id.nearby_status_textview);
        distanceTextView = (TextView) filterView.findViewById(R.id.nearby_distance_textview);

        final NearbyClickListener clickListener = new NearbyClickListener(this);
        disabledRadio.setOnClickListener(clickListener);
        friendsRadio.setOnClickListener(clickListener);
        allRadio.setOnClickListener(clickListener);

        // The initial radio and layout come from the persisted settings: friends-only or all when
        // enabled, otherwise the off option and the disabled layout.
        final boolean enabled = LocationSettings.isLocationEnabled();
        if (enabled) {
            // set radio button according to preferences
            if (LocationSettings.isFriendsOnly()) {
                friendsRadio.setChecked(true);
            } else {
                allRadio.setChecked(true);
            }

            showSearchingState();
        } else {
            disabledRadio.setChecked(true);
            showDisabledState();
        }

        // The seek bar spans 0 to 100 and starts at the stored distance. Its label is formatted
        // from the same stored value.
        distanceSeekBar.setEnabled(enabled);
        distanceSeekBar.setMax(100);
        distanceSeekBar.setProgress(LocationSettings.getDistance());
        distanceSeekBar.setOnSeekBarChangeListener(new NearbySeekBarListener(this, distanceTextView));
        distanceTextView.setText(Digest.formatDistance(LocationSettings.getDistance()));

        actionButton.setEnabled(enabled);
        actionButton.setOnClickListener(clickListener);

        // initialize the list view
        getListView().addHeaderView(filterView, null, true);
        // initialize the nearby adapter
        nearbyAdapter = new ContactListAdapter(XmsControl.getInstance(), this, getActivity(), ContactListFilterType.NEARBY, null);
        // The header is added before the adapter is set, because older list views accept headers
        // only before an adapter exists.
        setListAdapter(nearbyAdapter);
        listView.setItemsCanFocus(true);
        // Before any filtering the adapter's count may be 0, which shows the no-contacts text.
        updateStatusText();
        return view;
    }

    @Override
    public ListView getListView() {
        return listView;
    }

    /**
     * Used both when location is off and when a filter pass finds nobody. The status text and
     * secondary image show only while location is enabled.
     */
    final void showDisabledState() {
        emptyStateLayout.setVisibility(View.GONE);
        listImage.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);

        // the status text and its image are shown only while location is enabled
        statusText.setVisibility(LocationSettings.isLocationEnabled() ? View.VISIBLE : View.GONE);
        // The secondary image always copies the status text's visibility.
        secondaryImage.setVisibility(statusText.getVisibility());
    }

    /**
     * Searching shows only the empty-state layout and hides the results and status views.
     */
    final void showSearchingState() {
        emptyStateLayout.setVisibility(View.VISIBLE);
        listImage.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);

        statusText.setVisibility(View.GONE);
        secondaryImage.setVisibility(View.GONE);
    }

    /**
     * Forces the header back to the off option and lets Play Services show its own error dialog
     * for the code.
     */
    final void showPlayServicesError(final int errorCode) {
        disabledRadio.setChecked(true);
        friendsRadio.setChecked(false);
        allRadio.setChecked(false);
        distanceSeekBar.setEnabled(false);

        GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), 0).show();
    }

    /**
     * The text is picked by count. For example, 0 gives the no-contacts string, 1 the
     * single-contact string, and 5 formats the plural string with 5.
     */
    private void updateStatusText() {
        final int count;
        if (nearbyAdapter != null) {
            count = nearbyAdapter.getFilterCount();
        } else {
            count = 0;
        }

        switch (count) {
            case 0:
                statusText.setText(R.string.nearby_nocontacts);
                break;

            case 1:
                statusText.setText(R.string.nearby_singlecontact);
                break;

            default:
                statusText.setText(getString(R.string.nearby_multiplecontacts, Integer.valueOf(count)));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // These registrations are paired with the removals in onPause. The filter is refreshed so
        // changes made while paused are picked up.
        BusProvider.getBus().register(this);
        XmsControl.getInstance().getClient().getNetworkController().addListener(nearbyAdapter);
        XmsControl.getInstance().getDataManager().addListener(nearbyAdapter);
        nearbyAdapter.refreshFilter();
    }

    @Override
    public void onPause() {
        // Removal mirrors onResume, so the adapter and this subscriber get no events while the
        // fragment is paused.
        XmsControl.getInstance().getClient().getNetworkController().removeListener(nearbyAdapter);
        XmsControl.getInstance().getDataManager().removeListener(nearbyAdapter);
        BusProvider.getBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        nearbyAdapter.refreshFilterResults();
        super.onDestroy();
    }

    @Subscribe
    public void onNearbyContactsUpdated(final NearbyContactsUpdateEvent event) {
        // Only location updates for nearby contacts set the adapter's suggestions flag; other
        // update types are ignored.
        if (event.getType() == NearbyContactsUpdateEvent.Type.CONTACTS_LOCATION_UPDATED) {
            nearbyAdapter.setFilterSuggestionsFlag(true);
        }
    }

    @Override
    public final void onDataChanged() {
        nearbyAdapter.notifyDataSetChanged();
    }

    /**
     * Runs when the adapter finishes a filter pass. The first pass after a view created with
     * location on logs the count and the filter kind.
     */
    @Override
    public final void onFilterDone() {
        getListView().setEmptyView(null);

        if (logPending) {
            logPending = false;
            final EventParams params = new EventParams();
            params.putInt("number", nearbyAdapter.getCount());
            params.put("Type", LocationSettings.isFriendsOnly() ? "Friends" : "All");
            FlurryLogger.getInstance().logEventWithParams(EventType.NUMBER_OF_NEARBY_CONTACTS, params);
        }

        // The adapter can finish after the fragment has left its activity. The check matters
        // because getString in updateStatusText needs an attached activity.
        if (getActivity() != null) {
            if (LocationSettings.isLocationEnabled()) {
                // An empty result reuses the disabled layout. With location on, that layout shows
                // the status line with the no-contacts text and hides the list image and the
                // action button.
                if (nearbyAdapter.isEmpty()) {
                    showDisabledState();
                } else {
                    emptyStateLayout.setVisibility(View.GONE);
                    listImage.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.VISIBLE);
                    secondaryImage.setVisibility(View.VISIBLE);
                }
            }

            updateStatusText();
        }
    }

    @Subscribe
    public void onLocationUpdate(final LocationEvent event) {
        // A failed location result shows the Play Services error dialog with the result's code.
        if (!event.getResult().isSuccess()) {
            showPlayServicesError(event.getResult().getErrorCode());
        }
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);

        // getItemAtPosition goes through the list, which accounts for the header at position 0.
        // The header's data is null, so tapping the header fails the instanceof check and does
        // nothing.
        final Object object = l.getItemAtPosition(position);
        if (object instanceof ContactBase) {
            final String contactId = ((ContactBase) object).getContactId();
            if (object instanceof LocationEntry) {
                final ContactControl control = XmsControl.getInstance().getClient().getNetworkController();
                // If the controller still knows this contact only as a location entry, the
                // suggested contact is fetched before the chat opens.
                if (control.getContact(contactId) instanceof LocationEntry) {
                    control.fetchSuggestedContact(contactId);
                }

                final EventParams params = new EventParams();
                params.put("Source", "Contact list");
                FlurryLogger.getInstance().logEventWithParams(EventType.NEARBY_CONVERSATION_STARTED, params);

                ActivityHelper.openChatWithFlag((Context) getActivity(), contactId, false);
            }
        }
    }

    private View filterView;
    private ListView listView;
    private ContactListAdapter nearbyAdapter;

    /**
     * Set in onCreateView and cleared after the first count is logged in onFilterDone.
     */
    private boolean logPending;

    /**
     * These views are package-private, unlike the views below, so other classes in this package
     * can reach them.
     */
    RadioButton disabledRadio;
    RadioButton friendsRadio;
    RadioButton allRadio;
    SeekBar distanceSeekBar;
    Button actionButton;

    private LinearLayout emptyStateLayout;
    private ImageView listImage;
    private ImageView secondaryImage;
    private TextView statusText;

}

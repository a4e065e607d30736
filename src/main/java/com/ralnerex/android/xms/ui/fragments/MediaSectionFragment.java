/*
 * Shows a section of a contact's media as item views in a LinearLayout, with a button that opens
 * the full gallery. onCreate resolves the contact from the hosting activity's intent, and
 * onActivityCreated computes the column count from screen dimensions. Each resume registers this
 * fragment as progress, chat and image cache listener and submits a background load that is given
 * that column count. Chat events for this contact lead to a reload. Progress starts and
 * completions and image updates lead to a UI-thread refresh that rebuilds the views from
 * mediaAdapter.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralnerex.android.commons.ImageUtils;
import com.ralnerex.android.commons.ScreenUtils;
import com.ralnerex.android.commons.cache.ImageCacheListener;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XMSMediaManager;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.adapters.RecentContactsAdapter;
import com.ralnerex.android.xms.ui.GalleryActivity;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.control.ChatEventListener;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.events.GroupChatEvent;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.events2.Filter2;
import com.ralnerex.util.Log2;
import com.ralnerex.util.ProgressListener;
import com.ralnerex.util.StringUtils;
import com.ralnerex.util.TaskExecutor;

/**
 * Fragment that queries and shows all media of a contact in a section instance
 */
public class MediaSectionFragment extends Fragment implements View.OnClickListener, ImageCacheListener, ProgressListener, ChatEventListener {

    private static final String logTag = MediaSectionFragment.class.getSimpleName();
    private static final String CONTACT_ID = "CONTACT_ID";

    /**
     * Set in onActivityCreated, which runs before the first reload in onResume.
     */
    private int columnCount;
    private LinearLayout itemContainer;
    Client client;
    /**
     * Null when the network controller has no contact for the id; onEvent then reloads on every
     * event.
     */
    volatile Contact contact;
    /* package */ RecentContactsAdapter mediaAdapter;

    private View sectionView;

    static Filter2 getUnfinishedMediaFilter() {
        return new UnfinishedMediaFilter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = XmsControl.initialize(getActivity().getApplicationContext()).getClient();

        // A missing or blank CONTACT_ID extra on the activity's intent aborts creation with
        // IllegalArgumentException.
        if (getActivity() == null || getActivity().getIntent() == null || StringUtils.isBlank(getActivity().getIntent().getStringExtra(CONTACT_ID))) {
            throw new IllegalArgumentException("You must first specify contact id");
        }

        final String contactId = getActivity().getIntent().getStringExtra(CONTACT_ID);
        contact = client.getNetworkController().getContact(contactId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // adjust column count for current screen size
        final int columnSpacing = getResources().getDimensionPixelSize(R.dimen.ml_photo_spacing);
        // The padding counts the container padding on both sides plus the list item's left
        // padding.
        final int containerPadding = 2 * getResources().getDimensionPixelSize(R.dimen.ml_photo_container_padding) +
            getResources().getDimensionPixelSize(R.dimen.list_item_padding_left);
        final int columnWidth = getResources().getDimensionPixelSize(R.dimen.ml_photo_size);
        final FragmentActivity activity = getActivity();
        final boolean isLandscape = ScreenUtils.isLandscape(activity);
        columnCount = ScreenUtils.columnCount(activity, isLandscape, containerPadding, columnWidth, columnSpacing);
        mediaAdapter = new RecentContactsAdapter(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is skipped when XmsControl is not initialized, but the reload below still
        // runs.
        if (XmsControl.isInitialized()) {
            final XmsControl xmsControl = XmsControl.getInstance();
            // The progress listener is a single slot that this fragment takes over; onPause sets
            // it back to null.
            xmsControl.getState().setProgressListener(this);
            xmsControl.getClient().getCredentialControl().addListener(this);
            final XMSMediaManager lifecycle = xmsControl.getLifecycle();
            lifecycle.getMediaCache().addListener(this);
            lifecycle.getThumbnailCache().addListener(this);
        }

        // read media
        reloadMedia();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (XmsControl.isInitialized()) {
            final XmsControl xmsControl = XmsControl.getInstance();
            xmsControl.getState().setProgressListener(null);
            xmsControl.getClient().getCredentialControl().removeListener(this);
            final XMSMediaManager control = xmsControl.getLifecycle();
            control.getMediaCache().removeListener(this);
            control.getThumbnailCache().removeListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.media_section_fragment, container, false);

        sectionView = rootView.findViewById(R.id.section);
        itemContainer = (LinearLayout) rootView.findViewById(R.id.itemContainer);

        // Show more button
        final Button showMore = (Button) rootView.findViewById(R.id.showMoreButton);
        showMore.setOnClickListener(this);

        return rootView;
    }

    /**
     * Posts to the UI thread so that callbacks from any thread can request a refresh; it is
     * dropped when detached or finishing.
     */
    final void postRefresh() {
        final FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new MediaSectionRefreshTask(this));
    }

    protected final void refreshMedia() {
        final FragmentActivity activity = this.getActivity();
        // itemContainer is null before onCreateView, so refreshes arriving that early are skipped.
        if (activity == null || activity.isFinishing() || itemContainer == null) {
            return;
        }

        itemContainer.removeAllViews();

        final int mediaCount = mediaAdapter.getCount();
        final boolean hasMedia = mediaCount > 0;

        // The whole section is hidden when the adapter has no items.
        sectionView.setVisibility(hasMedia ? View.VISIBLE : View.GONE);

        // Each position gets a new view with no recycling, so every item is laid out.
        for (int i = 0; i < mediaCount; i++) {
            final View v = mediaAdapter.getView(i, null, itemContainer);
            itemContainer.addView(v);
        }
    }

    private void reloadMedia() {
        final int MAX_COLUMN_COUNTS = columnCount;
        TaskExecutor.getInstance().submit(new MediaSectionLoadTask(this, MAX_COLUMN_COUNTS));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.showMoreButton:
                // With no contact, the button does nothing.
                if (contact != null) {
                    final Activity activity = getActivity();
                    final String contactId = contact.getContactId();
                    activity.startActivity(new Intent(activity.getApplicationContext(), GalleryActivity.class).putExtra(CONTACT_ID, contactId));
                }
                break;
        }
    }

    // ChatEventListener callback
    @Override
    public final void onEvent(ChatEvent event) {
        // Reloads by default. With a known contact, a group event reloads only when its group id
        // matches, and a single-message event only when the contact is the sender or recipient.
        // Batch updates and events without a ChatMessage keep the default. For example, a message
        // from X to Y reloads the section for X or Y, but not for Z.
        boolean refresh = true;
        if (contact != null) {
            final String contactId = contact.getContactId();
            if (event instanceof GroupChatEvent) {
                refresh = contactId.equals(((GroupChatEvent) event).getGroupId());
            } else {
                if (event.getType() != ChatEvent.Type.CHATMESSAGE_BATCH_UPDATED &&
                    event.getData() instanceof ChatMessage) {
                    ChatMessage message = (ChatMessage) event.getData();
                    refresh = contactId.equals(message.getFrom()) || contactId.equals(message.getTo());
                }
            }
        }
        if (refresh) {
            reloadMedia();
        }
    }

    // ProgressListener callbacks
    @Override
    public final void onStart(String id) {
        Log2.debug(logTag, "onStarted() called for id: " + id);
        postRefresh();
    }

    @Override
    public final void onProgress(String id, int progress) {
    }

    @Override
    public final void onDone(String id) {
        Log2.debug(logTag, "onCompleted() called for id: " + id);
        postRefresh();
    }

    @Override
    public final void onError2(final String id, final Exception e) {
        Log2.debug(logTag, "onError() called for id: " + id + ", exception: " + e);
        // Maps the exception to a message resource before switching to the UI thread.
        final int storageMessageId = ImageUtils.getStorageErrorMessageId(e);

        final FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new MediaSectionCleanupTask(this, activity, storageMessageId));
        }
    }

    // ImageCacheListener callbacks
    @Override
    public final void onImageUpdated(String id) {
        // Any image update refreshes the whole section, whatever the id.
        postRefresh();
    }

    @Override
    public final void onImageInvalidated(String id) {
    }
}

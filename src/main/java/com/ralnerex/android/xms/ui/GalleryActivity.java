package com.ralnerex.android.xms.ui;

import android.content.Context;
import android.os.Bundle;

import com.ralnerex.android.commons.ImageUtils;
import com.ralnerex.android.xms.CounterMap;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.adapters.ContactHistoryGrouper;
import com.ralnerex.android.xms.adapters.MonthGroup;
import com.ralnerex.android.xms.adapters.MonthGroupAdapter;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.ui.base.AbstractXMSListActivity;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.util.ProgressListener;

import java.util.List;

/**
 * Displays an overview of a contact's media in the gallery, grouped by month.
 */
public class GalleryActivity extends AbstractXMSListActivity implements ProgressListener {

    MonthGroupAdapter adapter;
    private CounterMap listener;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An unknown contact id leads to finish() and the home screen.
        String contactId = getIntent().getStringExtra("CONTACT_ID");
        Contact contact = XmsControl
                .initialize(getApplicationContext())
                .getClient()
                .getNetworkController()
                .getContact(contactId);

        if (contact != null) {
            XmsControl session = XmsControl.initialize(getApplicationContext());
            ContactHistoryGrouper grouper = new ContactHistoryGrouper(contact, session.getClient().getCredentialControl(), session.getLifecycle());
            // This state object receives this activity as its progress listener while resumed.
            listener = session.getState();
            final List<MonthGroup> groups = grouper.groupByMonth();
            // finish() does not return, so the adapter below is still set up on an empty list.
            if(groups.isEmpty()) {
                /*
                 * Nothing to show.
                 */
                finish();
            }
            adapter = new MonthGroupAdapter(groups, this);
            setListAdapter(adapter);
            getListView().setRecyclerListener(new GalleryRecyclerListener(this));
        } else {
            finish();
            ActivityHelper.openHome((Context) this);
        }
    }


    @Override
    protected final int getContentLayoutId() {
        return R.layout.gallery_list;
    }

    /**
     * Called when the activity will start interacting with the user.
     * At this point the activity is at the top of the activity stack,
     * with user input going to the current activity.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Only do something if we haven't been killed...
        if (!isFinishing()) {
            // Skipped while finishing, as after onCreate found no contact or no groups.
            listener.setProgressListener(this);
        }
    }

    /**
     * Called when the current activity is being paused.  At this point
     * no user input will go to this activity, though it is not
     * necessarily shown to the user.
     */
    @Override
    protected void onPause() {
        super.onPause();
        listener.setProgressListener(null);
    }

    /**
     * Called when a process is started.
     *
     * @param text Start UI
     */
    @Override
    public final void onStart(final String text) {
        // Start and done both post a refresh with 0; errors pass a storage error message id.
        showMessage(0);
    }

    /**
     * Called when a process is being run.
     *
     * @param text     Progress text
     * @param progress progress value
     */
    @Override
    public final void onProgress(final String text, final int progress) {

    }

    /**
     * Called when a process is finished.
     *
     * @param text Done text
     */
    @Override
    public final void onDone(final String text) {
        showMessage(0);
    }

    /**
     * Called when a process causes an error.
     * @param text  error message
     * @param e exception
     */
    @Override
    public final void onError2(final String text, final Exception e) {
        showMessage(ImageUtils.getStorageErrorMessageId(e));
    }

    private void showMessage(final int resId) {
        // The refresh is posted with runOnUiThread, so it runs on the UI thread whichever thread
        // reports progress; nothing is posted once finishing.
        if (!isFinishing()) {
            runOnUiThread(new GalleryRefreshRunnable(this, resId));
        }
    }
}

package com.ralnerex.android.xms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.FlurryLogger.EventType;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.adapters.ContactSelectionAdapter;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.ui.base.ActionBarListActivity;
import com.ralnerex.android.xms.ui.fragments.StartConversationHelperFragment;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.PresenceUtil;
import com.ralnerex.util.EventParams;
import com.ralnerex.util.StringUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This activity requires an input Extra parameter {@link #SELECTED_CONTACT_SOURCE}
 * describing where we are coming from, used to filter contacts properly according to the source.
 */
public class ContactSelectionListActivity extends ActionBarListActivity implements View.OnClickListener {

    /**
     * Input parameter constants
     */
    private static final String SELECTED_CONTACT_SOURCE = "SELECTED_CONTACT_SOURCE";
    /**
     * The same key names the checked ids in the result intent and in the saved-state bundle read
     * back in onCreate.
     */
    private static final String RESULT_SELECTED_CONTACTS = "RESULT_SELECTED_CONTACTS";
    private static final String PARAM_HIDE_CONTACTS = "PARAM_HIDE_CONTACTS";
    private static final String PARAM_ORIGINAL_SELECTED_CONTACTS = "PARAM_ORIGINAL_SELECTED_CONTACTS";
    private static final String PARAM_SINGLE_SELECTION = "PARAM_SINGLE_SELECTION";
    private static final String PARAM_ALLOW_GROUPS = "PARAM_ALLOW_GROUPS";
    private static final String PARAM_START_CONVERSATION = "PARAM_START_CONVERSATION";
    private static final String CUSTOM_TITLE = "CUSTOM_TITLE";
    private static final String DISABLE_COUNTER_ON_DONE_BUTTON = "DISABLE_COUNTER_ON_DONE_BUTTON";

    /**
     * Shown both when the contact limit is hit and when a group is clicked while anything else is
     * selected.
     */
    private static final int DIALOG_MAX_PARTICIPANTS_REACHED = 1;

    private Button doneButton;
    private Button cancelButton;
    private View footerView;
    private ContactSelectionAdapter adapter;
    private boolean singleSelection;
    private int maxParticipants;
    private int initialSelectedCount;
    private String contactSource;
    /**
     * Set when XmsControl.getInstance() throws in onCreate. The adapter is then never built, so
     * onResume, onPause and onDestroy skip all work that uses it.
     */
    private boolean sessionInvalid = false;

    // Set by flag DISABLE_COUNTER_ON_DONE_BUTTON.
    private boolean disableCounterOnDone = false;

    private StartConversationHelperFragment helperFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getInstance throws IllegalStateException when there is no instance. Returning early
        // leaves every view and the adapter unset, which is why sessionInvalid is recorded first.
        try {
            XmsControl.getInstance();
        } catch (IllegalStateException e) {
            sessionInvalid = true;
            ActivityHelper.openHome((Context) this);
            return;
        }

        // Retain (or instantiate) the fragment that does the busywork of
        // starting a new conversation with selected contacts.
        if (isStartConversationIntent()) {
            FragmentManager fm = getSupportFragmentManager();
            // The lookup by tag reuses the helper fragment after recreation, so a second one is
            // not added under the same tag.
            helperFragment = (StartConversationHelperFragment)fm.findFragmentByTag("startConversationHelperFragment");
            if (helperFragment == null) {
                helperFragment = StartConversationHelperFragment.newInstance();
                fm.beginTransaction().add(helperFragment, "startConversationHelperFragment").commit();
            }
        }

        // Are we in single-selection mode?
        if(getIntent().getBooleanExtra(PARAM_SINGLE_SELECTION, false)) {
            singleSelection = true;
        }

        // A conversation start that doesn't come from the contact profile screen comes from an external app.
        contactSource = isStartConversationIntent() && !ensureContentView() ? "From an external app" : getIntent().getStringExtra(SELECTED_CONTACT_SOURCE);

        @SuppressWarnings("unchecked")
        Set<String> excludedIds = (Set<String>)getIntent().getSerializableExtra(PARAM_HIDE_CONTACTS);

        Set<String> originalSelectedIds;

        // Contact IDs that are already selected.
        @SuppressWarnings("unchecked")
        Set<String> srcSet = (Set<String>)getIntent().getSerializableExtra(PARAM_ORIGINAL_SELECTED_CONTACTS);
        if (srcSet != null) {
            // The caller's set is wrapped read-only; selectedIds below is a separate HashSet, so
            // toggling never touches it.
            originalSelectedIds = Collections.unmodifiableSet(srcSet);
        } else {
            originalSelectedIds = new HashSet<String>();
        }

        Set<String> selectedIds = new HashSet<String>();
        // On restore, the saved checked ids replace the original set instead of being merged with
        // it.
        if (savedInstanceState == null) {
            // Do not initialize with selected contacts unless this is the
            // first time starting this activity/screen.
            selectedIds.addAll(originalSelectedIds);
        } else {
            // Activity is restored, don't start from the original set of selected contacts, add any extra contacts from our restore bundle
            @SuppressWarnings("unchecked")
            Set<String> restoreSet = (Set<String>)savedInstanceState.getSerializable(RESULT_SELECTED_CONTACTS);
            if (restoreSet != null) {
                selectedIds.addAll(restoreSet);
            }
        }

        doneButton = (Button)findViewById(R.id.BTNdone);
        cancelButton = (Button)findViewById(R.id.BTNcancel);
        doneButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Used on Done to log how many were added, e.g. 3 initially and 5 checked gives "Added:2".
        initialSelectedCount = originalSelectedIds.size();

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.list_empty, null);
        // The footer is added before setListAdapter; ListView before API 19 rejects footers added
        // after the adapter.
        getListView().addFooterView(footerView, null, false);
        // Groups are allowed by default only for start-conversation intents, unless
        // PARAM_ALLOW_GROUPS says otherwise.
        adapter = new ContactSelectionAdapter(this, originalSelectedIds, selectedIds, excludedIds, isFromUnrestrictedSource(),
                getIntent().getBooleanExtra(PARAM_ALLOW_GROUPS, isStartConversationIntent()),
                singleSelection);

        setListAdapter(adapter);

        // so individual items can be clicked
        getListView().setItemsCanFocus(true);

        // Show the footer view only when the list has items
        if (adapter.getCount()>0) {
            footerView.setVisibility(View.VISIBLE);
        } else {
            footerView.setVisibility(View.GONE);
        }

        // Did we get passed an argument to turn off the counter on the "Done" button?
        disableCounterOnDone = getIntent().getBooleanExtra(DISABLE_COUNTER_ON_DONE_BUTTON, false);

        // Override the default title?
        String titleOverride = getIntent().getStringExtra(CUSTOM_TITLE);
        if (!StringUtils.isBlank((Object) titleOverride)) {
            setTitle(titleOverride);
        }

        updateDoneButton();

        // -1 disables the contact limit in onListItemClick; the value also fills the limit
        // dialog's message.
        maxParticipants = ClientSession.getNamespacedInt("e_settings", "max_group_participants");
    }


    /**
     * Determines whether we are coming from the contact profile screen.
     *
     * @return true if we are coming from info profile screen false otherwise
     */
    private boolean ensureContentView() {
        // True only for an exact match of the source string.
        return getIntent().hasExtra(SELECTED_CONTACT_SOURCE)
                && getIntent().getStringExtra(SELECTED_CONTACT_SOURCE).equals("From contact profile screen");
    }

    private boolean isStartConversationIntent() {
        // A text or stream share, the explicit flag, or the profile-screen source each make this a
        // start-conversation launch.
        return getIntent().hasExtra(Intent.EXTRA_TEXT)
            || getIntent().hasExtra(Intent.EXTRA_STREAM)
            || getIntent().hasExtra(PARAM_START_CONVERSATION)
            || ensureContentView();
    }

    @Override
    protected final int onShown() {
        return R.layout.contact_selection_list;
    }

    @Override
    protected void onResume() {
        // These listener registrations are undone in onPause, so the adapter only gets updates
        // while the screen is in front.
        super.onResume();

        // don't try to do anything if session is invalid...
        if (sessionInvalid) return;

        XmsControl.getInstance().setActivity(this);
        XmsControl.getInstance().getDataManager().addListener(adapter);
        XmsControl.getInstance().getClient().getNetworkController().addListener(adapter);
        adapter.onRefresh();
    }

    @Override
    protected void onPause() {
        // don't try to do anything if session is invalid...
        if (!sessionInvalid) {
            // This mirrors onResume: it clears the activity reference and unregisters the adapter.
            XmsControl.getInstance().setActivity((Activity) null);
            XmsControl.getInstance().getDataManager().removeListener(adapter);
            XmsControl.getInstance().getClient().getNetworkController().removeListener(adapter);
        }

        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        FlurryLogger.getInstance().startSession(this);
        FlurryLogger.getInstance().logEvent(FlurryLogger.EventType.ACT_CONTACT_SELECTION_LIST);
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryLogger.getInstance().endSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // don't try to do anything if session is invalid...
        if (!sessionInvalid) {
            adapter.getChangeObserver().cancelTimer(); // reset change observer
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved so that a restored onCreate starts from the current checks, not the caller's
        // originals.
        if (!sessionInvalid) {
            savedInstanceState.putSerializable(RESULT_SELECTED_CONTACTS, (Serializable)adapter.getCheckedIds());
        }
    }

    @Override
    protected final void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);

        Contact contact = (Contact)adapter.getItem(position);

        // The clear, add and remove calls below act directly on the sets the adapter returns.
        Set<String> selectedContactIds = adapter.getContactIds();
        Set<String> selectedGroupIds = adapter.getGroupIds();

        // Are we in single-selection mode? Unselect all the contacts before selecting something new.
        if (singleSelection) {
            selectedContactIds.clear();
            selectedGroupIds.clear();
        }

        // A group can only be selected alone. It is added only when no group or contact is
        // selected; clicking a selected group removes it.
        if (contact.isGroupChat()) {
            // Clicked a group contact
            if (!selectedGroupIds.remove(contact.getContactId())) {
                // user wants to include a group. check if there are already groups/contacts selected.
                if (selectedGroupIds.isEmpty() && selectedContactIds.isEmpty()) {
                    selectedGroupIds.add(contact.getContactId());
                } else {
                    showDialog(DIALOG_MAX_PARTICIPANTS_REACHED);
                }
            }
        } else {
            // Clicked an individual contact
            if (!selectedContactIds.remove(contact.getContactId())) {
                // user wants to add a new contact. verify that max participants don't go overboard
                if (maxParticipants != -1 && selectedContactIds.size() + 1 >= maxParticipants) {
                    showDialog(DIALOG_MAX_PARTICIPANTS_REACHED);
                } else {
                    selectedContactIds.add(contact.getContactId());

                    // The contact lacks capability 32, let the contact manager check its capabilities
                    if (!PresenceUtil.hasCapability(contact, 32L)) {
                        XmsControl.getInstance().getClient().getNetworkController().requestContactUpdate(contact);
                    }
                }
            }
        }

        adapter.notifyDataSetChanged();
        updateDoneButton();
    }

    private void updateDoneButton() {
        // Show a counter on the "Done" button so the user knows how many contacts or groups have been selected.
        if (!disableCounterOnDone) {
            // The label counts groups if any are selected, otherwise contacts, e.g. "Done (3)".
            Set<String> selectedGroupIds = adapter.getGroupIds();
            String baseTxt = getString(R.string.done);

            String label = baseTxt;
            if (!selectedGroupIds.isEmpty()) {
                label += " (" + selectedGroupIds.size() + ")";
            } else {
                label += " (" + adapter.getContactIds().size() + ")";
            }

            // Set the button label
            doneButton.setText(label);
        }

        // Check if there are any real contacts (not just origin already selected, EG in a group chat) to add
        Set<String> localCheckedIds  = adapter.getCheckedIds();
        Set<String> localOriginalIds = adapter.getExcludedIds();
        boolean hasContactsToAdd;

        // Normal contacts selection list (EG New group, start new conversation)
        hasContactsToAdd = isFromUnrestrictedSource() ? !localCheckedIds.isEmpty() : localCheckedIds.size() > localOriginalIds.size();

        // Enable or disable the button
        doneButton.setEnabled(hasContactsToAdd);
    }

    @Override
    public void onClick(final View v) {
        Set<String> checkedIds  = adapter.getCheckedIds();
        Set<String> excludedIds = adapter.getExcludedIds();

        if (v == doneButton) {
            // Log flurry event and it's params
            EventParams flurryParams = new EventParams();
            // Without excluded ids the total is logged; otherwise only the difference from
            // initialSelectedCount, as "Added:n".
            if(excludedIds.isEmpty()){
                flurryParams.putInt("Number of participants", checkedIds.size());
            } else {
                int addedParticipants = checkedIds.size() - initialSelectedCount;
                flurryParams.put("Number of participants", "Added:" + String.valueOf(addedParticipants));
            }

            flurryParams.put("Source", this.contactSource);
            FlurryLogger.getInstance().logEventWithParams(FlurryLogger.EventType.CONTACTS_SELECTED, flurryParams);
        
            // Done
            finishWithResult(RESULT_OK, getIntent().putExtra(PARAM_ORIGINAL_SELECTED_CONTACTS, (Serializable)excludedIds)
                    .putExtra(RESULT_SELECTED_CONTACTS, (Serializable)checkedIds));
        } else if (v == cancelButton) {
            // Cancelled, so just pass back the original no-changes
            finishWithResult(RESULT_CANCELED, getIntent().putExtra(RESULT_SELECTED_CONTACTS, (Serializable)excludedIds));
        }
    }

    private void finishWithResult(int okOrCanceled, Intent intent) {

        /*
         * If this activity was called to start a new conversation, the selected
         * contacts will be used as participants of the new conversation.
         */
        if (okOrCanceled == RESULT_OK && helperFragment != null) {
            @SuppressWarnings("unchecked")
            Set<String> selectedContactIds =
                (Set<String>) intent.getSerializableExtra(RESULT_SELECTED_CONTACTS);

            helperFragment.startNewConversation(selectedContactIds);

            if(contactSource.equals("From contact profile screen")) {
                setResult(okOrCanceled, intent); // also report the result to the caller
            }

        } else {

            /*
             * Otherwise the contact selection is used as the result of the input intent.
             */
            setResult(okOrCanceled, intent);
            finish();

        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_MAX_PARTICIPANTS_REACHED:
                // "%d" in the message is replaced by the limit as plain text.
                String msg = getString(R.string.maxg).replace("%d", "" + maxParticipants);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.title_groups)
                    .setMessage(msg)
                    .setNegativeButton(R.string.ok, null)
                    .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Returns true unless the {@link #SELECTED_CONTACT_SOURCE} value
     * indicates that this activity was launched from a place where
     * we have already picked one or more restricted contacts.
     *
     * @return true if unrestricted source has been detected.
     */
    private boolean isFromUnrestrictedSource() {
        // Special cases
        if ("From plus button in chat screen".equals(contactSource)) return false;

        // Is it the Groups screen?
        if ("From group options screen".equals(contactSource)) return false;

        // Is it the Contact Information screen?
        if ("From contact profile screen".equals(contactSource)) return false;

        // Otherwise, assume unrestricted start because this activity has been launched
        // with an intent without extras or with extras but without the special
        // SELECTED_CONTACT_SOURCE value.
        return true;
    }

}

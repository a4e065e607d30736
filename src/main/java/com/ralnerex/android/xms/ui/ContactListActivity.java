/*
 * Shows the user's contacts as a list screen and sends taps to the chat, add-contact and invite
 * flows. onCreate first checks that XmsControl is initialised. If it is not, onCreate sets
 * incorrectState, redirects to home or chat and returns early, and the later lifecycle methods
 * then skip the objects it never built. Between onResume and onPause, the activity and its
 * ContactListAdapter are registered as listeners on the network controller and the data manager.
 * New-suggested contact events feed a RefreshHelper whose callback rebuilds the suggestions bar on
 * the UI thread, and the invite dialog's showing state survives recreation through a saved flag
 * that onResume reads.
 */
package com.ralnerex.android.xms.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnerex.android.fbconnect.FBConnectHelper;
import com.ralnerex.android.util.RefreshHelper;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.PersistentVars;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.adapters.AdapterListener;
import com.ralnerex.android.xms.adapters.ContactListAdapter;
import com.ralnerex.android.xms.adapters.ContactListFilterType;
import com.ralnerex.android.xms.helpers.ActivityHelper.InviteActionOriginator;
import com.ralnerex.android.xms.notification.DebugNotifier;
import com.ralnerex.sdk.control.ContactEventListener;
import com.ralnerex.sdk.events.ContactEvent;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.util.Log;

public class ContactListActivity extends ListActivity implements View.OnClickListener, View.OnLongClickListener, ContactEventListener, SearchManager.OnDismissListener, AdapterListener {

    /**
     * Used as the log tag and also as the name given to the RefreshHelper.
     */
    private static final String TAG = ContactListActivity.class.getSimpleName();
    /**
     * Intent action whose data string is a contact id; onCreate handles it at launch and
     * onNewIntent handles it while the activity is already running.
     */
    private static final String ACTION_OPENCHAT = "com.ralnerex.android.xms.intent.action.OPENCHAT";
    /**
     * Bundle key written only while the invite dialog is on screen, then read back into
     * showingInviteFriendsOptionsDialog.
     */
    private static final String SAVED_SHOWING_INVITE_FRIENDS_OPTIONS_DIALOG = "com.ralnerex.android.xms.ui.ContactListActivity.SAVED_SHOWING_INVITE_FRIENDS_OPTIONS_DIALOG";
    /**
     * Currently held invite dialog, or null; dismissInviteOptionsPickerDialogIfNecessary dismisses
     * it and nulls it before a new one is built.
     */
    private AlertDialog inviteOptionsPickerDialog;
    /**
     * Set only from restored state; onResume reopens the dialog when it is true, and every pass
     * through the dismissal helper clears it.
     */
    private boolean showingInviteFriendsOptionsDialog;

    /**
     * Placeholder in string resources: the suggestions count replaces it in one text, and an icon
     * span covers it in the other.
     */
    private static final String STRING_REPLACE_FLAG = "%@";

    // static IDs for the menu
    private static final int MENU_BLOCK = Menu.FIRST;
    /**
     * Item ids passed to menu.add in onCreateContextMenu and matched again in
     * onContextItemSelected.
     */
    private static final int MENU_UNBLOCK = Menu.FIRST + 1;
    private static final int MENU_DELETE = Menu.FIRST + 2;

    // the view and adapter
    private ContactListAdapter contacts;

    // references for the UI
    private View plusButton;
    private View searchButton;

    // contact the context menu was opened for
    private Contact selectedContactForAction;

    /**
     * Lives inside the footer row; its resume, pause and saved-state calls are forwarded from this
     * activity's lifecycle.
     */
    private ImportContactView importContactView;
    /**
     * Shows and hides the suggestions bar using the in and out animations given at construction.
     */
    private AnimatedViewHelper suggestionsBarAnimationHelper;

    // did we get triggered by a search
    private boolean isSeachRequested = false;

    /**
     * True when XmsControl was not initialised in onCreate; the adapter, footer views and
     * importContactView then stay null, so onResume, onPause, onDestroy and saved-state handling
     * check it first.
     */
    private boolean incorrectState = false;

    /**
     * Footer label showing the contact count, rewritten by updateCountInFooter.
     */
    private TextView footerTextView;

    /**
     * Label for the empty list; its clicks go through onClick exactly like the plus button.
     */
    private TextView noContactsBar;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Throws if the application has not been initialised.
            XmsControl.getInstance();
        } catch (IllegalStateException exception) {
            // Without initialisation, an open-chat intent that carries a contact id still goes
            // straight to chat; every other case falls back to home.
            incorrectState = true;

            // Make sure we always go to home-screen (unless we open the chat-screen).
            if (ACTION_OPENCHAT.equals(getIntent().getAction())) {
                String contactId = getIntent().getDataString();
                if (contactId != null) {
                    openChat(contactId);
                } else {
                    ActivityHelper.goToHome(this);
                }
            } else {
                ActivityHelper.goToHome(this);
            }

            // Returning here skips setContentView and fillData, which is why contacts and
            // importContactView stay null.
            return;
        }
        setContentView(R.layout.contact_list);
        initEmptyListViews();
        registerForContextMenu(getListView());

        ActivityHelper.initTopbar(this, R.string.contacts);
        plusButton = ActivityHelper.initTopBarButton1(this, R.drawable.add_button, this);
        // A long click on the plus button toggles the debug notifier and saves contacts (see
        // onLongClick).
        plusButton.setOnLongClickListener(this);
        searchButton = ActivityHelper.initTopBarButton2(this, R.drawable.search_button, this);
        
        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        // The dismiss callback clears isSeachRequested, so a configuration change reopens search
        // only while the dialog is up.
        searchManager.setOnDismissListener(this);

        LayoutInflater inflater =  (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v =  inflater.inflate(R.layout.contact_list_add_friends_row, null);
        footerTextView = (TextView) v.findViewById(R.id.contact_list_add_friends_text_title);
        
        // contacts is still null here because fillData runs later, so the footer first shows 0
        // until onDataChanged calls this again.
        updateCountInFooter();

        // The footer is added before fillData calls setListAdapter, as older ListView versions
        // accept footers only before the adapter is set; passing null data makes footer taps yield
        // no Contact in onListItemClick.
        getListView().addFooterView(v, null, true);

        Button bF = (Button) v.findViewById(R.id.contact_list_add_friends_button_find);
        bF.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ActivityHelper.goToAddContacts(ContactListActivity.this);    
            }
        });

        Button bI = (Button) v.findViewById(R.id.contact_list_invite_friends_button);
        bI.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showInviteFriendsOptions();
            }
        });

        // Creates the adapter that onResume later registers as a listener.
        fillData();

        // handle chat screens
        if (ACTION_OPENCHAT.equals(getIntent().getAction())) {
            String contactId = getIntent().getDataString();
            if (contactId != null) {
                openChat(contactId);
            }
        }
        
        // Looked up in the footer row v rather than the activity layout, because the view is part
        // of the footer.
        importContactView = (ImportContactView) v.findViewById(R.id.add_contact_connect_view);

        // Helper to animate the suggestions bar
        View suggestionsBar = findViewById(R.id.contact_list_suggestions_bar);
        suggestionsBarAnimationHelper = new AnimatedViewHelper(this, suggestionsBar, R.anim.blue_bar_notification_in, R.anim.blue_bar_notification_out);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The analytics session opened here is closed in onStop.
        FlurryLogger.getInstance().startSession(this);
        FlurryLogger.getInstance().logEvent(FlurryLogger.EventType.ACT_CONTACT_LIST);
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryLogger.getInstance().endSession(this);
    }

    @Override
    protected void onResume () {
        super.onResume();

        if (incorrectState) {
            // the application was not initialised, skip any further processing
            return;
        }

        XmsControl.getInstance().setActivity(this);
        AsyncTaskWithSpinner.onResume(this);
        importContactView.onResume(this);

        // These registrations are undone in onPause, which keeps each listener added at most once
        // per resume.
        XmsControl.getInstance().getClient().getNetworkController().addListener(contacts);
        XmsControl.getInstance().getClient().getNetworkController().addListener(this);

        XmsControl.getInstance().getDataManager().addListener(contacts);

        contacts.refreshFilter();
        // false means a bar the user dismissed earlier stays hidden on resume.
        checkForNewSuggestions(false);
        
        // Reopens an invite dialog that was showing before the activity was recreated.
        if (showingInviteFriendsOptionsDialog) {
            showInviteFriendsOptions();
        }
    }
    
    /**
     * Counts enabled visible contacts and shows the bar when the count is above zero and either
     * the bar was never dismissed or force is true. The refresh callback passes true, so a new
     * suggestion brings the bar back even after a dismissal. With zero suggestions and no
     * dismissal, the bar is left as it is.
     */
    private void checkForNewSuggestions(boolean force) {
        Log.d(TAG, "checkForNewSuggestions() called with force --> " + force);
        // Suggested contacts are the visible ones the grouper files as suggestions.
        int amountOfSuggestions = 0;
        for (Object contact : XmsControl.getInstance().getClient().getNetworkController().getVisibleContacts()) {
            if (((Contact) contact).isEnabled()) amountOfSuggestions++;
        }

        // Animates only when the bar is hidden, so a repeat call while it is visible updates the
        // text without replaying the entrance.
        boolean animate = (!suggestionsBarAnimationHelper.isVisible());
        // Reads the dismissal flag straight from shared preferences; the bar's own click handler
        // sets it through PersistentVars.setSuggestionsBarDismissed.
        boolean suggestionsBarPreviousDismissed = getSharedPreferences("com.ralnerex.android.xms.persistentvars", MODE_PRIVATE)
                .getBoolean("SUGGESTIONS_BAR_DISMISSED", false);
        // Example: with 3 enabled contacts and a prior dismissal, force false falls to the else-if
        // branch and hides the bar; force true shows it with a count of 3.
        if (amountOfSuggestions > 0 && (!suggestionsBarPreviousDismissed || force)) {
            View suggestionsBarView = findViewById(R.id.contact_list_suggestions_bar);
            suggestionsBarView.setOnClickListener(new View.OnClickListener () {
                public void onClick(View v) {
                    suggestionsBarAnimationHelper.setVisibility(false, true);
                    PersistentVars.setSuggestionsBarDismissed(true);
                }
            });
            
            String suggestedContactsText = getString(R.string.contactlist_suggestions_bar_suggested_contacts);
            // A text such as "%@ suggested contacts" with 3 suggestions becomes "3 suggested
            // contacts".
            suggestedContactsText = suggestedContactsText.replace(STRING_REPLACE_FLAG, String.valueOf(amountOfSuggestions));
            ((TextView)suggestionsBarView.findViewById(R.id.contact_list_suggestions_bar_text)).setText(suggestedContactsText);

            String tapToAcceptAndReject = getString(R.string.contactlist_suggestions_bar_tap_to_accept_or_reject);
            // Here the placeholder is not replaced; its two characters are covered by an icon span
            // instead.
            int start = tapToAcceptAndReject.indexOf(STRING_REPLACE_FLAG);
            TextView acceptRejectTextView = (TextView) suggestionsBarView.findViewById(R.id.contact_list_suggestions_bar_tap_to_accept_reject);
            SpannableString ss = new SpannableString(tapToAcceptAndReject);
            Drawable d = getResources().getDrawable(R.drawable.new_contact_warning_plus_bt_icon);
            // ImageSpan draws with the drawable's bounds, so the intrinsic size must be set or the
            // icon would have no area.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
            ss.setSpan(span, start, start + STRING_REPLACE_FLAG.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            acceptRejectTextView.setText(ss);
            acceptRejectTextView.setGravity(Gravity.CENTER);

            suggestionsBarAnimationHelper.setVisibility(true, animate);
        } else if (suggestionsBarPreviousDismissed) {
            // Reached when the bar was dismissed before and this call is not forced: it is hidden
            // with no animation.
            suggestionsBarAnimationHelper.setVisibility(false, false);
        }    
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Search intents are only logged; no filter is applied to the list.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            if (query != null && query.length() != 0) {
                Log.d(TAG, "ignoring New contact search: " + query);
            }
        } else if (ACTION_OPENCHAT.equals(intent.getAction())) {
            String contactId = intent.getDataString();
            if (contactId != null) {
                openChat(contactId);
            }
        }
    }

    /**
     * Replaces the first "+" in the empty-list label with a plus icon and routes clicks on the
     * label to onClick.
     */
    private void initEmptyListViews() {

        noContactsBar = (TextView) findViewById(R.id.contact_list_add_contact_label);
        SpannableString ss = new SpannableString(noContactsBar.getText());
        String replaceString = "+";
        int replaceIndex = noContactsBar.getText().toString().indexOf(replaceString);

        Drawable d = getResources().getDrawable(R.drawable.empty_contact_list_plus_icon);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(d);
        ss.setSpan(span, replaceIndex, replaceIndex + replaceString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        noContactsBar.setText(ss);

        noContactsBar.setOnClickListener(this);
    }

    /**
     * Builds the adapter with the ALL filter; the list shadow is shown only if the adapter holds
     * items at this moment and is not updated anywhere else in this class.
     */
    private void fillData () {
        contacts = new ContactListAdapter(XmsControl.getInstance(), this, this, ContactListFilterType.ALL, null);
        setListAdapter(contacts);
        // Lets focusable views inside rows take focus instead of the row swallowing it.
        getListView().setItemsCanFocus(true);
        ImageView listShadow = (ImageView) findViewById(R.id.list_shadow);
        if (contacts.getCount() > 0) {
            listShadow.setVisibility(View.VISIBLE);
        }else {
            listShadow.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onPause() {
        if (!incorrectState) {
            XmsControl.getInstance().getClient().getNetworkController().removeListener(this);
            XmsControl.getInstance().getClient().getNetworkController().removeListener(contacts);
            XmsControl.getInstance().getDataManager().removeListener(contacts);
            // Clears the activity reference set in onResume.
            XmsControl.getInstance().setActivity(null);
    
            AsyncTaskWithSpinner.onPause();
            importContactView.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (!incorrectState) {

            // Stops the suggestion refresh helper on teardown; in the uninitialised state this is
            // skipped along with the rest of the cleanup.
            suggestionEventRefreshHelper.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Footer taps return the footer's null data, so only real Contact rows open a chat.
        Object o = l.getItemAtPosition(position);
        if (o instanceof Contact) {
            if (((Contact)o).isNew()) {
                // Opening a new contact clears all notifications, not just the one for that
                // contact.
                XmsControl.getInstance().getNotificationControl().clearNotifications();
            }

            // go to chat screen
            String contactId = ((Contact)o).getContactId();
            openChat(contactId);
        }
    }

    private void openChat(String contactId) {
        ActivityHelper.goToChat(this, contactId);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        boolean displayed = super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.contact_list, menu);

        return displayed;
    }

    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        /* find out the selected contact via the info */
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Contact selectedContact = null;
        // info can be null, in which case no contact is selected and no items are added.
        if (info != null) {
            Object item = getListAdapter().getItem(info.position);
            if (item instanceof Contact) {
                selectedContact = (Contact) getListAdapter().getItem(info.position);
            }
        }

        if (selectedContact != null) {
            // no block or delete options for service contacts
            if (!selectedContact.isServiceAccount()) {

                // Check if contact can be blocked or unblocked (isFavorite reads the BLOCKED field).
                if (selectedContact.isFavorite()) {
                    menu.add(Menu.NONE, MENU_UNBLOCK, Menu.NONE, R.string.menu_unblock);
                } else {
                    menu.add(Menu.NONE, MENU_BLOCK, Menu.NONE, R.string.menu_block);
                }
                // Order 1 places delete after block or unblock, which use the default order.
                menu.add(Menu.NONE, MENU_DELETE, 1, R.string.menu_delete_contact);
            }
            // Stored even for service accounts, whose menu stays empty; onContextItemSelected acts
            // on this contact.
            selectedContactForAction = selectedContact;
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        // The returned value comes from super regardless of which case below runs.
        boolean result = super.onContextItemSelected(item);

        if (selectedContactForAction != null) {
            switch (item.getItemId()) {
                case MENU_BLOCK:
                    XmsControl.getInstance().getClient().getNetworkController().blockContact2(selectedContactForAction.getContactId());
                    break;
                case MENU_UNBLOCK:
                    XmsControl.getInstance().getClient().getNetworkController().unblockContact2(selectedContactForAction.getContactId());
                    break;
                case MENU_DELETE:
                    XmsControl.getInstance().getClient().getNetworkController().deleteContact2(selectedContactForAction.getContactId());
                    break;
                default:
                    // not handled
                    break;
            }
        }

        return result;
    }

    @Override
    public boolean onMenuItemSelected (int featureId, MenuItem item) {
        // The shared ActivityHelper handler is asked only when super did not consume the item.
        return super.onMenuItemSelected(featureId, item) || ActivityHelper.onMenuItemSelected(this, featureId, item.getItemId());
    }

    public void onClick (View v) {
        // The plus button and the empty-list label lead to the same add-contacts screen.
        if (plusButton == v || noContactsBar == v) {
            ActivityHelper.goToAddContacts(this);
        }else if (searchButton == v) {
            onSearchRequested();
        }
    }

    /**
     * Time of the last long click that uninstalled the debug notifier; 0 means no such click is
     * pending.
     */
    long debugModeLastLongClick = 0;

    public boolean onLongClick (View v) {
        if (plusButton == v) {
            long currentTime = System.currentTimeMillis();
            // Example: a long click at 10000 ms uninstalls and records 10000; one at 12000 ms is
            // 2000 ms later, below 3000, so it installs and resets to 0; the next long click
            // uninstalls again.
            boolean doubleClicked = (debugModeLastLongClick > 0 && (currentTime - debugModeLastLongClick) < 3000);
            if (doubleClicked) {
                /* setup debug notification */
                DebugNotifier.install(getApplicationContext(), XmsControl.getInstance().getClient());
                debugModeLastLongClick = 0;
            }else {
                DebugNotifier.uninstall();
                debugModeLastLongClick = currentTime;
            }

            // Every long click on the plus button also saves the contact list on a background
            // thread, whichever branch ran.
            new Thread() {
                @Override
                public void run () {
                    /* persist contact list */
                    XmsControl.getInstance().getClient().getNetworkController().saveContacts();
                }
            }.start();

            return true;
        }else {
            return false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	if (!incorrectState) {
    	    importContactView.onSaveInstanceState(outState);
    	}
        // The flag is written only while the dialog is showing; its absence reads as false on
        // restore.
        if (inviteOptionsPickerDialog != null && inviteOptionsPickerDialog.isShowing()){
            outState.putBoolean(SAVED_SHOWING_INVITE_FRIENDS_OPTIONS_DIALOG, true);
        }
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	if (!incorrectState) {
    	    importContactView.onRestoreInstanceState(savedInstanceState);
    	}
        // onRestoreInstanceState runs before onResume, so onResume sees this flag and can reopen
        // the dialog.
        showingInviteFriendsOptionsDialog = savedInstanceState.getBoolean(SAVED_SHOWING_INVITE_FRIENDS_OPTIONS_DIALOG, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // reopen the search dialog when the configuration changes during a search
        if (isSeachRequested) {
            onSearchRequested();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Set here and cleared in onDismiss.
        isSeachRequested = true;
        return super.onSearchRequested();
    }

    public void onDismiss() {
        isSeachRequested = false;
    }

    @Override
    public void onEvent (ContactEvent event) {
        // Only new-suggested events are acted on; they go to the refresh helper rather than
        // updating the bar directly.
        if (event.getType().equals(ContactEvent.Type.CONTACT_NEW_SUGGESTED)) {
            suggestionEventRefreshHelper.updateRefreshTime();
        }
    }

    /**
     * The callback hops to the UI thread because checkForNewSuggestions touches views, and it
     * passes force true so a new suggestion overrides an earlier dismissal.
     */
    private final RefreshHelper suggestionEventRefreshHelper = new RefreshHelper(TAG, new RefreshHelper.RefreshCallback() {
        public void performRefresh () {
            runOnUiThread(new Runnable() {
                public void run() {
                    checkForNewSuggestions(true);
                }
            });
        }
    }, 10, 500);

    private void showInviteFriendsOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.invite_friends));
        String[] options = {getString(R.string.from_addressbook), getString(R.string.from_facebook)};
        builder.setItems(options,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The dialog is dismissed before navigating, which also clears the showing
                        // flag.
                        dismissInviteOptionsPickerDialogIfNecessary();
                        switch(item) {
                            case 0:
                                ActivityHelper.goToInvitation(ContactListActivity.this, false, InviteActionOriginator.CONTACTS);
                                break;
                            case 1:
                                // The second option invites directly when FBConnectHelper reports
                                // a connection; otherwise it opens add-contacts with true.
                                if (FBConnectHelper.isConnected()) {
                                    ActivityHelper.goToInvitation(ContactListActivity.this, false, InviteActionOriginator.FACEBOOK);
                                } else {
                                    ActivityHelper.goToAddContacts(ContactListActivity.this, true);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
        );
        // Drops any dialog already held so only the newly built one is kept.
        dismissInviteOptionsPickerDialogIfNecessary();
        inviteOptionsPickerDialog = builder.create();
        inviteOptionsPickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                dismissInviteOptionsPickerDialogIfNecessary();
            }
        });
        inviteOptionsPickerDialog.show();
    }

    /**
     * Resets the showing flag and dismisses and releases the held dialog; when no dialog is held,
     * only the flag changes.
     */
    private void dismissInviteOptionsPickerDialogIfNecessary() {
        showingInviteFriendsOptionsDialog = false;
        if (inviteOptionsPickerDialog != null) {
            inviteOptionsPickerDialog.dismiss();
            inviteOptionsPickerDialog = null;
        }
    }
    
    public void onDataChanged() {
        // Each adapter data change refreshes the footer count.
        updateCountInFooter();
    }

    public void onFilterDone() {
    }

    public void updateCountInFooter() {
        // The count comes from the network controller's visible contacts, not from the adapter,
        // and is 0 while the adapter is still null during onCreate.
        int i = contacts != null ? XmsControl.getInstance().getClient().getNetworkController().getVisibleContacts().size() : 0;
        
        String text = getString(R.string.contact_list_youhavecontacts);
        // For example, a text such as "You have %@ contacts" with 12 visible contacts becomes "You
        // have 12 contacts".
        text = text.replace("%@", String.valueOf(i));
        footerTextView.setText(text);
    }
}

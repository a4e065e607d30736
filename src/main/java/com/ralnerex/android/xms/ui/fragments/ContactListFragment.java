/*
 * Shows the user's contacts in a list fragment, filtered by one of three tabs (XMS contacts,
 * suggestions, all), with an online header, a count footer with an add button and a second footer
 * shown for suggestions. onCreate takes the shared XmsControl or marks the fragment inactive.
 * onCreateView builds the header, footers and tab bar and restores the chosen tab.
 * onActivityCreated creates the ContactListAdapter for that tab, restores the search text and
 * handles the launching intent. onResume and onPause attach and detach the adapter as a listener.
 * The adapter calls back through onDataChanged and onFilterDone, which switch the footers and the
 * empty or loading view.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.MenuItem;
import com.ralnerex.android.commons.ScreenUtils;
import com.ralnerex.android.xms.FeatureCapabilities;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.FlurryLogger.EventType;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.adapters.AdapterListener;
import com.ralnerex.android.xms.adapters.ContactActionListener;
import com.ralnerex.android.xms.adapters.ContactListAdapter;
import com.ralnerex.android.xms.adapters.ContactListFilterType;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.helpers.ShortcutInstaller;
import com.ralnerex.android.xms.helpers.UnreadBadgeHelper;
import com.ralnerex.android.xms.ui.CancelableFragment;
import com.ralnerex.android.xms.ui.dialog.AlertDialogFragment;
import com.ralnerex.android.xms.ui.dialog.DialogActionListener;
import com.ralnerex.android.xms.ui.dialog.DialogResultListener;
import com.ralnerex.android.xms.ui.dialog.LeaveChatDialog;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ContactBase;
import com.ralnerex.sdk.model.ContactEntity;
import com.ralnerex.sdk.model.LocationEntry;
import com.ralnerex.util.EventParams;
import com.ralnerex.util.TaskExecutor;

/**
 * Acts as click listener for the add button and the filter tabs, as the adapter's data and
 * row-action callback, and as the target of the reject and leave dialogs.
 */
public class ContactListFragment
        extends SherlockListFragment
        implements View.OnClickListener, AdapterListener, ContactActionListener, CancelableFragment, DialogActionListener,
        DialogResultListener {
    /**
     * Bundle key for the adapter's search text; it is kept apart from the tab-id key written in
     * onSaveInstanceState.
     */
    private static final String CURRENT_CONSTRAINT_KEY =
        ContactListFragment.class.getSimpleName() + ".CURRENT_CONSTRAINT";

    /**
     * Null until onCreate unless passed to the protected constructor; stays null when XmsControl
     * is not initialized, which is why the inactive flag guards every use.
     */
    private XmsControl controller;
    /**
     * Contact last long-pressed, set in onCreateContextMenu and read by onContextItemSelected when
     * a menu item is picked.
     */
    Contact selectedContact;
    private TextView addLabel;
    private ContactListAdapter adapter;
    private ViewGroup headerView;
    private View filterContainer;
    private View footerView;
    private View bottomFooterView;
    /**
     * Radio child id of the current tab, written only by applyFilterTab; saved across recreation
     * and mapped to a ContactListFilterType in onActivityCreated.
     */
    private int selectedFilterTabId;
    /**
     * True when onCreate found no initialized XmsControl; no adapter is then created.
     */
    private boolean inactive = false;

    private Button addButton;
    private TextView countText;
    private ListView listView;
    private RadioGroup filterGroup;
    private TextView emptyText;
    private View loadingView;
    private View emptyView;

    /**
     * Formats the unread count shown in the header badge.
     */
    private final UnreadBadgeHelper contactHelper;

    /**
     * Lets a caller inject the controller and badge helper, though onCreate replaces the
     * controller whenever XmsControl is initialized.
     */
    protected ContactListFragment(XmsControl controller, UnreadBadgeHelper ubh) {
        this.controller = controller;
        this.contactHelper = ubh;
    }

    /** Default constructor, required by Android */
    public ContactListFragment() {
        // Delegates with a null controller; onCreate supplies the real one.
        this(null, new UnreadBadgeHelper());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an initialized XmsControl the fragment is marked inactive and sends the user
        // home. onActivityCreated, onResume, onPause and onDestroy then skip all adapter and
        // controller work.
        if (XmsControl.isInitialized()) {
            this.controller = XmsControl.getInstance();
        } else {
            this.inactive = true;
            ActivityHelper.openHome(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_list_tab, container, false);

        // Kept in a field so the getListView override works here, before any adapter is set.
        listView = (ListView) view.findViewById(android.R.id.list);
        // Long presses on rows then reach onCreateContextMenu.
        registerForContextMenu(listView);

        ListView listView = this.listView;
        // Handles clicks on the online header.
        View.OnClickListener listener = new ContactListClickListener(this);
        headerView = (ViewGroup) inflater.inflate(R.layout.onlinelistheader, listView, false);
        ImageView iconImage = (ImageView) headerView.findViewById(R.id.onlinelistheader_icon);
        iconImage.setImageResource(R.drawable.presence_online);

        iconImage.setDuplicateParentStateEnabled(true);
        // 10dp horizontal and 1dp vertical padding, converted to pixels for this screen's density.
        int leftRightPadding = ScreenUtils.dpToPx(getActivity(), 10);
        int topBottomPadding = ScreenUtils.dpToPx(getActivity(), 1);
        iconImage.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);

        TextView headerText = (TextView) headerView.findViewById(R.id.onlinelistheader_text);
        headerText.setTextColor(getResources().getColorStateList(R.color.online_list_header_text_color));
        headerText.setText(R.string.online);
        View headerUnreadCounterBackground = headerView.findViewById(R.id.onlinelistheader_unread_counter);
        headerUnreadCounterBackground.setBackgroundResource(R.drawable.unread_nr_filter_bg);
        // Needs headerView assigned, so it runs after the header is inflated.
        updateHeaderText();
        headerView.setOnClickListener(listener);
        // Header and footers are added here, before onActivityCreated sets the adapter; ListView
        // on older platform versions accepts headers and footers only before setAdapter.
        listView.addHeaderView(headerView);

        footerView = inflater.inflate(R.layout.contact_list_tab_footer, listView, false);
        countText = (TextView) footerView.findViewById(R.id.contact_list_tab_count);
        addButton = (Button) footerView.findViewById(R.id.contact_list_tab_add);
        addButton.setOnClickListener(this);
        // Added with no data object and marked selectable.
        listView.addFooterView(footerView, null, true);

        bottomFooterView = inflater.inflate(R.layout.onlinelistfooter, listView, false);
        bottomFooterView.findViewById(R.id.onlinelistheader_background).setBackgroundResource(R.drawable.contact_list_footer);
        listView.addFooterView(bottomFooterView, null, true);

        // Reads the same key written in onSaveInstanceState; a fresh start uses the XMS tab. The
        // radio group is not found yet, so only the field and footer visibility change here and
        // checkFilter draws the tab later.
        if (savedInstanceState != null) {
            applyFilterTab(savedInstanceState.getInt("com.ralnerex.android.xms.ui.ContactListActivity.SELECTED_FILTER_TAB_ID"));
        } else {
            applyFilterTab(R.id.contact_list_filter_tab_xms);
        }

        filterContainer = view.findViewById(R.id.tab_filter_selector);

        filterGroup = (RadioGroup) filterContainer.findViewById(R.id.contact_list_filter_bar);

        if (controller != null) {
            controller.getCapabilities();
        }
        // Holds a visibility constant, not a flag: VISIBLE when the anonymous-login feature is on,
        // otherwise GONE, which hides the All tab and its separator.
        int isAnonLogin;
        if (FeatureCapabilities.isFeatureEnabled(FeatureCapabilities.Feature.ANONYMOUS_LOGIN)) {
            isAnonLogin = View.VISIBLE;
        } else {
            isAnonLogin = View.GONE;
        }
        // Tab clicks go to onClick, which passes the three tab ids to selectFilter.
        filterGroup.findViewById(R.id.contact_list_filter_tab_xms).setOnClickListener(this);
        filterGroup.findViewById(R.id.contact_list_filter_tab_suggestion).setOnClickListener(this);
        View contactListFilterTabAll = filterGroup.findViewById(R.id.contact_list_filter_tab_all);
        contactListFilterTabAll.setOnClickListener(this);
        contactListFilterTabAll.setVisibility(isAnonLogin);
        filterGroup.findViewById(R.id.contact_list_filter_tab_all_separator).setVisibility(isAnonLogin);

        // ListView shows this view while the adapter is empty; onFilterDone swaps in loadingView
        // instead.
        emptyView = view.findViewById(R.id.tab_list_text_view);
        emptyView.findViewById(R.id.onlinelistheader_background).setBackgroundResource(R.drawable.contact_list_footer);

        this.listView.setEmptyView(emptyView);
        loadingView = view.findViewById(R.id.tab_list_loading);
        emptyText = (TextView) view.findViewById(R.id.tab_list_no_result_text);

        // Runs once filterGroup exists, so the restored or default tab is drawn as checked.
        checkFilter(selectedFilterTabId);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An inactive fragment builds no adapter, so the rest of the setup is skipped.
        if (this.inactive) {
            return;
        }
        View view = getView();
        ListView listView = this.listView;
        ContactListFilterType filterType;
        // Any id other than the suggestion or All tab maps to XMS; for example a restored
        // suggestion-tab id gives SUGGESTIONS.
        if (selectedFilterTabId == R.id.contact_list_filter_tab_suggestion) {
            filterType = ContactListFilterType.SUGGESTIONS;
        } else if (selectedFilterTabId == R.id.contact_list_filter_tab_all) {
            filterType = ContactListFilterType.ALL;
        } else {
            filterType = ContactListFilterType.XMS;
        }
        // The fragment is passed twice so the adapter can call back both its data and row-action
        // listeners.
        adapter = new ContactListAdapter(controller, this, getActivity(), filterType, this);
        setListAdapter(adapter);

        listView.setItemsCanFocus(true);

        View shadow = view.findViewById(R.id.tab_list_shadow);
        // Decided once from the item count at creation.
        shadow.setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);

        // Null on a first start, when there is no saved state.
        String constraint = savedInstanceState != null ? savedInstanceState.getString(CURRENT_CONSTRAINT_KEY) : null;
        adapter.setSearchText(constraint);

        updateFooter();
        // Runs after the adapter exists because the suggestions action reaches selectFilter, which
        // changes the adapter's filter type.
        handleIntent(getActivity().getIntent());
    }

    /**
     * RadioGroup only records the checked id for non-RadioButton children, so each ToggleButton is
     * set by hand to match it; other children such as separators are left alone.
     */
    private void checkFilter(int checkedId) {
        filterGroup.check(checkedId);
        int checked = filterGroup.getCheckedRadioButtonId();

        for (int i = 0; i < filterGroup.getChildCount(); i++) {
            View child = filterGroup.getChildAt(i);
            if (child instanceof ToggleButton) {
                ToggleButton childToggle = (ToggleButton) child;
                childToggle.setChecked(childToggle.getId() == checked);
            }
        }
    }

    /**
     * Does nothing until onCreateView has inflated the header.
     */
    public final void updateHeaderText() {
        if (headerView != null) {
            TextView unreadCountTextView = (TextView) headerView.findViewById(R.id.onlinelistheader_unread_counter);
            contactHelper.showUnreadBadgeFormatted(unreadCountTextView, getActivity().getString(R.string.title_contacts));
        }
    }

    @Override
    public ListView getListView() {
        return this.listView;
    }

    /**
     * Hides without removing: the view stays in the list, its height drops to 1 pixel and it goes
     * GONE; showing restores 45dp for the header and WRAP_CONTENT for the footer. The layout
     * params exist because both views were inflated against the list.
     */
    private void setHeaderFooterVisible(boolean value) {
        if (headerView != null) {
            headerView.getLayoutParams().height = value ? ScreenUtils.dpToPx(getActivity(), 45) : 1;
            headerView.setVisibility(value ? View.VISIBLE : View.GONE);
        }

        if (footerView != null) {
            footerView.getLayoutParams().height = value ? LayoutParams.WRAP_CONTENT : 1;
            footerView.setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Same collapse-to-1-pixel scheme as setHeaderFooterVisible, for the second footer.
     */
    private void setSecondFooterVisible(boolean value) {
        if (bottomFooterView != null) {
            bottomFooterView.getLayoutParams().height = value ? LayoutParams.WRAP_CONTENT : 1;
            bottomFooterView.setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handle the {@link Intent} it received to open the list properly.
     */
    public final void handleIntent(Intent intent) {
        // Determine whether we are being called from search or not
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // A missing or empty query leaves the list unfiltered.
            String query = intent.getStringExtra(SearchManager.QUERY);
            // Start search if query is provided.
            if (query != null && query.length() > 0) {
                getListView().setFilterText(query);
            }
        } else if ("com.ralnerex.android.xms.intent.action.OPENCHAT".equals(intent.getAction())) {
            // The intent's data string is passed as the contact to open.
            ActivityHelper.openContactChat(intent.getDataString(), getActivity());
        } else if ("com.ralnerex.android.xms.intent.action.ACTION_OPEN_SUGGESTIONS".equals(intent.getAction())) {
            // Reset the intent action and show the suggestions tab
            intent.setAction(null);
            // Since onActivityCreated re-reads the activity's intent, the cleared action keeps a
            // recreated fragment from forcing the suggestions tab again.
            selectFilter(R.id.contact_list_filter_tab_suggestion);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with endSession in onStop.
        FlurryLogger.getInstance().startSession(getActivity());
        FlurryLogger.getInstance().logEvent(EventType.ACT_CONTACT_LIST);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryLogger.getInstance().endSession(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is undone in onPause, so the adapter only gets network and data
        // updates while resumed; refreshFilter reapplies the filter to data that may have changed
        // while paused.
        if (this.inactive == false) {
            controller.getClient().getNetworkController().addListener(this.adapter);
            controller.getDataManager().addListener(this.adapter);
            adapter.registerBus();
            adapter.refreshFilter();
            updateHeaderText();
        }
    }

    @Override
    public void onPause() {
        if (this.inactive == false) {
            // Mirrors onResume, removing the same two listeners and the bus registration before
            // the base class pauses.
            controller.getClient().getNetworkController().removeListener(this.adapter);
            controller.getDataManager().removeListener(this.adapter);

            adapter.unregisterBus();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (this.inactive == false) {
            // Guarded because the adapter exists only for an active fragment.
            adapter.refreshFilterResults();
        }
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // ListView's own lookup counts the header, whose data is null, so headers and footers fail
        // the type check and are ignored.
        Object item = l.getItemAtPosition(position);
        if (item instanceof ContactBase) {
            ContactBase contact = (ContactBase) item;
            String contactId = contact.getContactId();
            if (contact instanceof Contact) {
                // Opening a contact flagged as new marks the pending notifications read.
                if (((Contact) contact).isNew()) {
                    this.controller.getNotificationControl().clearNotifications();
                }
                ActivityHelper.openChatWithFlag(getActivity(), contactId, false);
            } else if (contact instanceof ContactEntity) {
                // Other ContactBase types are ignored.
                ActivityHelper.openAnonymousContact(getActivity(), contactId);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean result;
        // Only the add-contact item is handled here; others go to the base class.
        if (itemId == R.id.menu_add_contact) {
            ActivityHelper.openAddContacts(getActivity());
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Null when the menu was not raised from an adapter row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (info != null) {
            // Adapter indexes exclude the header; with one header, a long press at list position 3
            // reads adapter item 2.
            Object contact = this.adapter.getItem(info.position - getListView().getHeaderViewsCount());
            // A LocationEntry gets no menu even though it is a Contact.
            if (contact instanceof Contact && !(contact instanceof LocationEntry)) {
                selectedContact = (Contact) contact;
                if (!selectedContact.isHidden()) {
                    // Item ids in group 1 match the switch in onContextItemSelected: 4 toggles
                    // merge or unmerge and 5 creates a shortcut, both only for contacts not
                    // hidden.
                    menu.add(1, 4, 0, selectedContact.isDeleted() ? R.string.unmerge_contact : R.string.merge_contact);
                    // Add shortcut
                    menu.add(1, 5, 0, R.string.create_shortcut);
                }
                // Service accounts get no status or block items; items 1 and 2 are also skipped
                // for distribution lists, while item 3 has order 1 so it sorts after the others.
                if (!selectedContact.isServiceAccount()) {
                    if (!selectedContact.isDistributionList()) {
                        if (selectedContact.isHidden()) {
                            menu.add(1, 2, 0, R.string.menu_mark_as_sent);
                        } else {
                            menu.add(1, 1, 0, R.string.menu_mark_as_unsent);
                        }
                    }
                    menu.add(1, 3, 1, selectedContact.isFavorite() ? R.string.menu_unblock : R.string.menu_block);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean selected = super.onContextItemSelected(item);
        int id = item.getGroupId();
        // Only group-1 items from onCreateContextMenu are handled, using the contact saved by the
        // same long press.
        if (id == 1 && selectedContact != null) {
            String contactId = selectedContact.getContactId();
            switch (item.getItemId()) {
            case 1:
                // Mark as unsent
                getContactManager().updateContactStatus(selectedContact, true);
                break;
            case 2:
                // Mark as sent
                getContactManager().updateContactStatus(selectedContact, false);
                break;
            case 3:
                // Block the contact or Leave distribution group
                if (selectedContact.isDistributionList()) {
                    // Distribution group
                    LeaveChatDialog.newInstance(contactId, R.string.leave_distribution_group_title, R.string.leave_distribution_group_text)
                            .show(getFragmentManager(), "LEAVE_DISTRIBUTION_LIST");
                } else {
                    // Plain contacts are blocked directly, with no confirmation.
                    getContactManager().blockContact2(contactId);
                }
                break;
            case 4:
                // The merge work is handed to the shared TaskExecutor instead of running inline.
                TaskExecutor.getInstance().submit(new ContactListSyncRunnable(this));
                break;
            case 5:
                // The contact is looked up again by id from the contact manager.
                new ShortcutInstaller().installShortcut(getContactManager().getContact(contactId),
                        getActivity().getApplicationContext(), controller.getDataManager(), FlurryLogger.getInstance());
                break;
            default:
            }
        }
        return selected;
    }

    /**
     * Contact operations go through the client's network controller.
     */
    protected final ContactControl getContactManager() {
        return controller.getClient().getNetworkController();
    }

    @Override
    public void onClick(View v) {
        if (addLabel == v || addButton == v) {
            EventParams saParams = new EventParams();
            // The event records that the add came from the contact button.
            saParams.put("action.add contact", "origin.contact button");
            FlurryLogger.getInstance().logEventWithParams(EventType.ADD_CONTACT, saParams);
            ActivityHelper.openAddContacts(getActivity());
        } else {
            final int id = v.getId();
            // Only the three tab ids switch filters; clicks on other views do nothing.
            if (id == R.id.contact_list_filter_tab_xms || id == R.id.contact_list_filter_tab_suggestion
                    || id == R.id.contact_list_filter_tab_all) {
                selectFilter(id);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreateView to restore the tab.
        outState.putInt("com.ralnerex.android.xms.ui.ContactListActivity.SELECTED_FILTER_TAB_ID", selectedFilterTabId);
        // No adapter exists before onActivityCreated or when inactive, so the search text is saved
        // only when one does.
        if (this.adapter != null) {
            outState.putString(CURRENT_CONSTRAINT_KEY, adapter.getSearchText());
        }
        super.onSaveInstanceState(outState);
    }

    /*
     * (non-Javadoc)
     * @see com.ralnerex.android.xms.adapters.AdapterListener#onDataChanged()
     */
    @Override
    public final void onDataChanged() {
        // Callbacks arriving after the activity is gone or finishing are dropped.
        if (isActive()) {
            adapter.notifyDataSetChanged();
            // The empty view is removed and the header and count footer collapse; the second
            // footer shows only if the network controller has suggestions.
            getListView().setEmptyView(null);
            setHeaderFooterVisible(false);
            setSecondFooterVisible(controller.getClient().getNetworkController().hasSuggestions());
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ralnerex.android.xms.adapters.AdapterListener#onFilterDone()
     */
    @Override
    public final void onFilterDone() {
        if (isActive()) {
            // The footer is recomputed first, then the empty view is swapped for the loading view.
            updateFooter();

            emptyView.setVisibility(View.GONE);
            // The no-result text set on emptyText depends on whether the suggestions tab is
            // checked.
            boolean isSuggestionTabChecked =
                filterGroup.getCheckedRadioButtonId() == R.id.contact_list_filter_tab_suggestion;
            emptyText.setText(isSuggestionTabChecked ? R.string.contacts_filter_no_suggestions
                        : R.string.contacts_filter_no_contacts);
            loadingView.setVisibility(View.VISIBLE);
            getListView().setEmptyView(loadingView);
        }
    }

    private void updateFooter() {
        // Reads the radio group's checked id, not selectedFilterTabId.
        boolean useSuggestions = filterGroup.getCheckedRadioButtonId() == R.id.contact_list_filter_tab_suggestion;

        if (useSuggestions) {
            setHeaderFooterVisible(false);
            setSecondFooterVisible(controller.getClient().getNetworkController().hasSuggestions());
        } else {
            // The adapter's filtered count fills the string's placeholder, for example 12 matches
            // gives "12"; 0 is used when no adapter exists.
            String text = getString(R.string.contact_list_tab_footer_count_v2, String.valueOf(adapter != null ? adapter.getFilterCount() : 0));

            countText.setText(text);
            // The header and count footer stay hidden while a text filter is active.
            setHeaderFooterVisible(!getListView().hasTextFilter());
            setSecondFooterVisible(false);
        }
    }

    private void selectFilter(int newlySelectedFilter) {
        if (filterGroup != null) {

            // Logging and the adapter change happen only when the tab really changes; checkFilter
            // still runs every time because a ToggleButton flips itself on click and would
            // otherwise uncheck the current tab.
            if (filterGroup.getCheckedRadioButtonId() != newlySelectedFilter) {
                boolean isAllSelected = newlySelectedFilter == R.id.contact_list_filter_tab_all;
                boolean isSuggestionsSelected = newlySelectedFilter == R.id.contact_list_filter_tab_suggestion;
                EventParams params = new EventParams();
                params.put(
                        "Filter",
                        isSuggestionsSelected ? "Suggestions" : isAllSelected ? "All" : "XMS");
                FlurryLogger.getInstance().logEventWithParams(FlurryLogger.EventType.CONTACT_LIST_FILTER_SELECTED,
                        params);

                applyFilterTab(newlySelectedFilter);
                adapter.setFilterType(isAllSelected ? ContactListFilterType.ALL
                        : isSuggestionsSelected ? ContactListFilterType.SUGGESTIONS : ContactListFilterType.XMS);
            }
            checkFilter(newlySelectedFilter);
        }
    }

    /**
     * Stores the tab id and shows both footers unless a text filter is active; it does not touch
     * the radio group, so it can run in onCreateView before filterGroup is found.
     */
    private void applyFilterTab(int filterSelectedTabId) {
        selectedFilterTabId = filterSelectedTabId;
        boolean visible = !getListView().hasTextFilter();
        setHeaderFooterVisible(visible);
        setSecondFooterVisible(visible);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 1, RESULT_OK opens the invite screen and result code 2 shows the error
        // message extra as a toast; other codes are ignored.
        switch (requestCode) {
        case 1:
            switch (resultCode) {
            case Activity.RESULT_OK:
                ActivityHelper.openInvite(getActivity());
                break;
            case 2:
                String error = data.getStringExtra("RESULT_ERROR_MESSAGE");
                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
        default:
            break;
        }
    }

    @Override
    public final boolean isDismissible() {
        // Clears any text filter and hides the tab bar, then always reports the fragment
        // dismissible; dismiss shows the bar again.
        this.listView.clearTextFilter();
        filterContainer.setVisibility(View.GONE);
        return true;
    }

    @Override
    public final void dismiss() {
        filterContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onActionClicked(View view, ContactBase item, boolean isChecked) {
        // Accepting takes effect at once: the contact is flagged true, fetched quietly and the
        // list redrawn. Rejecting first asks for confirmation, and onDialogResult finishes it.
        if (isChecked) {
            String contactId = item.getContactId();
            this.controller.getAddressBookHelper().putContactFlag(contactId, Boolean.valueOf(isChecked));
            controller.getClient().getNetworkController().fetchContactQuietly(contactId);
            adapter.notifyDataSetChanged();
        } else {
            // Reject contact : need confirmation
            view.setEnabled(false); // disable the button while the dialog is shown
            String contactId = item.getContactId();
            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
            String message =
                getString(R.string.reject_contact_dialog_message, controller.getClient().getNetworkController().getDisplayName(contactId));
            builder.setTitle(R.string.reject_contact_dialog_title).setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_info).setNegativeButton(R.string.reject_contact_dialog_cancel)
                    .setPositiveButton(R.string.reject_contact_dialog_reject).setCancelable(true).setTargetTag(getTag());

            // Pass the contact ID to the dialog
            Bundle args = new Bundle();
            // Same key onDialogResult reads from the data bundle.
            args.putString("CONTACT_ID", contactId);
            builder.setArguments(args);
            AlertDialogFragment alertDialogFragment = builder.build();
            // The target tag set on the builder routes the button choice back to this fragment's
            // onDialogResult.
            alertDialogFragment.show(getFragmentManager(), "DIALOG_CONTACT_REJECT");
        }
    }

    @Override
    public final void onDialogResult(AlertDialogFragment sender, int which, Bundle data) {
        // Positive flags the contact false and rejects it; negative only redraws the list; any
        // other button does nothing.
        String contactId = data.getString("CONTACT_ID");
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            // Reject => refuse request
            controller.getAddressBookHelper().putContactFlag(contactId, Boolean.FALSE);
            controller.getClient().getNetworkController().rejectContact(contactId);
            adapter.notifyDataSetChanged();
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            // Cancel => refresh the list
            adapter.notifyDataSetChanged();
            break;
        default:
            break;
        }
    }

    @Override
    public final void onDialogAction() {
        // Redraws the list after a dialog reports an action.
        adapter.notifyDataSetChanged();
    }

    /**
     * False before attachment, after detachment or while the activity is finishing.
     */
    private boolean isActive() {
        return getActivity() != null && !getActivity().isFinishing();
    }
}

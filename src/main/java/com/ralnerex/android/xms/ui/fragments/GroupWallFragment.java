/*
 * Shows a group conversation's options screen as a ListView: a header holding the editable topic,
 * a mute toggle and the member row, with the group's widgets listed below it. loadGroup reads the
 * group id from the arguments, makes it the controller's current group and looks up its Contact.
 * onCreate and onResume both call loadGroup, and onPause clears the current group id again.
 * onResume registers listeners on the client's network and credential controls and on the picture
 * manager, then refreshView fills the header and either rebinds the saved widgets or starts a load
 * task. onPause removes those same listeners. The topic text, cursor, focus, widget list and
 * scroll position are carried across recreation by onSaveInstanceState and onCreateView.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ralnerex.android.commons.cache.ImageCacheListener;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.GroupChatController;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.adapters.ContactSuggestionAdapter;
import com.ralnerex.android.xms.adapters.WidgetAdapter;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.helpers.ChatHelper;
import com.ralnerex.android.xms.helpers.GroupContactSessionHelper;
import com.ralnerex.android.xms.helpers.ShortcutInstaller;
import com.ralnerex.android.profilepicture.ProfilePictureManager;
import com.ralnerex.android.xms.smiley.SmileyManager;
import com.ralnerex.android.xms.ui.base.AsyncTaskWithSpinnerActivity;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.Conversation;
import com.ralnerex.sdk.model.GroupChat;
import com.ralnerex.sdk.model.Widget;
import com.ralnerex.sdk.events2.UserUtils;
import com.ralnerex.util.EventParams;
import com.ralnerex.util.StringUtils;
import com.ralnerex.util.TaskExecutor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * The fragment is its own click listener for the topic row and the add button. It is also an image
 * cache listener, so a picture update reruns refreshView on the UI thread.
 */
public class GroupWallFragment extends SherlockListFragment implements View.OnClickListener, ImageCacheListener {
    protected static final String TAG = GroupWallFragment.class.getSimpleName();
    /**
     * Argument that hasMessages falls back to while the background future is still running; it is
     * false when absent.
     */
    private final static String ARG_GROUP_HAS_MESSAGES = "ARG_GROUP_HAS_MESSAGES";
    private static final String CONTACT_ID = "CONTACT_ID";
    private static final String BUNDLE_WIDGET_LIST = "WIDGET_LIST";
    private static final String BUNDLE_ORIGINAL_TOPIC = "BUNDLE_ORIGINAL_TOPIC";
    private static final String BUNDLE_LIST_INSTANCE = "LIST_INSTANCE";
    private static final String BUNDLE_GROUP_TOPIC = "BUNDLE_GROUP_TOPIC";
    private static final String BUNDLE_TOPIC_CURSOR_POSITION = "BUNDLE_TOPIC_CURSOR_POSITION";
    private static final String BUNDLE_TOPIC_FOCUS_STATE = "BUNDLE_TOPIC_FOCUS_STATE";
    /**
     * Extras read back from the contact selection result in handleSelectionResult; new members are
     * the result minus the original set.
     */
    private static final String PARAM_ORIGINAL_SELECTED_CONTACTS = "PARAM_ORIGINAL_SELECTED_CONTACTS";
    private static final String RESULT_SELECTED_CONTACTS = "RESULT_SELECTED_CONTACTS";

    /**
     * Request code for the contact selection of new group members.
     */
    private static final int RC_SELECT_CONTACTS = 2;

    /**
     * Request code for exporting the messages of the group.
     */
    private static final int RC_EXPORT_MESSAGES = 1;

    private CompoundButton muteToggle;
    View topicRow;
    EditText topicEditText;
    String groupId;
    /**
     * Volatile so that the value loadGroup writes is visible to other threads. It is null when the
     * network controller has no contact for the id, and refreshView treats that as not loaded yet.
     */
    volatile Contact groupChat;

    ArrayAdapter<Widget> widgetAdapter;
    /**
     * Backing list for the wall, newest first. It is null until loaded or restored, and
     * refreshView uses that null to decide whether to start a load task.
     */
    List<Widget> widgets;
    TextView emptyText;
    private LinearLayout membersContainer;
    private ProgressBar memberSpinner;
    private GroupWallContactListener chatListener;
    private GroupWallChatEventListener conversationListener;
    ListView widgetList;
    ContactSuggestionAdapter memberAdapter;
    View loadingPanel;
    LinearLayout progressContainer;
    ProgressBar loadingSpinner;
    TextView statusText;
    /**
     * Only one task is tracked; refreshView cancels it if it is still running before starting a
     * new one.
     */
    private AsyncTask<Void,Void,List<Widget>> loadTask;
    /**
     * Topic as first shown, kept across recreation; saveTopic compares against it to skip
     * unchanged text.
     */
    private CharSequence originalTopic;
    private SmileyManager textFormatter;
    private Future<Boolean> hasMessagesFuture;

    final Client client;
    private final ProfilePictureManager sessionRegistry;
    /**
     * Saved scroll state, applied once when updateWidgetList first creates the adapter and then
     * cleared, so later rebinds keep the current position.
     */
    private Parcelable listState;

    /**
     * Takes the client and picture manager from the XmsControl singleton at construction, so that
     * singleton must already exist when the fragment is instantiated.
     */
    public GroupWallFragment() {
        final XmsControl xmsControl = XmsControl.getInstance();
        client = xmsControl.getClient();
        sessionRegistry = xmsControl.getDataManager();
    }

    // Adds a new widget on top of the wall
    final void addWidget(Widget widget) {
        // widgets must be non-null here; inserting at index 0 keeps the newest widget first in
        // both the list and the adapter.
        widgets.add(0, widget);
        // The first widget creates and binds the adapter; once it is bound, an insert plus a
        // data-set notification is enough.
        if (widgetAdapter == null) {
            emptyText.setVisibility(View.VISIBLE);
            widgetAdapter = new WidgetAdapter(getActivity());
            widgetAdapter.add(widget);
            widgetList.setAdapter(widgetAdapter);
        } else {
            widgetAdapter.insert(widget, 0);
            widgetAdapter.notifyDataSetChanged();
        }
    }

    // Adds the selected contacts to the group, leaving out and reporting the rejected ones
    final void addParticipants(Set<String> selected, Set<String> rejected) {
        // Rejected ids become display names in a HashSet, so two ids that share a name appear only
        // once in the toast.
        if (!rejected.isEmpty()) {
            final ContactControl networkController = client.getNetworkController();
            final Set<Object> names = new HashSet<Object>();
            for (String contactId : rejected) {
                names.add(networkController.getDisplayName(contactId));
            }
            final String joinedNames = StringUtils.join(',', names.toArray());
            runOnUiThread(new GroupWallToastRunnable(this, joinedNames));
            // Changes the caller's set in place; for example, selected {a,b,c} with rejected {b}
            // sends [a,c].
            selected.removeAll(rejected);
        }
        // Sent even if the set became empty because every id was rejected.
        client.getCredentialControl().addGroupParticipants(groupId, new Vector<String>(selected));
    }

    /**
     * Flips the hidden state: a group with isHidden false is sent with mute true, and the
     * analytics event records the same direction.
     */
    final void toggleMute() {
        final boolean mute = !groupChat.isHidden();
        final EventParams logparams = new EventParams();
        logparams.put("event", mute ? "mute" : "unmute");
        logparams.put("source", "group options screen");
        FlurryLogger.getInstance().logEventWithParams(FlurryLogger.EventType.MUTE_GROUP_CONVERSATION, logparams);
        client.getNetworkController().updateContactStatus(groupChat, mute);
    }

    final void showLoadingState() {
        emptyText.setVisibility(View.VISIBLE);
        loadingPanel.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.VISIBLE);
        loadingSpinner.setVisibility(View.VISIBLE);
        statusText.setText(R.string.group_wall_loading);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textFormatter = SmileyManager.getInstance(getActivity().getApplicationContext());
        // loadGroup runs first so that groupId, groupChat and the controller's current group are
        // set before the background check is submitted.
        loadGroup();
        // hasMessages reads this future each time the options menu is prepared.
        hasMessagesFuture = TaskExecutor.getInstance().submit(new GroupWallLeaveCheckCallable(this));
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // This ListView is the whole fragment view; the header is added to it further down.
        widgetList = (ListView) inflater.inflate(R.layout.fragment_listview, container, false);

        boolean widgetWasRestored = false;
        if (savedInstanceState != null) {
            // check is we dumped data to clean cache
            widgets = savedInstanceState.getParcelableArrayList(GroupWallFragment.BUNDLE_WIDGET_LIST);
            originalTopic = savedInstanceState.getCharSequence(GroupWallFragment.BUNDLE_ORIGINAL_TOPIC);
            listState = savedInstanceState.getParcelable(BUNDLE_LIST_INSTANCE);
        }

        // Header
        final View headerView = inflater.inflate(R.layout.list_item_xms_group, null);
        assert headerView != null;
        topicRow = headerView.findViewById(R.id.muteItem);
        topicEditText = (EditText) headerView.findViewById(R.id.topicEditText);
        if (savedInstanceState != null) {
            // restore the topic that was being edited
            CharSequence savedTopic = savedInstanceState.getString(BUNDLE_GROUP_TOPIC);
            savedInstanceState.remove(BUNDLE_GROUP_TOPIC);
            // Saved as a plain string, so the smiley spans are rebuilt before the text goes back
            // into the field.
            if (savedTopic != null) {
                savedTopic = textFormatter.toSmileySpans(savedTopic);
            }
            if (savedTopic != null) {
                topicEditText.setText(savedTopic);
                // The cursor position is restored next to the text; getInt yields 0 when the key
                // is missing.
                topicEditText.setSelection(savedInstanceState.getInt(BUNDLE_TOPIC_CURSOR_POSITION));
                if (savedInstanceState.getBoolean(BUNDLE_TOPIC_FOCUS_STATE)) {
                    topicEditText.requestFocus();
                    // Focus is requested now, and the runnable is posted to run after 100 ms.
                    topicEditText.postDelayed(new GroupWallKeyboardShowRunnable(this), 100L);
                }
                // Marks the topic as restored, so the current group's name is not loaded over what
                // the user was typing.
                widgetWasRestored = true;
            }
        }
        if (!widgetWasRestored) {
            CharSequence topic = null;
            // The topic comes from the controller's current group: its name with smileys, or the
            // contact's resolved display name when the name is null. With no current group the
            // field is set to null.
            final Conversation chat = ((GroupChatController) client.getCredentialControl()).getCurrentGroupChat();
            if (chat != null) {
                topic = chat.getName2();
                if (topic != null) {
                    topic = textFormatter.toSmileySpans(topic);
                } else {
                    topic = client.getNetworkController().resolveDisplayName(groupChat);
                }
            }
            topicEditText.setText(topic);

            // Set only when it was not restored, so the value from before recreation stays
            // saveTopic's baseline.
            if (originalTopic == null) {
                originalTopic = topic;
            }
        }
        topicEditText.setOnEditorActionListener(new GroupWallEditorActionListener(this));

        ImageButton addButton = (ImageButton) headerView.findViewById(R.id.addButton);
        muteToggle = (CompoundButton) headerView.findViewById(R.id.muteToggle);
        membersContainer = (LinearLayout) headerView.findViewById(R.id.membersContainer);
        memberSpinner = (ProgressBar) headerView.findViewById(R.id.progressBar);

        topicRow.setOnClickListener(this);
        addButton.setOnClickListener(this);
        emptyText = (TextView) headerView.findViewById(R.id.emptyText);
        loadingPanel = headerView.findViewById(R.id.loadingPanel);
        progressContainer = (LinearLayout) headerView.findViewById(R.id.progressContainer);
        statusText = (TextView) headerView.findViewById(R.id.statusText);
        loadingSpinner = (ProgressBar) headerView.findViewById(R.id.loadingProgressBar);
        // The header is added before setAdapter, because older ListView versions reject
        // addHeaderView after an adapter is set.
        widgetList.addHeaderView(headerView);

        // widgetAdapter may still be null here; updateWidgetList or addWidget bind one later.
        widgetList.setAdapter(widgetAdapter);

        return widgetList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
        inflater.inflate(R.menu.group_wall_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The new favorite state is the inverse of groupChat.isDeleted(), the same flag
            // onPrepareOptionsMenu uses for the checked state.
            case R.id.menu_favorites:
                final boolean isMarkAsFavorite = !groupChat.isDeleted();
                ChatHelper.logFavoriteChange(groupChat, "Chat Screen", isMarkAsFavorite);
                client.getNetworkController().markAsFavorite2(groupChat, isMarkAsFavorite);
                break;

            case R.id.menu_export_messages:
                // Export runs only when the host is an AsyncTaskWithSpinnerActivity; in any other
                // host the item does nothing.
                if (getActivity() instanceof AsyncTaskWithSpinnerActivity) {
                    final AsyncTaskWithSpinnerActivity fragmentActivity = (AsyncTaskWithSpinnerActivity) getActivity();
                    XmsControl.getInstance().exportConversation(fragmentActivity, groupId, RC_EXPORT_MESSAGES);
                }
                break;

            case R.id.menu_create_shortcut:
                ShortcutInstaller shortcut = new ShortcutInstaller();
                shortcut.installShortcut(groupChat, getActivity().getApplicationContext(), sessionRegistry, FlurryLogger.getInstance());
                break;

            case R.id.menu_leave_chat:
                // Only the group id is passed; the dialog keeps it in its own arguments.
                GroupWallFragment.LeaveDialogFragment.showLeaveDialog(getActivity().getSupportFragmentManager(), groupId);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem favoriteItem = menu.findItem(R.id.menu_favorites);
        final MenuItem itemMessages = menu.findItem(R.id.menu_export_messages);

        // groupChat can still be null here, and then the add-favorite state is shown.
        if (groupChat != null && groupChat.isDeleted()) {
            favoriteItem.setChecked(true);
            favoriteItem.setIcon(R.drawable.ic_menu_marked_favorites);
            favoriteItem.setTitle(R.string.menu_chat_mark_favorite_remove);
        } else {
            favoriteItem.setChecked(false);
            favoriteItem.setIcon(R.drawable.ic_menu_mark_favorites);
            favoriteItem.setTitle(R.string.menu_chat_mark_favorite_add);
        }

        boolean hasMessages = hasMessages();
        itemMessages.setVisible(hasMessages);
    }

    /**
     * Uses the background result once it is done, and the argument flag until then. get is called
     * only after isDone, so it does not block. An interrupted or failed task counts as no
     * messages, which hides the export item.
     */
    private boolean hasMessages() {
        boolean isLeavable;
        try {
            if (hasMessagesFuture.isDone()) {
                isLeavable = hasMessagesFuture.get();
            } else {
                isLeavable = getArguments().getBoolean(ARG_GROUP_HAS_MESSAGES);
            }
        } catch (InterruptedException e) {
            isLeavable = false;
        } catch (ExecutionException e) {
            isLeavable = false;
        }
        return isLeavable;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // getItemAtPosition on the ListView, rather than on the adapter, accounts for the header
        // offset in position.
        Widget widget = (Widget) l.getItemAtPosition(position);
        ActivityHelper.openWidget(getActivity(), widget, groupId);
    }

    private String getTopic() {
        return topicEditText.getText().toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume because onPause clears the controller's current group id.
        loadGroup();
        // New listener instances are made on each resume; onPause removes exactly these
        // references.
        chatListener = new GroupWallContactListener(this);
        conversationListener = new GroupWallChatEventListener(this);
        client.getNetworkController().addListener(chatListener);
        client.getCredentialControl().addListener(conversationListener);
        refreshView();
        sessionRegistry.addListener(this);
    }

    private void loadGroup() {
        groupId = getArguments().getString(CONTACT_ID);
        final GroupChatController controller = (GroupChatController) client.getCredentialControl();
        controller.setCurrentGroupId(groupId);
        groupChat = client.getNetworkController().getContact(groupId);
    }

    @Override
    public void onPause() {
        // Undoes each registration from onResume, and clears the current group id that loadGroup
        // set.
        client.getNetworkController().removeListener(chatListener);
        client.getCredentialControl().removeListener(conversationListener);
        ((GroupChatController)client.getCredentialControl()).setCurrentGroupId(null);
        sessionRegistry.removeListener(this);
        super.onPause();
    }

    /**
     * Does nothing until widgets are loaded and the fragment is attached. The first call creates
     * the adapter and restores the saved scroll once; later calls clear the adapter and re-add
     * every widget.
     */
    final void updateWidgetList() {
        if (widgets == null) {
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (widgetAdapter == null) {
            widgetAdapter = new WidgetAdapter(activity);
            for (Widget widget : widgets) {
                widgetAdapter.add(widget);
            }
            widgetList.setAdapter(widgetAdapter);
            if (listState != null) {
               widgetList.onRestoreInstanceState(listState);
               listState = null;
            }
        } else {
            widgetAdapter.clear();
            for (Widget widget : widgets) {
                widgetAdapter.add(widget);
            }
            widgetAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With the group known, it syncs the mute toggle, the members and the widgets. Without it,
     * only the member spinner is shown.
     */
    final void refreshView() {
        if (groupChat != null) {
            topicRow.setEnabled(true);

            // The listener is detached first so that setChecked does not fire it and send a mute
            // change.
            muteToggle.setOnCheckedChangeListener(null);
            muteToggle.setChecked(!groupChat.isHidden());
            muteToggle.setOnCheckedChangeListener(new GroupWallCheckedChangeListener(this));
            updateMembers(false);
            if (getActivity() == null) {
                return;
            }
            if (widgets != null) {
                // A loaded but empty list hides emptyText before the adapter is rebound.
                if (widgets.size() == 0) {
                    emptyText.setVisibility(View.GONE);
                }
                updateWidgetList();
            } else {
                // A still-running load is cancelled, so only the new task delivers results.
                if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                    loadTask.cancel(true);
                }
                loadTask = new GroupWallLoadTask(this);
                loadTask.execute();
            }
        } else {
            updateMembers(true);
        }
    }

    /**
     * With hideMembers true it clears the row and shows only the spinner. With false it adds one
     * adapter view per participant straight into the container, with no recycling. If the
     * controller has no current conversation, the spinner stays visible and nothing is added.
     */
    void updateMembers(boolean hideMembers) {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        membersContainer.removeAllViews();
        memberSpinner.setVisibility(hideMembers ? View.VISIBLE : View.GONE);
        if (!hideMembers) {
            final GroupWallItemClickListener recentContactListener = new GroupWallItemClickListener(this, activity);
            final Conversation chat = ((GroupChatController) client.getCredentialControl()).getCurrentGroupChat();
            if (chat == null) {
                memberSpinner.setVisibility(View.VISIBLE);
                return;
            }
            memberAdapter = new ContactSuggestionAdapter(activity, chat.getParticipantList(), recentContactListener, sessionRegistry);

            for (int i = 0; i < memberAdapter.getCount(); i++) {
                membersContainer.addView(memberAdapter.getView(i, null, membersContainer));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (widgets != null) {
            // The bundle needs an ArrayList, so the list is reused when it already is one and
            // copied otherwise.
            final ArrayList<Widget> arrayList = (widgets instanceof ArrayList) ? (ArrayList<Widget>) widgets : new ArrayList<Widget>(widgets);
            outState.putParcelableArrayList(BUNDLE_WIDGET_LIST, arrayList);
        }
        if (widgetList != null) {
            outState.putParcelable(BUNDLE_LIST_INSTANCE, widgetList.onSaveInstanceState());
        }
        // Stored as a plain string without spans; onCreateView converts it back to smiley spans.
        outState.putString(BUNDLE_GROUP_TOPIC, getTopic());
        outState.putCharSequence(BUNDLE_ORIGINAL_TOPIC, originalTopic);

        // The cursor and focus are restored in onCreateView, and focus also triggers the delayed
        // runnable there.
        outState.putInt(BUNDLE_TOPIC_CURSOR_POSITION, topicEditText.getSelectionStart());
        outState.putBoolean(BUNDLE_TOPIC_FOCUS_STATE, topicEditText.hasFocus());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.muteItem:
                // Tapping the row toggles the switch, which fires whatever change listener
                // refreshView attached.
                muteToggle.toggle();
                break;
            case R.id.addButton:
                final Conversation chat = ((GroupChatController) client.getCredentialControl()).loadCurrentGroupChat(false);
                if (chat != null) {
                    // The currently logged in user is part of the group; leave them out of the selection.
                    Vector participants = new Vector<String>(chat.getParticipantList());
                    participants.remove(UserUtils.loadUserId());
                    // The current members are passed as the already-selected set;
                    // handleSelectionResult later subtracts that original set from the result.
                    ActivityHelper.openContactSelectionForResult(getActivity(), new HashSet<String>(participants), RC_SELECT_CONTACTS, "From group options screen");
                }
                break;
        }
    }

    /**
     * Drops the runnable when the fragment is detached or the activity is finishing, so late
     * callbacks do nothing.
     */
    void runOnUiThread(final Runnable runnable) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(runnable);
    }

    @Override
    public final void onImageUpdated(String id) {
        runOnUiThread(new GroupWallRefreshRunnable(this));
    }

    @Override
    public final void onImageInvalidated(final String id) {

    }

    @SuppressWarnings("unchecked")
    public final void handleSelectionResult(final Intent data) {
        // Both extras must be present in the result intent.
        final Set<String> original = (Set<String>) data.getSerializableExtra(PARAM_ORIGINAL_SELECTED_CONTACTS);
        final Set<String> result = (Set<String>) data.getSerializableExtra(RESULT_SELECTED_CONTACTS);

        // keep only the newly selected contacts
        result.removeAll(original);

        // Registered with the network controller before the check starts, so callbacks raised by
        // the check can reach it.
        final GroupContactSessionHelper capabilitiesHelper = new GroupContactCapabilitiesHelper(this, getActivity(), result);
        client.getNetworkController().addListener(capabilitiesHelper);
        capabilitiesHelper.startCapabilitiesCheck(result);
    }

    /**
     * Sends an update only when three conditions hold. The smiley-expanded text must differ from
     * the expanded original (a null original counts as empty). The trimmed text must be non-empty.
     * The span-converted text must differ from the conversation's stored name. For example, a
     * topic cleared to spaces differs from the original but trims to empty, so nothing is sent.
     */
    public final void saveTopic() {
        // Save topic if it was changed
        String value = getTopic();
        String currentValue = textFormatter.expandSmileys(value).toString();
        CharSequence originalTopicToUse = "";
        if (originalTopic != null) {
            originalTopicToUse = originalTopic;
        }
        String originalValue = textFormatter.expandSmileys(originalTopicToUse).toString();

        // compare the text
        if (!currentValue.equals(originalValue)) {
            value = value.trim();
            if (StringUtils.isNotEmpty(value)) {
                final Conversation chat = ((GroupChatController) client.getCredentialControl()).getCurrentGroupChat();
                if (chat != null) {
                    String previousValue = chat.getName2();
                    //conversion into SmileySpan to better compare
                    value = textFormatter.toSmileySpans(value).toString();
                    if (!value.equals(previousValue)) {
                        // A blank previous name is logged as "set", and anything else as
                        // "changed".
                        final boolean setNew = StringUtils.isBlank(previousValue);
                        final EventParams logparams = new EventParams();
                        logparams.put("type", setNew ? "set" : "changed");
                        logparams.put("source", "group options screen");
                        FlurryLogger.getInstance().logEventWithParams(FlurryLogger.EventType.TOPIC_CHANGED, logparams);
                        // actually save
                        client.getCredentialControl().updateGroupChat(groupId, GroupChat.Type.TOPIC, value);
                    }
                }
            }
        }
    }

    //region Leave Dialog
    public static class LeaveDialogFragment extends DialogFragment {

        /**
         * The group id goes into the dialog's arguments under the same CONTACT_ID key, so it
         * survives dialog recreation.
         */
        public static void showLeaveDialog(FragmentManager fragmentManager, String groupId) {
            LeaveDialogFragment dialog = new LeaveDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString(CONTACT_ID, groupId);
            dialog.setArguments(bundle);
            dialog.show(fragmentManager, "DIALOG_CONFIRM_LEAVE");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The yes and no buttons each get a listener built with this dialog.
            return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_group_chat_options_leave_confirm_title)
                .setMessage(R.string.dialog_group_chat_options_leave_confirm_message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new GroupLeaveConfirmListener(this))
                .setNegativeButton(android.R.string.no, new GroupLeaveCancelListener(this))
                .create();
        }
    }
    //endregion
}

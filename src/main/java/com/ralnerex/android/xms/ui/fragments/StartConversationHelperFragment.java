/*
 * A retained helper fragment with no UI that starts a conversation with the selected contacts. It
 * can carry text or an image or video that was shared into the host activity's intent. For one
 * contact it checks media capability and sends at once. For several contacts it parks the content
 * and hands the set to the session helper for a capabilities check, and createGroup asks for a new
 * group chat. onEvent records the created group's name and sends the parked content when that
 * group's conversation arrives. Each step stores a State and posts it to the UI thread through
 * StartConversationStateRunnable.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.commons.MediaType;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.helpers.ChatHelper;
import com.ralnerex.android.xms.helpers.ChatMediaDataProvider;
import com.ralnerex.android.xms.helpers.GroupContactSessionHelper;
import com.ralnerex.android.db_browser.ProgressDialogFragment;
import com.ralnerex.sdk.control.ChatControl;
import com.ralnerex.sdk.control.ChatEventListener;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.events.GroupChatEvent;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.GroupChat;
import com.ralnerex.sdk.model.PresenceUtil;
import com.ralnerex.util.Log2;

import java.util.Set;
import java.util.Vector;

public class StartConversationHelperFragment extends Fragment implements ChatEventListener {
    static final String TAG = StartConversationHelperFragment.class.getSimpleName();

    /**
     * When shared text or media is being sent the dialog uses one message string, otherwise the
     * other.
     */
    final void showProgressDialog() {
        progressDialog = ProgressDialogFragment.newInstance(mediaUri != null || sharedText != null
                ? getString(2131165652) : getString(2131165790));
        progressDialog.show(getFragmentManager(), "start_conversation_progress_dialog");
    }

    /**
     * The listener is added before createGroup so the GROUP_CREATION_OK event is not missed.
     * onEvent removes it on the new conversation or on failure.
     */
    final void createGroup(final Set<String> selectedContacts) {
        Log2.debug(TAG, "createGroup with selectedContacts: " + selectedContacts);
        // The group is named from the selected contacts' names.
        final String groupName = XmsControl.getInstance().getSessionHelper().getContactNamesText(selectedContacts, true);
        final ChatControl chatControl = getGroupController();
        chatControl.addListener(this);
        setState(StartConversationHelperFragment.State.SENDING);
        chatControl.createGroupChat(groupName, "", new Vector<String>(selectedContacts), true);
    }

    /**
     * The field is cleared after dismissing, so a second call does nothing.
     */
    final void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public static StartConversationHelperFragment newInstance() {
        final StartConversationHelperFragment fragment = new StartConversationHelperFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance is retained so the state, the pending content and the listener registration
        // survive configuration changes while a group is being created.
        setRetainInstance(true);

        state = StartConversationHelperFragment.State.IDLE;
        groupSessionHelper = new StartConversationSessionHelper(this, getActivity());
        sharedText = null;

        // check if there is an intent for sending a message
        Intent intent = getActivity().getIntent();
        String type = intent.getType();
        Bundle bundle = intent.getExtras();

        // The shared content is cleared first and then filled from the launching intent. For
        // example, text/plain with EXTRA_TEXT sets sharedText, and image/jpeg with EXTRA_STREAM
        // sets mediaUri and IMAGE. A stream of any other type sets mediaUri but leaves mediaType
        // null, so startNewConversation sends no media.
        mediaUri = null;

        if (intent.hasExtra(Intent.EXTRA_TEXT) || intent.hasExtra(Intent.EXTRA_STREAM)) {
            if ("text/plain".equals(type)) {
                // text can be retrieved from the extras
                sharedText = bundle.getString(Intent.EXTRA_TEXT);
            } else {
                final Parcelable extra = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (extra == null) {
                    // take the text if any
                    if (bundle != null) {
                        sharedText = bundle.getString(Intent.EXTRA_TEXT);
                    }
                } else {
                    // The image check comes first, so a type that contains both words counts as
                    // IMAGE.
                    if (type != null && (type.indexOf("image") != -1 || type.indexOf("video") != -1)) {
                        if (type.indexOf("image") != -1) {
                            mediaType = MediaType.IMAGE;
                        } else {
                            mediaType = MediaType.VIDEO;
                        }
                    }
                    mediaUri = (Uri) extra;
                }
            }
        }
    }

    /**
     * Group creation, text sending and listener registration for chat events all go through this
     * controller.
     */
    static ChatControl getGroupController() {
        return XmsControl.getInstance().getClient().getCredentialControl();
    }

    protected static ContactControl getMessageController() {
        return XmsControl.getInstance().getClient().getNetworkController();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // An IllegalStateException from these calls is swallowed so that destroying the fragment
        // does not fail on it.
        try {
            final XmsControl control = XmsControl.getInstance();
            control.getClient().getCredentialControl().removeListener(this);
            control.getClient().getNetworkController().removeListener(groupSessionHelper);
        } catch (IllegalStateException e) {
            /* ignored */
        }
    }

    /**
     * The field is always updated. The UI runnable is posted only while an activity is attached
     * and not finishing.
     */
    private synchronized void setState(final StartConversationHelperFragment.State state) {
        this.state = state;
        final FragmentActivity hostActivity = getActivity();
        if (hostActivity != null && !hostActivity.isFinishing()) {
            hostActivity.runOnUiThread(new StartConversationStateRunnable(this, state));
        }
    }

    protected final FragmentActivity getHostActivity() {
        return getActivity();
    }

    protected final void cancelSending() {
        setState(StartConversationHelperFragment.State.CANCELED);
    }

    /**
     * Returns true when sending or group creation has started. It returns false for an empty
     * selection or when a single contact lacks the needed capability.
     */
    public final boolean startNewConversation(final Set<String> selectedSet) {
        boolean success;
        Log2.debug(TAG, "startNewConversation with: " + selectedSet);

        ChatMediaDataProvider mediaProvider;
        if (mediaUri != null && mediaType != null) {
            // VIDEO maps to provider type 3; any other media type maps to 1.
            final int type = mediaType == MediaType.VIDEO ? 3 : 1;
            mediaProvider = new ChatMediaDataProvider(getActivity(), mediaUri, type, true);
        } else {
            mediaProvider = null;
        }

        if (!selectedSet.isEmpty()) {
            setState(StartConversationHelperFragment.State.SENDING);
            if (selectedSet.size() > 1) {
                // multi-select: keep the content until the group exists
                pendingSendParams = new Object[2];
                pendingSendParams[StartConversationHelperFragment.SendParametersOnHold.MESSAGE_CONTENT.ordinal()] = sharedText;
                pendingSendParams[StartConversationHelperFragment.SendParametersOnHold.MEDIA_CONTENT.ordinal()] = mediaProvider;
                groupSessionHelper.startCapabilitiesCheck(selectedSet);
                success = true;
            } else {
                // A value of -1 means no capability is required. Provider capacities 1, 2 and 3
                // map to the bits 1, 2 and 4. For example, capacity 3 requires bit 4, and a single
                // contact without it gets the not-supported toast and a CANCELED state.
                long capabilities = -1;

                if (mediaProvider != null) {
                    switch (mediaProvider.getCapacity()) {
                        case 1:
                            capabilities = 1L;
                            break;

                        case 2:
                            capabilities = 2L;
                            break;

                        case 3:
                            capabilities = 4L;
                            break;

                        default:
                            capabilities = -1;
                            break;
                    }
                }

                // The set has exactly one element in this branch.
                final String contactId = selectedSet.iterator().next();
                final Contact contact = getMessageController().getContact(contactId);
                // Group chats skip the capability check.
                if (capabilities != -1 && !contact.isGroupChat() && !PresenceUtil.hasCapability(contact, capabilities)) {
                    AndroidUtils.showToast(getActivity(), getString(R.string.not_supported_decline));
                    setState(StartConversationHelperFragment.State.CANCELED);
                    success = false;
                } else {
                    // A group name is passed only when the single selection is a group chat.
                    sendMessage(contact.isGroupChat() ? ChatHelper.getGroupName(contact.getContactId()) : null, contactId, sharedText, mediaProvider);
                    success = true;
                }
            }
        } else {
            // An empty selection only shows a toast; the state is left unchanged.
            AndroidUtils.runToast(getActivity(), getString(R.string.no_contacts_selected), Toast.LENGTH_SHORT, true);
            success = false;
        }

        return success;
    }

    @Override
    public final void onEvent(final ChatEvent chatEvent) {
        // Events must come in order. GROUP_CREATION_OK stores the group name first, and only a
        // GROUP_NEW_CONVERSATION carrying that name proceeds. If the conversation event arrived
        // first, pendingGroupId would not match and the content would not be sent. Conversations
        // of other groups are ignored.
        if (ChatEvent.Type.GROUP_CREATION_OK.equals(chatEvent.getType())) {
            final GroupChatEvent gce = (GroupChatEvent) chatEvent;
            pendingGroupId = gce.getGroupName();
        } else if (ChatEvent.Type.GROUP_NEW_CONVERSATION.equals(chatEvent.getType()) && ((GroupChatEvent) chatEvent).getGroupName().equals(pendingGroupId)) {
            // The listener is removed only once the matching conversation arrives.
            getGroupController().removeListener(this);
            GroupChat gc = (GroupChat) chatEvent.getData();
            // sendMessage clears pendingSendParams, so a repeated event neither sends again nor
            // reopens the chat.
            if (pendingSendParams != null) {
                sendMessage(gc.getConversationId(), gc.getGroupId(), (String) pendingSendParams[StartConversationHelperFragment.SendParametersOnHold.MESSAGE_CONTENT.ordinal()], (ChatMediaDataProvider) pendingSendParams[StartConversationHelperFragment.SendParametersOnHold.MEDIA_CONTENT.ordinal()]);
            }
        } else if (ChatEvent.Type.GROUP_CREATION_FAIL.equals(chatEvent.getType())) {
            // Failure resets the state to IDLE rather than CANCELED, drops the listener and shows
            // a toast.
            pendingGroupId = null;
            setState(StartConversationHelperFragment.State.IDLE);
            getGroupController().removeListener(this);
            AndroidUtils.showToast(getActivity(), R.string.group_updated_fail);
        }
    }

    /**
     * Pending content is cleared before sending. Media takes priority and carries the text with
     * it; text alone goes through the group controller; with neither, the chat is only opened. The
     * app context is used when the fragment is detached, and the state always ends as DONE.
     */
    private void sendMessage(final String groupName, final String conversationId, final String sharedText, final ChatMediaDataProvider mediaProvider) {
        pendingSendParams = null;
        if (mediaProvider != null) {
            XmsControl.getInstance().getSessionHelper();
            ChatHelper.sendMediaMessage(groupName, null, conversationId, sharedText, mediaProvider);
        } else if (sharedText != null) {
            getGroupController().sendTextMessage(groupName, conversationId, sharedText);
        }
        final Context context = getActivity();
        ActivityHelper.openChatWithFlag(context == null ? XmsControl.getInstance().getAppContext() : context, conversationId, true);
        setState(StartConversationHelperFragment.State.DONE);
    }

    /**
     * The session helper receives this fragment in onCreate and is removed from the network
     * controller in onDestroy.
     */
    private GroupContactSessionHelper groupSessionHelper;
    private MediaType mediaType;
    String sharedText;
    Uri mediaUri;
    ProgressDialogFragment progressDialog;

    /**
     * Written only through setState, which is synchronized and also posts the value to the UI.
     */
    private StartConversationHelperFragment.State state;
    /**
     * The name from GROUP_CREATION_OK; it is used to match the later GROUP_NEW_CONVERSATION event.
     */
    private String pendingGroupId;
    /**
     * Holds two slots, text and media provider, while a group is being created.
     */
    private Object[] pendingSendParams;

    /**
     * The constants' ordinals are the indexes into pendingSendParams, so their order and count
     * must match that two-slot array.
     */
    enum SendParametersOnHold {
      MESSAGE_CONTENT, MEDIA_CONTENT;
    }

    public enum State {
      IDLE, SENDING, CANCELED, DONE;
    }
}

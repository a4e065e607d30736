/*
 * Shows and drives one conversation, chosen by the "CONTACT_ID" intent extra, and turns SDK events
 * into changes on screen. onCreate wires the views and helpers and reads the intent. onResume
 * starts a scheduler and registers with the contact controller, the group chat controller and the
 * event bus, then starts the history load and the mark-read task; onPause undoes each step and
 * stores the draft. Chat events for other conversations go into pendingMessages and are shown one
 * at a time in a sliding panel. Typing signals come from afterTextChanged and a periodic task,
 * while updateContactStatus turns contact flags into banner, button and input states.
 */
package com.ralnerex.android.xms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ralnerex.android.cobranding.ActivationFlag;
import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.commons.ImageUtils;
import com.ralnerex.android.sync.Clock;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.GroupChatController;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.StampInfo;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.adapters.AttachedValueHolder;
import com.ralnerex.android.xms.adapters.ChatAdapter;
import com.ralnerex.android.xms.adapters.SmileySelectionListener;
import com.ralnerex.android.xms.adapters.StickerSelectionListener;
import com.ralnerex.android.xms.forwarding.SmsForwarding;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.helpers.ChatHelper;
import com.ralnerex.android.xms.helpers.ChatMediaDataProvider;
import com.ralnerex.android.xms.helpers.EmailShareHelper;
import com.ralnerex.android.xms.helpers.GroupContactSessionHelper;
import com.ralnerex.android.xms.helpers.ScreenStateMonitor;
import com.ralnerex.android.xms.helpers.ShortcutInstaller;
import com.ralnerex.android.xms.helpers.TaggedItem;
import com.ralnerex.android.xms.helpers.ViewAnimator;
import com.ralnerex.android.xms.helpers.ViewAnimatorListener;
import com.ralnerex.android.xms.helpers.ZeroTimestamp;
import com.ralnerex.android.xms.helpers.chatbottompanel.AttachmentPanel;
import com.ralnerex.android.xms.helpers.chatbottompanel.ChatBottomPanelEvent;
import com.ralnerex.android.xms.helpers.chatbottompanel.ChatBottomPanelHelper;
import com.ralnerex.android.xms.helpers.chatbottompanel.ChatBottomPanelHelper.PanelType;
import com.ralnerex.android.xms.notification.NotificationControl;
import com.ralnerex.android.xms.smiley.SmileyManager;
import com.ralnerex.android.xms.ui.base.AbstractXMSListActivity;
import com.ralnerex.android.xms.ui.dialog.AlertDialogFragment;
import com.ralnerex.android.xms.ui.location.activity.XMSAbstractMapActivity;
import com.ralnerex.android.xms.ui.view.AvatarImageView;
import com.ralnerex.android.xms.ui.view.GroupWallActivity;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.control.ChatEventListener;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.control.ContactEventListener;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.events.GroupChatEvent;
import com.ralnerex.sdk.events2.BusProvider;
import com.ralnerex.sdk.events2.UserUtils;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.ContactField;
import com.ralnerex.sdk.model.ForwardedContactChatMessage;
import com.ralnerex.sdk.model.GroupChat;
import com.ralnerex.sdk.model.LocationChatMessage;
import com.ralnerex.sdk.model.MediaChatMessage;
import com.ralnerex.sdk.model.PresenceField;
import com.ralnerex.sdk.model.PresenceUtil;
import com.ralnerex.sdk.model.StickerChatMessage;
import com.ralnerex.sdk.model.Sticker;
import com.ralnerex.sdk.model.Timestamped;
import com.ralnerex.sdk.model.Widget;
import com.ralnerex.sdk.model.WidgetChatMessage;
import com.ralnerex.util.EventParams;
import com.ralnerex.util.Log2;
import com.ralnerex.util.RingBuffer;
import com.ralnerex.util.StringUtils;
import com.ralnerex.util.TaskExecutor;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

/**
 * The activity is its own text watcher, click, focus and scroll listener, smiley and sticker
 * receiver, panel-animation listener and chat event listener. This single instance is what
 * onResume registers with the group chat controller and what onPause removes again.
 */
public class ChatActivity extends AbstractXMSListActivity implements TextWatcher, View.OnClickListener,
  View.OnFocusChangeListener, AbsListView.OnScrollListener, SmileySelectionListener, StickerSelectionListener,
  ViewAnimatorListener, ChatEventListener {

    static final String TAG = ChatActivity.class.getSimpleName();
    static final String LOG_TAG = TAG;

    /**
     * In afterTextChanged, a typing session re-sends setDisappearingMode(true) only when more than
     * 25500 ms have passed since the last one. For example, a first signal at 0 s and a keystroke
     * at 26 s gives 26000 > 25500, so a second signal goes out; a keystroke at 20 s sends nothing.
     */
    private static final long IDLE_TIMEOUT = 25500L;

    /**
     * Bundle key for the new-message panel's contact id. onSaveInstanceState writes it only while
     * the panel is visible, and onCreate re-queues the message when the key is present.
     */
    private static final String NEW_MESSAGE_CONTACT_ID = "NEW_MESSAGE_CONTACT_ID";

    private static final String NEW_MESSAGE_CONTENT = "NEW_MESSAGE_CONTENT";

    private static final String NEW_MESSAGE_SENDER_NAME = "NEW_MESSAGE_SENDER_NAME";

    /**
     * Bundle key for lastContactState. Restoring it lets updateContactStatus see an unchanged
     * state and show the banner without animating it again.
     */
    private static final String LAST_CONTACT_STATE = "LAST_CONTACT_STATE";

    /**
     * Bundle key for firstVisibleItem. onRestoreInstanceState reads it back with -1 as the
     * default.
     */
    private static final String FIRST_VISIBLE_ITEM = "FIRST_VISIBLE_ITEM";

    /** no remembered scroll position */
    private static final int SHOULD_NOT_SCROLL_TO_BOTTOM = -1;

    /** interval of the typing task [sec] */
    private static final int CHAT_REFRESH_RATE = 5;

    /**
     * Item ids of the message context menu; onCreateContextMenu adds them and
     * onContextItemSelected dispatches on them.
     */
    private static final int CONTEXT_MENU_COPY = 10;

    private static final int CONTEXT_MENU_RESEND = 11;

    private static final int CONTEXT_MENU_CANCEL = 12;

    private static final int CONTEXT_MENU_DELETE = 13;

    private static final int CONTEXT_MENU_FORWARD = 14;

    /**
     * Ids for the managed-dialog API (showDialog / onCreateDialog); DIALOG_ATTACH is built by the
     * attachment panel rather than here.
     */
    private static final int DIALOG_RESEND = 1;

    private static final int DIALOG_ANONYMOUS_SEND = 2;

    private static final int DIALOG_ATTACH = 24;

    /**
     * Banner states computed by updateContactStatus; they also choose what primaryButton and
     * secondaryButton do in onClick. State 0 keeps the top banner hidden.
     */
    private static final int STATE_NORMAL = 0;

    private static final int STATE_ARCHIVED = 1;

    private static final int STATE_FAVOURITE = 2;

    private static final int STATE_BLOCKED = 3;

    private static final int STATE_PHONE_ONLY = 4;

    /**
     * Request codes matched in onActivityResult. Only REQUEST_EXPORT_CONVERSATION is handled
     * whatever the result code is; all the others need RESULT_OK.
     */
    private static final int REQUEST_ADD_PARTICIPANTS = 1;

    private static final int REQUEST_NEW_GROUP = 3;

    private static final int REQUEST_MEDIA = 4;

    private static final int REQUEST_LOCATION = 5;

    private static final int REQUEST_SEND_CONTACT = 6;

    private static final int REQUEST_EXPORT_CONVERSATION = 7;

    /**
     * For both photo and video capture, onActivityResult passes "requestCode equals the ORIGINAL
     * code" as a boolean to the attachment panel, so each ORIGINAL/CROP pair shares one branch.
     */
    private static final int REQUEST_PHOTO_CAPTURE_ORIGINAL = 11;

    private static final int REQUEST_PHOTO_CAPTURE_CROP = 12;

    private static final int REQUEST_VIDEO_CAPTURE_ORIGINAL = 13;

    private static final int REQUEST_VIDEO_CAPTURE_CROP = 14;

    /**
     * Registered with the contact controller in onResume and removed in onPause, so presence
     * updates reach this screen only while it is resumed.
     */
    private final ContactEventListener presenceListener = new ChatContactEventListener(this);

    /**
     * FIFO queue of String[3] {contactId, content, sender} for messages from other conversations.
     * Entries are added at the front and shown from the back. Every access synchronizes on this
     * object.
     */
    private final RingBuffer pendingMessages = new RingBuffer();

    /**
     * May be injected through the protected constructor, but onCreate always replaces it with a
     * helper built from the saved state.
     */
    ChatBottomPanelHelper bottomPanelHelper;

    ChatAdapter messageAdapter;

    EditText inputField;

    TextView titleView;

    ViewAnimator topBanner;

    /**
     * Made anew in each onResume and shut down in onPause. Every schedule call first checks
     * isShutdown, so a paused activity schedules no new hide or typing task.
     */
    ScheduledExecutorService scheduler;

    /**
     * Kept so onPause can flag and cancel a history load that is still running.
     */
    ChatLoadTask loadTask;

    private TextView subtitleView;

    private View bottomPanel;

    private long createdTime;

    private ImageButton attachButton;

    private ImageButton emoticonButton;

    private Button sendButton;

    /**
     * Captured in onCreateOptionsMenu; until then it is null and updateMenuItems does nothing.
     */
    private Menu optionsMenu;

    /**
     * Set by refreshCobranding only for SMS contacts and applied to the cobranding menu item in
     * updateMenuItems.
     */
    private Drawable cobrandingIcon;

    private ScreenStateMonitor sessionHelper;

    private TextView statusText;

    private TextView detailText;

    private Button primaryButton;

    private Button secondaryButton;

    /**
     * Sliding panel for messages from other conversations; its hide callback (onHidden) advances
     * pendingMessages.
     */
    private ViewAnimator newMessagePanel;

    /**
     * Message from another conversation that was last received or restored. It is saved in the
     * bundle while the panel is visible, and its contact is the fallback target when the panel is
     * tapped with an empty queue.
     */
    private String newMessageContactId;

    private String newMessageContent;

    private String newMessageSender;

    /** messages newer than this need a confirmation before resending [msec] */
    long lastResendTime;

    /**
     * Non-null while a typing session is running; afterTextChanged uses this to tell a first
     * keystroke from a later one.
     */
    private ScheduledFuture<?> typingTask;

    /**
     * Time the last setDisappearingMode(true) was sent; compared with IDLE_TIMEOUT to space out
     * repeated signals.
     */
    private long lastTypingSent;

    /** time of the last typing in the input field */
    long lastTypingTime;

    /**
     * Set when XmsControl is unavailable in onCreate; from then on the lifecycle methods skip all
     * SDK work, because the views and helpers were never created.
     */
    private boolean sdkUnavailable;

    /**
     * Last banner state shown. updateContactStatus animates the banner only when the new state
     * differs from this value.
     */
    private int lastContactState;

    // restored state
    String contactId;

    /**
     * Message chosen by the most recent context menu; read by onContextItemSelected and
     * resendSelected.
     */
    private ChatMessage selectedMessage;

    /**
     * Pending delayed presence update from showContactPresence; at most one is kept, because each
     * call cancels the previous one first.
     */
    ScheduledFuture<?> hideTask;

    boolean initialLoad;

    // the remembered first visible item of the chat list
    private int firstVisibleItem = SHOULD_NOT_SCROLL_TO_BOTTOM;

    /**
     * Leaves the panel helper null; onCreate creates the real one.
     */
    public ChatActivity() {
        this(null);
    }

    /**
     * Lets a subclass supply a panel helper, though onCreate still overwrites this field.
     */
    protected ChatActivity(final ChatBottomPanelHelper newBottomPanelHelper) {
        this.sdkUnavailable = false;
        this.initialLoad = true;
        this.bottomPanelHelper = newBottomPanelHelper;
    }

    /** Removes the unsupported participants and tells the user which ones they were. */
    Set<String> removeUnsupportedParticipants(final Set<String> participants, final Set<String> unsupported) {
        // Changes the given participants set in place and returns that same set. Names are
        // collected in a HashSet, so two ids with the same display name appear once in the toast,
        // in no fixed order. Example: participants {a,b,c} and unsupported {c} give a toast with
        // c's name and the result {a,b}. With an empty unsupported set nothing is shown and the
        // set is returned unchanged.
        if (!unsupported.isEmpty()) {
            final Set<String> names = new HashSet<String>();
            for (String participantId : unsupported) {
                names.add(XmsControl.getInstance().getClient().getNetworkController().getDisplayName(participantId));
            }
            final String joinedNames = TextUtils.join(", ", names);
            AndroidUtils.showToast(getApplicationContext(),
              getString(R.string.group_unsupported_contacts) + ": " + joinedNames);
            participants.removeAll(unsupported);
        }
        return participants;
    }

    /**
     * Hides the list's empty view and detaches it; does nothing when none is attached.
     */
    void removeEmptyView(final ListView listView) {
        if (listView.getEmptyView() != null) {
            Log2.debug(TAG, "removing emptyView...");
            listView.getEmptyView().setVisibility(View.GONE);
            listView.setEmptyView(null);
        }
    }

    /** Shows the contact's presence, after the contact's delay if there is one. */
    void showContactPresence(final Contact contact) {
        // Cancels any earlier delayed update so only one stays pending. A contact whose
        // getRemainingTime is over 100 ms gets the "checking" subtitle now and the real presence
        // after that delay. Example: 2500 ms shows "checking" and runs UiThreadUpdateTask 2.5 s
        // later. A null contact or a delay of 100 ms or less updates the subtitle at once. If the
        // scheduler is shut down, no task is scheduled and the "checking" text stays.
        cancelHideTask();
        boolean delayed = false;
        long delay = 0L;
        if (contact != null) {
            delay = contact.getRemainingTime();
            if (delay > 100L) {
                delayed = true;
            }
        }
        if (delayed) {
            setSubtitle(getString(R.string.presence_checking));
            hideTask = scheduler.isShutdown() ? null
              : scheduler.schedule(new UiThreadUpdateTask(this, contact), delay, TimeUnit.MILLISECONDS);
        } else {
            updateSubtitle(contact);
        }
    }

    /**
     * Does nothing for an unknown id. Otherwise it posts the contact's resolved name as a notice,
     * shows the emoticons panel only for non-SMS contacts, refreshes the presence subtitle and,
     * when asked, the status banner.
     */
    void setTypingIndicator(final String id, final boolean updateStatus) {
        final Contact contact = findContact(id);
        if (contact != null) {
            showNotice(XmsControl.getInstance().getClient().getNetworkController().resolveDisplayName(contact));
            bottomPanelHelper.getEmoticonsPanel().setVisible(!contact.isSms());
            // while the contact types, the typing text stays until its time runs out
            showContactPresence(contact);
            if (updateStatus) {
                updateContactStatus(contact);
            }
        }
    }

    /**
     * Adds the participants to the open conversation, using contactId as the group id.
     */
    void inviteParticipants(final Set<String> participants) {
        XmsControl.getInstance().getClient().getCredentialControl()
          .addGroupParticipants(contactId, new Vector<String>(participants));
    }

    /** The participants less those whose capabilities changed during the check. */
    static Set<String> filterCapableContacts(final ChatActivity activity, final Set<String> participants, final Set<String> updatedContacts) {
        // Copies the input so the caller's set stays unchanged. Example: participants {a,b,c}
        // minus updated {b} gives {a,c}.
        final Set<String> capable = new HashSet<String>(participants);
        capable.removeAll(updatedContacts);
        return capable;
    }

    void startGroupChat(final Set<String> participants) {
        // The new group's name is built from the participants' names; the empty string and false
        // are passed as they stand to createGroupChat.
        final String groupName = XmsControl.getInstance().getSessionHelper().getContactNamesText(participants, true);
        XmsControl.getInstance().getClient().getCredentialControl()
          .createGroupChat(groupName, "", new Vector<String>(participants), false);
    }

    /**
     * Runs on whatever thread the chat controller calls back on, so every view change goes through
     * runOnUiThread runnables. The branches are tried in order, so a GroupChatEvent whose type
     * matches an earlier branch is handled there and never reaches the group branch.
     */
    @Override
    public final void onEvent(final ChatEvent e) {
        final ChatEvent event = e;
        // Sending slowed or resumed only shows or hides the connection bar.
        if (event.getType() == ChatEvent.Type.MESSAGE_SENDING_SLOWED) {
            setConnectionBarVisible(true, true);
        } else if (event.getType() == ChatEvent.Type.MESSAGE_SENDING_RESUMED) {
            setConnectionBarVisible(false, true);
        } else if (event.getType() == ChatEvent.Type.CHATMESSAGE_ADDED) {
            // message added public event
            final ChatMessage message = (ChatMessage) event.getData();
            // A message that is neither from nor to the open contact goes to the new-message
            // panel. A message for this conversation instead refreshes the contact, so its
            // presence and state are up to date.
            if (!contactId.equals(message.getFrom()) && !contactId.equals(message.getTo())) {
                final String participantId = message.getFrom();
                XmsControl.getInstance().getSessionHelper();
                if (!ChatHelper.shouldSuppressNotifications(message)) {
                    newMessageContactId = participantId;
                    newMessageContent = message.getMessage();
                    // The sender stays null for one-to-one messages. For group messages it becomes
                    // the first name of the original sender, and sendPendingMessage then shows it
                    // as "sender (conversation)".
                    newMessageSender = null;
                    final String senderId = message.getGroupOrigSenderId();
                    if (senderId != null) {
                        final ContactControl contactControl =
                          XmsControl.getInstance().getClient().getNetworkController();
                        newMessageSender = UserUtils.splitName(contactControl.getDisplayName(senderId)).firstName;
                    }
                    if (message instanceof MediaChatMessage) {
                        // show the "someone sent a photo" text
                        final MediaChatMessage mediaMessage = (MediaChatMessage) message;
                        // Media type 3 selects the audio text; any other media type selects the
                        // photo text.
                        int type = mediaMessage.getMediaType();
                        if (type == 3) {
                            newMessageContent = getString(R.string.chat_someone_sent_audio);
                        } else {
                            newMessageContent = getString(R.string.chat_someone_sent_photo);
                        }
                    } else if (message instanceof WidgetChatMessage) {
                        // Created widgets and changed widgets get different texts. Both are
                        // formatted with the sender (possibly null) and the widget name.
                        int resStringId = WidgetChatMessage.MessageType.CREATED == ((WidgetChatMessage) message)
                            .getMessageType()
                            ? R.string.sent_widget_message
                            : R.string.modified_widget_message;
                        newMessageContent =
                          getString(resStringId, newMessageSender, ((WidgetChatMessage) message).getWidget().getName());
                    } else if (message instanceof LocationChatMessage) {
                        newMessageContent = getString(R.string.chat_someone_sent_location);
                    } else if (message instanceof StickerChatMessage) {
                        newMessageContent = getString(R.string.chat_someone_sent_sticker);
                    } else if (message instanceof ForwardedContactChatMessage) {
                        newMessageContent = getString(R.string.chat_someone_sent_contact);
                    }

                    // Local copies are handed to the runnable, so the UI thread queues this
                    // event's values even if the fields are overwritten by the next event first.
                    final String oldContactId = newMessageContactId;
                    final String oldContent = newMessageContent;
                    final String oldSender = newMessageSender;
                    runOnUiThread(new ChatCallbackRunnable(this, oldContactId, oldContent, oldSender));
                }
            } else {
                XmsControl.getInstance().getClient().getNetworkController().refreshContact(contactId);
            }
        } else if (event.getType() == ChatEvent.Type.CHATMESSAGE_ADDED_PENDING) {
            final ChatMessage message = (ChatMessage) event.getData();
            // Only for pending messages from the open contact: if that contact is premium-locked,
            // the old update request is cleared and a fresh one is made.
            if (contactId.equals(message.getFrom())) {
                final ContactControl contactControl =
                  XmsControl.getInstance().getClient().getNetworkController();
                final Contact contact = contactControl.getContact(contactId);
                if (contact != null && isPremiumLocked(contact)) {
                    contactControl.clearUpdateRequest(contact);
                    contactControl.requestContactUpdate(contact);
                }
            }
        } else if (event.getType() == ChatEvent.Type.CHATMESSAGE_UPDATED) {
            XmsControl.getInstance().getClient().getNetworkController().refreshContact(contactId);
        } else if (event.getType() == ChatEvent.Type.CHATMESSAGE_BATCH_UPDATED) {
            // After a batch update the contact is always asked for an update; the old request is
            // cleared first only when the contact is premium-locked.
            final ContactControl contactControl =
              XmsControl.getInstance().getClient().getNetworkController();
            final Contact contact = contactControl.getContact(contactId);
            if (contact != null) {
                if (isPremiumLocked(contact)) {
                    contactControl.clearUpdateRequest(contact);
                }
                contactControl.requestContactUpdate(contact);
            }
        } else if (event.getType() == ChatEvent.Type.SMS_MESSAGE_SENDING_FAILED) {
            // show a user friendly error message
            final int errorCode = (Integer) event.getData();
            // Only error codes 519, 520 and 521 open the SMS error dialog, with the dispatcher's
            // message for that code as the detail; other codes are ignored here.
            if (519 == errorCode || 520 == errorCode || 521 == errorCode) {
                new AlertDialogFragment.Builder().setCancelable(false).setTitle(
                  R.string.dialog_sms_error_title).setMessage(R.string.dialog_sms_error_details).setDetailMessage(
                  XmsControl.getInstance().getEventDispatcher()
                    .getErrorMessageFor(errorCode, getString(R.string.chat_error_when_sending_sms)))
                  .create()
                  .show(getSupportFragmentManager(), "com.ralnerex.android.xms.ui.ChatActivity.DIALOG_SMS_ERROR");
            }
        } else if (e instanceof GroupChatEvent) {
            if (ChatEvent.Type.GROUP_NEW_CONVERSATION.equals(event.getType())) {
                // The name change is applied on the UI thread only when the event's group is the
                // open conversation.
                if (contactId.equals(((GroupChat) event.getData()).getGroupId())) {
                    final String newName = ((GroupChat) event.getData()).getName2();
                    runOnUiThread(new ContactNameRunnable(this, newName));
                }
            } else if (ChatEvent.Type.GROUP_PARTICIPANT_LEFT.equals(event.getType())) {
                // participant left group
                final String description = ((GroupChatEvent) e).getDescription();
                // The event description is compared with this conversation's group name; a match
                // for a known contact refreshes the chat on the UI thread.
                if (description != null && description.equals(ChatHelper.getGroupName(contactId))) {
                    final Contact contact = findContact(contactId);
                    if (contact != null) {
                        runOnUiThread(new ChatRefreshRunnable(this));
                    }
                }
            }
        }
    }

    /**
     * Must run fully before onResume uses messageAdapter, inputField and the panels; when the SDK
     * is missing it returns early and sdkUnavailable guards the later callbacks.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log2.debug(TAG, "onCreate() started :: Activity == " + this);

        // Stored before super.onCreate; onResume fills it only if it is still zero.
        createdTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        // XmsControl.getInstance throws IllegalStateException when the SDK is not set up; the
        // activity then opens the home screen and skips all view setup.
        try {
            XmsControl.getInstance();
        } catch (IllegalStateException exception) {
            // SDK not available: go home
            sdkUnavailable = true;
            ActivityHelper.openHome(this);
            return;
        }
        bottomPanelHelper = new ChatBottomPanelHelper(this, savedInstanceState);
        sessionHelper = new ScreenStateMonitor(this, new AdapterRefreshListener(this));
        bottomPanel = findViewById(R.id.chat_bottom_bar);
        inputField = (EditText) findViewById(R.id.input_field);
        inputField.setOnFocusChangeListener(this);
        inputField.setOnClickListener(this);
        inputField.addTextChangedListener(this);
        attachButton = (ImageButton) findViewById(R.id.send_attachment);
        attachButton.setOnClickListener(this);
        // Attach and emoticon buttons start disabled; updateContactStatus enables them from
        // canSendMessages once the contact is known.
        attachButton.setEnabled(false);
        emoticonButton = (ImageButton) findViewById(R.id.send_emoticon);
        emoticonButton.setOnClickListener(this);
        emoticonButton.setEnabled(false);
        sendButton = (Button) findViewById(R.id.send_button);
        sendButton.setOnClickListener(this);

        final View wrapper = findViewById(R.id.top_banner_wrapper);
        // Banner for the contact status; KeyboardPaddingListener receives its show and hide
        // callbacks.
        topBanner = new ViewAnimator(this, wrapper, R.anim.push_top_out, R.anim.push_top_in);
        topBanner.setListener(new KeyboardPaddingListener(this));

        statusText = (TextView) findViewById(R.id.status_text);
        detailText = (TextView) findViewById(R.id.detail_text);
        primaryButton = (Button) findViewById(R.id.status_add_button);
        primaryButton.setOnClickListener(this);
        secondaryButton = (Button) findViewById(R.id.status_block_button);
        secondaryButton.setOnClickListener(this);

        final View view = findViewById(R.id.new_message_panel);
        // The activity listens to this panel, so onHidden runs each time a shown message slides
        // out and the next queued one can appear.
        newMessagePanel = new ViewAnimator(this, view, R.anim.push_top_out, R.anim.push_top_in, 3000L);
        newMessagePanel.setListener(this);
        view.setOnClickListener(this);

        // Must come before the adapter is built, because ChatAdapter takes contactId.
        handleIntent(getIntent());

        messageAdapter = new ChatAdapter(this, contactId);
        setListAdapter(messageAdapter);
        getListView().setOnScrollListener(this);
        messageAdapter.registerDataSetObserver(new ChatDataObserver(this));
        // A message shown when the state was saved is queued again, since the save only stores it
        // while the panel is visible. A fresh start instead scrolls to the newest message.
        if (savedInstanceState != null) {
            newMessageContactId = savedInstanceState.getString(NEW_MESSAGE_CONTACT_ID);
            if (newMessageContactId != null) {
                newMessageContent = savedInstanceState.getString(NEW_MESSAGE_CONTENT);
                newMessageSender = savedInstanceState.getString(NEW_MESSAGE_SENDER_NAME);
                enqueueNewMessage(newMessageContactId, newMessageContent, newMessageSender);
            }
        } else {
            // scroll to the latest message
            messageAdapter.setScrollToBottom(true);
        }

        // The title is replaced by a custom view that holds titleView and subtitleView.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        final LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View actionBarView = factory.inflate(R.layout.action_bar_blue, null);
        titleView = (TextView) actionBarView.findViewById(R.id.chat_action_bar_title_text);
        subtitleView = (TextView) actionBarView.findViewById(R.id.chat_action_bar_subtitle_text);

        subtitleView.setSelected(true); // lets a long subtitle scroll (marquee)

        getSupportActionBar().setCustomView(actionBarView, new ActionBar.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        focusInput();
        // Long-pressing a list row opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
        Log2.debug(TAG, "onCreate() finished :: Activity == " + this);
    }

    private void focusInput() {
        inputField.requestFocus();
    }

    @Override
    protected final int getContentLayoutId() {
        return R.layout.chat;
    }

    @Override
    protected final int getListViewId2() {
        return R.id.chat_list;
    }

    /**
     * FROM_SHORTCUT is removed after it is logged, so a restart with the same intent does not
     * count the shortcut again. The contact lookup only feeds the debug log and is skipped without
     * the SDK.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryLogger.getInstance().startSession(this);
        FlurryLogger.getInstance().logEvent(FlurryLogger.EventType.ACT_CHAT);

        if (getIntent().getBooleanExtra("FROM_SHORTCUT", false)) {
            FlurryLogger.getInstance().logEvent(FlurryLogger.EventType.CONVERSATION_FROM_SHORTCUT);
            getIntent().removeExtra("FROM_SHORTCUT");
        }
        Contact contact = sdkUnavailable ? null : findContact(contactId);
        Log2.debug(TAG, new StringBuilder().append("Chat activity started with contact [").append(contactId).append(
          "]: ").append(contact != null ? contact.toDebugString() : "null").toString());
    }

    /**
     * Ends the analytics session begun in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        FlurryLogger.getInstance().endSession(this);
    }

    /**
     * Only records the new intent; onResume reads contactId from it again.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onNewIntent(final Intent intent) {
        handleIntent(intent);
    }

    /**
     * setIntent makes later getIntent calls in onStart and onResume see this intent. The intent
     * must carry extras, and "CONTACT_ID" among them is read as the conversation. An attached
     * widget is opened straight away.
     */
    private void handleIntent(final Intent intent) {
        Log2.debug(TAG, "handleNewIntent() called with: " + intent);
        setIntent(intent);
        Bundle extras = intent.getExtras();
        contactId = extras.getString("CONTACT_ID");
        if (extras.containsKey("com.ralnerex.android.xms.ui.WidgetViewFragment.WIDGET")) {
            // open the passed widget
            ActivityHelper.openWidget(this,
              (Widget) extras.getParcelable("com.ralnerex.android.xms.ui.WidgetViewFragment.WIDGET"), contactId);
        }

        // After these two calls the list is in TRANSCRIPT_MODE_NORMAL; sending paths switch it to
        // ALWAYS_SCROLL again.
        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
    }

    /**
     * Each resume pairs with onPause: scheduler, listeners, bus registration, the current group id
     * and the activity reference are all set here and reset there.
     */
    @Override
    protected void onResume() {
        Log2.debug(TAG, "onResume() started :: Activity == " + this);

        if (createdTime == 0L) {
            createdTime = System.currentTimeMillis();
        }

        super.onResume();
        // don't initialize if the xms sdk is not instantiated
        if (!sdkUnavailable) {
            // Passing false resets the attach icon only when a panel other than the attachment
            // panel is open.
            updateAttachButton(false);
            XmsControl xmsControl = XmsControl.getInstance();
            final ContactControl contactControl =
              xmsControl.getClient().getNetworkController();
            final GroupChatController groupModel =
              (GroupChatController) xmsControl.getClient().getCredentialControl();
            // A shut-down executor takes no new tasks, and onPause shuts the old one down, so
            // every resume needs a new one.
            scheduler = Executors.newSingleThreadScheduledExecutor();
            contactId = getIntent().getExtras().getString("CONTACT_ID");

            if (contactId != null) {
                final NotificationControl notificationControl =
                  xmsControl.getNotificationControl();
                // Notifications are cleared when this contact is already the current group or the
                // pending notification contact. The check must run before setCurrentGroupId
                // overwrites the current group id.
                if (contactId.equals(groupModel.getCurrentGroupId())
                  || contactId.equals(notificationControl.getPendingContactId())) {
                    notificationControl.clearNotifications();
                }
                // canSendMessages depends on this for group chats: a group that is not the current
                // one cannot send.
                groupModel.setCurrentGroupId(contactId);
                xmsControl.setActivity(this);
                messageAdapter.registerListeners();
                // The remembered scroll position is passed in; -1 means none.
                messageAdapter.setConversation(contactId, firstVisibleItem);

                loadTask = new ChatLoadTask(this);
                loadTask.execute(contactId);
                // The history load is kept in loadTask so onPause can cancel it; the mark-read
                // task is not kept.
                new MarkReadTask(this).execute(new Void[0]);
            }

            // drop queued messages if no panel is showing them
            synchronized (pendingMessages) {
                // Queued messages with no visible panel are dropped, since no onHidden would ever
                // come to show the next one.
                if (!pendingMessages.isEmpty() && !newMessagePanel.isVisible()) {
                    pendingMessages.clear();
                }
            }
            contactControl.addListener(presenceListener);
            groupModel.addListener(this);
            BusProvider.getBus().register(this);
            refreshCobranding();
        }
        Log2.debug(TAG, "onResume() finished :: Activity == " + this);
    }

    /**
     * The panel helper and newMessagePanel are null-checked because onCreate may have returned
     * early. The pending message is written only while its panel is visible; otherwise the keys
     * are removed so an older bundle cannot bring it back.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        if (bottomPanelHelper != null) {
            bottomPanelHelper.saveState(outState);
        }
        if (newMessagePanel != null && newMessagePanel.getView().getVisibility() == View.VISIBLE
          && newMessageContactId != null) {
            outState.putString(NEW_MESSAGE_CONTACT_ID, newMessageContactId);
            outState.putString(NEW_MESSAGE_CONTENT, newMessageContent);
            outState.putString(NEW_MESSAGE_SENDER_NAME, newMessageSender);
        } else {
            outState.remove(NEW_MESSAGE_CONTACT_ID);
            outState.remove(NEW_MESSAGE_CONTENT);
            outState.remove(NEW_MESSAGE_SENDER_NAME);
        }
        outState.putString("CONTACT_ID", contactId);
        outState.putInt(LAST_CONTACT_STATE, lastContactState);

        // remember current chat position
        outState.putInt(FIRST_VISIBLE_ITEM, firstVisibleItem);
        Log2.debug(TAG, "Save scrollToItem " + firstVisibleItem);
        super.onSaveInstanceState(outState);
    }

    /**
     * A missing CONTACT_ID keeps the id from the intent. A missing LAST_CONTACT_STATE reads as 0
     * (STATE_NORMAL), and a missing position as -1.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        final String contactIdLocal = savedInstanceState.getString("CONTACT_ID");
        if (contactIdLocal != null) {
            contactId = contactIdLocal;
        }

        if (bottomPanelHelper != null) {
            bottomPanelHelper.restoreState(savedInstanceState);
        }
        lastContactState = savedInstanceState.getInt(LAST_CONTACT_STATE);

        // restore chat position to last scroll position
        firstVisibleItem = savedInstanceState.getInt(FIRST_VISIBLE_ITEM, SHOULD_NOT_SCROLL_TO_BOTTOM);
        Log2.debug(TAG, "Restore scrollToItem " + firstVisibleItem);
    }

    public final String getContactId() {
        return contactId;
    }

    public final Contact getContact() {
        return findContact(contactId);
    }

    /**
     * Returns what the contact controller holds for the id, which may be null for an unknown
     * contact.
     */
    private static Contact findContact(final String contactId) {
        final ContactControl contactControl = XmsControl.getInstance().getClient().getNetworkController();
        return contactControl.getContact(contactId);
    }

    /**
     * When the window loses focus, the presence subtitle is recomputed for the current contact.
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus && !sdkUnavailable) {
            Contact contact = findContact(contactId);
            if (contact != null) {
                updateSubtitle(contact);
            }
        }
    }

    /**
     * cancelHideTask and stopTypingNotification run before the SDK check and again inside it; a
     * repeat does nothing, because both clear their fields first.
     */
    @Override
    protected void onPause() {
        Log2.debug(TAG, "onPause() started :: Activity == " + this);
        
        cancelHideTask();
        stopTypingNotification(true);
        if (bottomPanelHelper != null) {
            bottomPanelHelper.hideKeyboardIfShown();
        }

        if (!sdkUnavailable) {
            XmsControl xmsControl = XmsControl.getInstance();
            Client client = xmsControl.getClient();
            final ContactControl contactControl =  client.getNetworkController();
            final GroupChatController chatController =  (GroupChatController) client.getCredentialControl();
            contactControl.removeListener(presenceListener);
            chatController.removeListener(this);
            BusProvider.getBus().unregister(this);
            messageAdapter.unregisterListeners();

            // The draft is kept per contactId; empty input is stored as null.
            final String text = inputField.getText().toString();
            final String draft = TextUtils.isEmpty(text) ? null : text;
            xmsControl.getSessionHelper().putValue(contactId, draft);
            cancelHideTask();
            stopTypingNotification(true);
            // The flag is set as well as cancel(true), so the task can see the request from its
            // own code.
            if (loadTask != null) {
                loadTask.cancelRequested = true;
                loadTask.cancel(true);
            }
            // Shuts the scheduler down; the isShutdown checks then stop any later schedule call,
            // and onResume creates a new scheduler.
            scheduler.shutdown();
            // Clears the values set in onResume, so canSendMessages no longer sees this group as
            // current.
            xmsControl.setActivity(null);
            // reset current group chat
            chatController.setCurrentGroupId(null);
        }

        super.onPause();
        Log2.debug(TAG, "onPause() finished :: Activity == " + this);
    }

    /**
     * The field is cleared before the future is cancelled. cancel(false) lets an update that is
     * already running finish.
     */
    final void cancelHideTask() {
        final ScheduledFuture<?> localHideTask = hideTask;
        hideTask = null;
        if (localHideTask != null) {
            localHideTask.cancel(false);
        }
    }

    /**
     * The helpers released here exist only when onCreate got past the SDK check.
     */
    @Override
    protected void onDestroy() {
        if (!sdkUnavailable) {
            bottomPanelHelper.dismissCurrentPopup();
            bottomPanelHelper.getEmoticonsPanel().unregisterReceiver();
            messageAdapter.clearItemCache();
            sessionHelper.unregister();
        }
        super.onDestroy();
    }

    /**
     * Back closes an open bottom panel instead of leaving the screen.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK && bottomPanelHelper.isPanelShowing()) {
            bottomPanelHelper.hidePanel2();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Focus on the input closes an open panel and keeps the keyboard up.
     */
    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        if (v == inputField && hasFocus) {
            // hide any pending open panels once user starts typing
            if (bottomPanelHelper.isPanelShowing()) {
                bottomPanelHelper.hidePanel2();
                // make sure that keyboard stays displayed
                ChatBottomPanelHelper.setKeyboardVisible(this, true);
            }
        }
    }

    /**
     * Dispatches on the view that was clicked: send, attach, emoticon, input, the new-message
     * panel or the two banner buttons.
     */
    @Override
    public void onClick(final View view) {
        if (view == sendButton) {
            final String message = inputField.getText().toString();
            // TextUtils.isGraphic is false for empty or whitespace-only text, so such input is
            // never sent, yet the input still gets focus back.
            if (TextUtils.isGraphic(message)) {
                getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                // Ends the local typing session without sending the stop signal.
                stopTypingNotification(false);
                final Contact contact = findContact(contactId);
                // A premium lock shows the anonymous-send dialog instead of sending, and the text
                // stays in the input.
                if (contact != null && hasPremiumLock(contact)) {
                    showDialog(DIALOG_ANONYMOUS_SEND);
                } else {
                    final String groupId = getGroupId(contact);
                    XmsControl.initialize(getApplicationContext()).
                      getClient().getCredentialControl()
                      .sendTextMessage(groupId, contactId, message);
                    // Clears the text and also the stored draft for this contact.
                    clearInput();
                }
            }
            focusInput();
        } else if (view == attachButton) {
            bottomPanelHelper.toggleAttachmentPanel();
        } else if (view == emoticonButton) {
            bottomPanelHelper.toggleEmoticonsPanel();
            // Jumps to the last adapter row after the emoticons panel is toggled.
            getListView().setSelection(messageAdapter.getCount() - 1);
        } else if (view == inputField) {
            bottomPanelHelper.hidePanel2();
            // make sure that keyboard stays displayed
            ChatBottomPanelHelper.setKeyboardVisible(this, true);
        } else if (view == newMessagePanel.getView()) {
            // Opens the conversation of the oldest queued message (the back of the queue), or
            // newMessageContactId when the queue is empty. The panel is hidden at once and the
            // input is cleared first.
            final String shownContactId;
            synchronized (pendingMessages) {
                shownContactId = pendingMessages.isEmpty() ? newMessageContactId
                  : ((String[]) pendingMessages.peekLast())[0];
            }
            newMessagePanel.setVisible(false, false);
            inputField.setText("");
            ActivityHelper.openChatWithFlag(this, shownContactId, false);
        } else if (view == primaryButton) {
            // The primary button's action depends on the banner state: archived and blocked call
            // fetchContactQuietly, favourite calls unblockContact2, and phone-only opens anonymous
            // compose with the name and phone number. STATE_NORMAL does nothing.
            switch (lastContactState) {
                case STATE_ARCHIVED:
                case STATE_BLOCKED:
                    XmsControl.getInstance().getClient().getNetworkController().fetchContactQuietly(contactId);
                    break;

                case STATE_FAVOURITE:
                    XmsControl.getInstance().getClient().getNetworkController().unblockContact2(contactId);
                    break;

                case STATE_PHONE_ONLY:
                    final ContactControl contactControl =
                      XmsControl.getInstance().getClient().getNetworkController();
                    ActivityHelper.openComposeAnonymousWithPhone(this,
                      contactControl.getDisplayName(contactId),
                      findContact(contactId).getString(ContactField.PHONE_NUMBER));
                    break;

            }
        } else if (view == secondaryButton) {
            // The secondary button acts only in the favourite state (deleteContact2) and the
            // blocked state (blockContact2).
            switch (lastContactState) {
                case STATE_FAVOURITE:
                    XmsControl.getInstance().getClient().getNetworkController().deleteContact2(contactId);
                    break;

                case STATE_BLOCKED:
                    XmsControl.getInstance().getClient().getNetworkController().blockContact2(contactId);
                    break;
            }
        }
    }

    /**
     * Called through the event bus, which is registered only between onResume and onPause. The
     * emoticon button switches between keyboard and emoticon icons; the attach button is rotated
     * to its close or default state.
     */
    @Subscribe
    public void onChatBottomEvent(final ChatBottomPanelEvent event) {
        final PanelType panelType = event.getPanelType();
        final ChatBottomPanelEvent.Type type = event.getType();
        Log2.debug(TAG, "onChatBottomEvent() called with: " + type + ", panelType: " + panelType);

        switch (type) {
            case SHOW_PANEL:
                if (panelType == PanelType.EMOTICONS) {
                    emoticonButton.setImageResource(R.drawable.btn_keyboard2);
                } else if (panelType == PanelType.ATTACHMENT) {
                    // animate attach button
                    Log2.debug(TAG, "animate attachment button to close");
                    animateAttachButton(R.anim.tab_plus_close_rotation);
                }
                break;

            case HIDE_PANEL:
                if (panelType == PanelType.EMOTICONS) {
                    emoticonButton.setImageResource(R.drawable.btn_emoticon2);
                } else if (panelType == PanelType.ATTACHMENT) {
                    updateAttachButton(true);
                }
                break;
        }
    }

    /**
     * Animates back to the default icon when forced, or when a panel other than the attachment
     * panel is open. Example: open EMOTICONS with animate false animates; no panel (null) with
     * animate false does nothing.
     */
    void updateAttachButton(final boolean animate) {
        final PanelType panelType = bottomPanelHelper.getPanelType();
        if (animate || panelType != null && !PanelType.ATTACHMENT.equals(panelType)) {
            Log2.debug(TAG, "animate attachment button to default");
            animateAttachButton(R.anim.tab_plus_open_rotation);
        }
    }

    private void animateAttachButton(final int animationId) {
        final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), animationId);
        attachButton.startAnimation(animation);
    }

    /**
     * Posted to the UI thread, so SDK callback threads can call it.
     */
    void showNotice(final String message) {
        runOnUiThread(new ChatTextUpdater(this, message));
    }

    /**
     * A null message hides the subtitle instead of showing empty text.
     */
    void setSubtitle(final CharSequence message) {
        if (message != null) {
            subtitleView.setText(message);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the input and the stored draft, so onPause will not bring the text back.
     */
    protected final void clearInput() {
        inputField.getText().clear();
        XmsControl.getInstance().getSessionHelper().putValue(contactId, null);
    }

    /**
     * True for an anonymous contact whose ACTIVE property is not TRUE, which includes a missing
     * (null) property.
     */
    private static boolean isPremiumLocked(final Contact contact) {
        return contact.isAnonymous() && !Boolean.TRUE.equals(contact.getProperty(PresenceField.ACTIVE));
    }

    /**
     * Stricter than isPremiumLocked: ACTIVE must be present, so only anonymous contacts with
     * ACTIVE exactly FALSE qualify. ACTIVE null gives locked but no lock; ACTIVE TRUE gives
     * neither.
     */
    private boolean hasPremiumLock(final Contact contact) {
        return isPremiumLocked(contact) && contact.getProperty(PresenceField.ACTIVE) != null;
    }

    /**
     * acknowledgeMessage returns the message to send again, or null, in which case nothing
     * happens. The resend itself runs on TaskExecutor, off the UI thread.
     */
    final void resendSelected() {
        final ChatMessage message = messageAdapter.acknowledgeMessage(selectedMessage);
        if (message != null) {
            // send the message again
            final Runnable task = new LoadMessagesRunnable(this, message);
            TaskExecutor.getInstance().submit(task);
        }
    }

    /**
     * Group chats and distribution lists get no subtitle. SMS contacts show their phone number,
     * and others show "online" when active within the server time offset. Otherwise the adjusted
     * last-seen time decides: over two weeks ago shows the invisible text, over a minute ago a
     * relative time, and anything newer "online". Example: last seen 5 minutes ago gives "last
     * seen" plus the relative time. Capability 8 or PUSH_ENABLED FALSE appends the mobile suffix.
     */
    void updateSubtitle(final Contact contact) {
        String result = null;
        if (!isGroupChat(contact) && !isBlocked(contact)) {
            if (contact.isSms()) {
                result = contact.getString(ContactField.PHONE_NUMBER);
            } else {
                final long serverTimeDiff =
                  XmsControl.getInstance().getClient().getServerTimeDiff();
                if (PresenceUtil.isActiveWithin(contact, serverTimeDiff)) {
                    result = getString(R.string.presence_online);
                } else {
                    // The server time difference is added to the contact's last-seen value. A raw
                    // value of 0 is taken as "unknown", and then no subtitle is shown.
                    final long rawLastSeen = PresenceUtil.getLastSeen(contact);
                    final long lastSeen = serverTimeDiff + rawLastSeen;
                    if (rawLastSeen != 0L) {
                        final String baseText = getString(R.string.last_seen_string) + ' ';
                        final long millis = Clock.currentTime() - lastSeen;
                        if (millis > DateUtils.WEEK_IN_MILLIS * 2L) {
                            result = baseText + getString(R.string.presence_Invisible);
                        } else if (millis > DateUtils.MINUTE_IN_MILLIS) {
                            result = baseText + AndroidUtils.formatRelativeTime(this, lastSeen);
                        } else {
                            result = getString(R.string.presence_online);
                        }
                        final boolean mobile = PresenceUtil.hasCapability(contact, 8L)
                          || Boolean.FALSE.equals(contact.getProperty(PresenceField.PUSH_ENABLED));
                        if (mobile) {
                            // mobile device
                            result = result + " - " + getString(R.string.presence_short_Mobile);
                        }
                    }
                }
            }
        }
        setSubtitle(result);
    }

    /**
     * Attaches the layout's empty-state view, so the list shows it while the adapter is empty.
     */
    public final void showEmptyState() {
        // display the empty list message when adapter is empty
        showEmptyView(findViewById(R.id.chat_empty_state));
    }

    void showEmptyView(final View view) {
        view.setVisibility(View.VISIBLE);
        getListView().setEmptyView(view);
    }

    /**
     * Posts the selection to the UI thread, so callers on other threads can use it.
     */
    public final void setListAdapterItem(final int selection) {
        runOnUiThread(new ChatListUpdateRunnable(this, selection));
    }

    /**
     * Reports whether the current contact is a distribution list, through isBlocked(null).
     */
    public final boolean isBlockedNow() {
        return isBlocked(null);
    }

    /**
     * Ignores input with a null contact id or content. The new entry goes to the front, and it is
     * shown at once only when the queue was empty (size 1). Example: A is showing and B arrives,
     * so the size becomes 2 and B waits until A's panel hides and onHidden shows it.
     */
    final void enqueueNewMessage(final String contactId, final String newMessageContent, final String newMessageSender) {
        if (contactId != null && newMessageContent != null) {
            synchronized (pendingMessages) {
                pendingMessages.addFirst(new String[]{contactId, newMessageContent, newMessageSender});
                if (pendingMessages.size() == 1) { // only show a message if no other is currently displayed
                    sendPendingMessage();
                }
            }
        }
    }

    /**
     * Callers hold the pendingMessages lock and leave the queue non-empty; this only shows the
     * entry at the back and does not remove it. A null display name shows nothing, and the entry
     * stays queued.
     */
    private void sendPendingMessage() {
        final String[] peekLast = (String[]) pendingMessages.peekLast();
        final String oldContactId = peekLast[0];
        final String oldContent = peekLast[1];
        final String oldSender = peekLast[2];
        final ContactControl contactControl = XmsControl.getInstance().getClient().getNetworkController();
        String senderName = contactControl.getDisplayName(oldContactId);
        if (!StringUtils.isBlank(oldSender)) {
            senderName = oldSender + " (" + senderName + ')';
        }
        if (senderName != null) {

            final View v = newMessagePanel.getView();
            final AvatarImageView avatarView = (AvatarImageView) v.findViewById(R.id.message_icon);
            final TextView titleText = (TextView) v.findViewById(R.id.message_title);
            final TextView messageText = (TextView) v.findViewById(R.id.message_text);

            // icon
            avatarView.setImageBitmap(
              XmsControl.getInstance().getDataManager().getBitmap2(oldContactId));
            // top bar indication for SMS forwarding
            final Contact contact = contactControl.getContact(oldContactId);
            // An SMS contact gets an avatar overlay while SMS forwarding is enabled.
            if (contact != null && SmsForwarding.isEnabled() && contact.isSms()) {
                avatarView.setOverlay(true,
                  XmsControl.getInstance().getAnalytics().getAvatarOverlay());
            }

            // quoteReplacement makes "$" or "\" in a name literal in replaceFirst. Example: "%s
            // sent a message" with "X (Y)" gives "X (Y) sent a message:".
            titleText.setText(getString(R.string.chat_someone_sent_a_message)
              .replaceFirst("%s", Matcher.quoteReplacement(senderName)) + ':');
            messageText.setText(
              SmileyManager.getInstance(this).toSmileySpans(oldContent));

            newMessagePanel.setVisible(true, true);
        }
    }

    /**
     * The menu is kept so updateMenuItems can change its items later.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        optionsMenu = menu;
        final boolean result = super.onCreateOptionsMenu(menu);
        this.getSupportMenuInflater().inflate(R.menu.chat, menu);
        return result;
    }

    /**
     * Runs on every menu invalidation (refreshCobranding requests one), recomputing the attach
     * button and the menu items from the current contact.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final Contact contact = findContact(contactId);
        final boolean canSend = canSendMessages(contact);
        updateBottomBar(contact, canSend);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The wall gets hasMultipleParticipants as ARG_GROUP_HAS_MESSAGES. "Add contact" starts a
     * new-group selection preset with contactId, minus the user's own id. Export and shortcut act
     * on the open contact; other items go to the superclass.
     */
    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        boolean result = true;
        final int id = item.getItemId();

        if (id == R.id.chat_menu_wall) {
            // go to group wall
            final String groupId = contactId;
            final boolean tryLoadFromServer = hasMultipleParticipants();
            startActivity(new Intent(getApplicationContext(), GroupWallActivity.class)
              .putExtra("CONTACT_ID", groupId)
              .putExtra("ARG_GROUP_HAS_MESSAGES", tryLoadFromServer));
        } else if (id == R.id.chat_menu_add_contact) {
            if (contactId != null) {
                Vector<String> newParticipants = new Vector<String>();
                newParticipants.addElement(contactId);
                newParticipants = new Vector<String>(newParticipants);
                newParticipants.remove(UserUtils.loadUserId());

                final Set<String> existingParticipants =
                  new HashSet<String>(newParticipants);

                ActivityHelper.openContactSelectionForResult(this, existingParticipants, REQUEST_NEW_GROUP,
                  "From plus button in chat screen");
            }
        } else if (id == R.id.chat_menu_exportconversation) {
            if (contactId != null) {
                XmsControl.getInstance().exportConversation(this, contactId, REQUEST_EXPORT_CONVERSATION);
            }
        } else if (id == R.id.chat_menu_shortcut) {
            final Contact contact = findContact(contactId);
            new ShortcutInstaller().installShortcut(contact, getApplicationContext(),
              XmsControl.getInstance().getDataManager(), FlurryLogger.getInstance()
            );
        } else {
            result = super.onMenuItemSelected(featureId, item);
        }
        return result;
    }

    /**
     * Builds the menu only for list rows backed by an adapter entry. Media and location messages
     * get resend and delete for status 3, resend only when sending is allowed, and delete only for
     * status 5. Other chat messages, except widgets, get copy and forward unless they are
     * stickers, plus resend for status 3 or cancel while sending is paused. Widget messages and
     * non-message rows leave selectedMessage unchanged.
     */
    @Override
    public void onCreateContextMenu(
      final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.equals(getListView())) {
            menu.clear();
            Timestamped message = null;
            try {
                final AdapterView.AdapterContextMenuInfo info =
                  (AdapterView.AdapterContextMenuInfo) menuInfo;
                if (info != null) {
                    message = messageAdapter.getEntry(info.position);
                }
                if (message == null) {
                    return;
                }
            } catch (ClassCastException exception) {
                // not an adapter item: no context menu
                return;
            }
            final boolean canSend = canSendMessages(findContact(contactId));
            if (message instanceof MediaChatMessage) {
                final MediaChatMessage mediaMessage = (MediaChatMessage) message;
                selectedMessage = (ChatMessage) message;
                if (3 == mediaMessage.getStatus()) {
                    if (canSend) {
                        menu.add(Menu.NONE, CONTEXT_MENU_RESEND, 0, R.string.context_menu_resend);
                    }
                    menu.add(Menu.NONE, CONTEXT_MENU_DELETE, 0, R.string.context_menu_delete);
                } else if (5 == mediaMessage.getStatus()) {
                    menu.add(Menu.NONE, CONTEXT_MENU_DELETE, 0, R.string.context_menu_delete);
                }
            } else if (message instanceof LocationChatMessage) {
                final LocationChatMessage msg = (LocationChatMessage) message;
                selectedMessage = (ChatMessage) message;
                if (3 == msg.getStatus()) {
                    if (canSend) {
                        menu.add(Menu.NONE, CONTEXT_MENU_RESEND, 0, R.string.context_menu_resend);
                    }
                    menu.add(Menu.NONE, CONTEXT_MENU_DELETE, 0, R.string.context_menu_delete);
                } else if (5 == msg.getStatus()) {
                    menu.add(Menu.NONE, CONTEXT_MENU_DELETE, 0, R.string.context_menu_delete);
                }
            } else if (message instanceof ChatMessage && !(message instanceof WidgetChatMessage)) {
                selectedMessage = (ChatMessage) message;
                final boolean textMessage = !(message instanceof StickerChatMessage);
                if (textMessage && getSystemService(CLIPBOARD_SERVICE) != null) {
                    menu.add(Menu.NONE, CONTEXT_MENU_COPY, 0, R.string.context_menu_copy_to_clipboard);
                }
                if (3 == ((ChatMessage) message).getStatus() && canSend) {
                    menu.add(Menu.NONE, CONTEXT_MENU_RESEND, 0, R.string.context_menu_resend);
                } else if (XmsControl.getInstance().getClient().getCredentialControl().isSendingPaused()) {
                    // show cancel resend of pending outgoing message option
                    menu.add(Menu.NONE, CONTEXT_MENU_CANCEL, 0, R.string.context_menu_cancel);
                }
                if (textMessage) {
                    menu.add(Menu.NONE, CONTEXT_MENU_FORWARD, 0, R.string.context_menu_forward);
                }
            }
        }
    }

    /**
     * Does nothing without a selected message. The delete item calls deleteConversation with the
     * message id, as the API names it.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        final boolean result = super.onContextItemSelected(item);
        if (selectedMessage != null) {
            final int menuId = item.getItemId();
            switch (menuId) {
                case CONTEXT_MENU_CANCEL: // remove message
                    XmsControl.getInstance().getClient().getCredentialControl().cancelMessage(selectedMessage.getId());
                    break;

                case CONTEXT_MENU_DELETE: // remove message
                    XmsControl.getInstance().getClient().getCredentialControl().deleteConversation(selectedMessage.getId());
                    break;

                case CONTEXT_MENU_COPY:
                    // Smiley spans are expanded back to text before copying, so the clipboard gets
                    // plain text.
                    AndroidUtils.copyToClipboard(this, SmileyManager.getInstance(this)
                      .expandSmileys(selectedMessage.getMessage()).toString());
                    break;

                case CONTEXT_MENU_RESEND:
                    FlurryLogger.getInstance().logEvent(FlurryLogger.EventType.RESEND_MESSAGE);
                    if (selectedMessage.getMessage() != null) {
                        // lastResendTime becomes one hour before now. Confirmation is asked only
                        // when the message is newer than that and the store counts more than one
                        // status message for this contact since then. Example: a 10-minute-old
                        // message with 2 counted opens the dialog, while a 2-hour-old message
                        // resends at once.
                        lastResendTime = System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS;
                        boolean askForVerification = selectedMessage.getTimestamp() >= lastResendTime
                          && XmsControl.getInstance().getClient().getCredentialControl()
                          .getMessageStore().countStatusMessagesSince(contactId, lastResendTime) > 1;
                        if (!askForVerification) {
                            resendSelected();
                        } else {
                            // get user confirmation to resend
                            showDialog(DIALOG_RESEND);
                        }
                    }
                    break;

                case CONTEXT_MENU_FORWARD:
                    XmsControl.getInstance().getSessionHelper().forwardMessage(this, selectedMessage);
                    break;
            }
        }
        return result;
    }

    /**
     * The anonymous-send dialog is built with an empty message, because onPrepareDialog fills in
     * the contact's name each time it is shown. The attach dialog comes from the attachment panel;
     * unknown ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result;
        switch (id) {
            case DIALOG_ANONYMOUS_SEND:
                final AlertDialog.Builder dialogAnonymousBuilder = new AlertDialog.Builder(this);
                dialogAnonymousBuilder.setMessage("")
                  .setCancelable(false)
                  .setPositiveButton(R.string.anon_popup_send,
                    new ChatAnonymousSendListener(this))
                  .setNegativeButton(R.string.anon_popup_cancel, new ChatAnonymousPopupListener(this));

                result = dialogAnonymousBuilder.create();
                break;

            case DIALOG_ATTACH:
                result = bottomPanelHelper.getAttachmentPanel().createDialog(id);
                break;

            case DIALOG_RESEND:
                final AlertDialog.Builder dialogResendBuilder = new AlertDialog.Builder(this);
                dialogResendBuilder.setMessage(R.string.chat_resend_warning)
                  .setTitle(R.string.chat_resend_title)
                  .setCancelable(false)
                  .setPositiveButton(R.string.chat_resend_yes, new ChatConfirmClickListener(this))
                  .setNegativeButton(R.string.chat_resend_no,
                    new ChatActionClickListener(this));
                result = dialogResendBuilder.create();
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Sets the anonymous-send text with the current contact's display name, since managed dialogs
     * are cached between showings.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        switch (id) {
            case DIALOG_ANONYMOUS_SEND:
                final String string =
                  getString(R.string.anon_popup_desc_conv,
                    XmsControl.getInstance().getClient().getNetworkController().getDisplayName(contactId));
                ((AlertDialog) dialog).setMessage(string);
                break;

            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }

    /**
     * applySmileys edits the same Editable, which would call this method again, so the watcher is
     * removed around the call and added back after it. A typing session starts or refreshes only
     * when there is a contact and the text is non-empty; deleting down to empty does not stop it.
     */
    @Override
    public void afterTextChanged(final Editable text) {
        // disable the smiley span change notifier to avoid the endless loop
        inputField.removeTextChangedListener(this);
        SmileyManager.getInstance(this).applySmileys(text);
        inputField.addTextChangedListener(this);
        // check connection is appropriate
        XmsControl.getInstance().checkConnection();
        if (contactId != null && text.length() > 0) {
            // set the activity typing state
            lastTypingTime = System.currentTimeMillis();
            // First keystroke of a session: send true, record the time and run
            // StaleChatRefreshTask every 5 s, the first run after 5 s. While the scheduler is shut
            // down no session starts.
            if (typingTask == null) {
                // new typing notification
                if (scheduler != null && !scheduler.isShutdown()) {
                    XmsControl.getInstance().getClient().getCredentialControl()
                      .setDisappearingMode(contactId, true);
                    lastTypingSent = lastTypingTime;
                    typingTask = scheduler.isShutdown() ? null :
                      scheduler.scheduleAtFixedRate(new StaleChatRefreshTask(this),
                        CHAT_REFRESH_RATE, CHAT_REFRESH_RATE, TimeUnit.SECONDS);
                }
            } else {
                // subsequent typing notification
                final long timeoutleft = System.currentTimeMillis() - lastTypingSent;
                if (timeoutleft > IDLE_TIMEOUT) {
                    XmsControl.getInstance().getClient().getCredentialControl()
                      .setDisappearingMode(contactId, true);
                    lastTypingSent = lastTypingTime;
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(
      final CharSequence s, final int start, final int count, final int after) {
        // not used
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // not used
    }

    /**
     * Does nothing when no session runs. doSend sends the false signal; both timestamps are reset
     * so the next keystroke starts a new session.
     */
    void stopTypingNotification(final boolean doSend) {
        if (typingTask != null) {
            if (doSend) {
                XmsControl.getInstance().getClient().getCredentialControl()
                  .setDisappearingMode(contactId, false);
            }
            cancelTypingTask();
            lastTypingSent = 0L;
            lastTypingTime = 0L;
        }
    }

    /**
     * The field is cleared before cancel(false), so afterTextChanged sees the session as ended at
     * once.
     */
    final void cancelTypingTask() {
        final ScheduledFuture<?> localTypingTask = typingTask;
        typingTask = null;
        if (localTypingTask != null) {
            localTypingTask.cancel(false);
        }
    }

    /**
     * The attach button is hidden unless AttachmentPanel allows it for this contact and the
     * current group state, and it is enabled only when sending is allowed.
     */
    private void updateBottomBar(final Contact contact, final boolean canSend) {
        final ImageButton attachButton = this.attachButton;
        attachButton.setVisibility(View.GONE);
        if (AttachmentPanel.shouldShowPanel(contact, isGroupChat((Contact) null))) {
            attachButton.setEnabled(canSend);
            attachButton.setVisibility(View.VISIBLE);
        }
        updateMenuItems(contact, canSend);
    }

    /**
     * Without a created menu this does nothing. The wall is shown for groups and enabled by
     * canSend. Export needs a non-group contact with hasMultipleParticipants, and the shortcut
     * only a non-group contact. "Add contact" needs a reachable, non-favourite, non-service,
     * non-enabled, non-SMS contact outside groups and distribution lists, and is enabled by
     * capability 32. Cobranding shows only for SMS contacts outside groups and distribution lists.
     */
    final void updateMenuItems(final Contact contact, final boolean canSend) {
        if (optionsMenu != null) {
            final boolean group = isGroupChat((Contact) null);
            final boolean blocked = isBlocked(contact);
            final MenuItem itemViewWall = optionsMenu.findItem(R.id.chat_menu_wall);
            final MenuItem itemAddContact = optionsMenu.findItem(R.id.chat_menu_add_contact);
            final MenuItem itemExportConversation = optionsMenu.findItem(R.id.chat_menu_exportconversation);
            final MenuItem itemShortcut = optionsMenu.findItem(R.id.chat_menu_shortcut);
            final MenuItem itemCobranding = optionsMenu.findItem(R.id.chat_menu_cobrandresources);

            final boolean smsContact = contact != null && contact.isSms();
            if (smsContact) {
                itemCobranding.setIcon(cobrandingIcon);
            }
            itemViewWall.setEnabled(canSend);
            itemViewWall.setVisible(group);
            itemExportConversation.setVisible(contact != null && !group && hasMultipleParticipants());
            itemShortcut.setVisible(contact != null && !group);
            if ((group || blocked) && contact != null) {
                itemAddContact.setVisible(false);
            } else if (contact != null &&
              contact.isReachable() &&
              !contact.isFavorite() &&
              !contact.isServiceAccount() &&
              !contact.isEnabled() &&
              !contact.isSms()) {
                itemAddContact.setVisible(true);
                itemAddContact.setEnabled(PresenceUtil.hasCapability(contact, 32L));
            } else {
                itemAddContact.setVisible(false);
            }
            itemCobranding.setVisible(contact != null && !group && !blocked && smsContact);
        }
    }

    /**
     * Four or more adapter entries give true without a scan. A smaller list gives true when any
     * entry is neither a TaggedItem nor a ZeroTimestamp. Example: two TaggedItems give false;
     * three entries including a chat message give true.
     */
    private boolean hasMultipleParticipants() {
        boolean result;
        final int count = messageAdapter.getCount();
        if (count < 4) {
            boolean oneToOne = true;
            for (int i = 0; i < count; i++) {
                final Timestamped entry = messageAdapter.getEntry(i);
                if (!(entry instanceof TaggedItem) && !(entry instanceof ZeroTimestamp)) {
                    oneToOne = false;
                    break;
                }
            }
            result = !oneToOne;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * The state is picked by first match: premium lock, then archived, then favourite, then
     * enabled, else STATE_NORMAL. A null contact stays STATE_NORMAL, which has no case below and
     * leaves the banner texts as they were.
     */
    final void updateContactStatus(final Contact contact) {
        // update top panel depending on contact's state
        int state = STATE_NORMAL;
        int topTextId = 0;
        int buttonTextId = 0;
        if (contact != null) {
            if (hasPremiumLock(contact)) {
                state = STATE_PHONE_ONLY;
            } else if (contact.isArchived()) {
                state = STATE_ARCHIVED;
            } else if (contact.isFavorite()) {
                state = STATE_FAVOURITE;
            } else if (contact.isEnabled()) {
                state = STATE_BLOCKED;
            }
        }
        switch (state) {
            case STATE_PHONE_ONLY:
                topTextId = R.string.siebzehn_locked_text;
                buttonTextId = R.string.siebzehn_locked_message;

                statusText.setText(topTextId);

                primaryButton.setText(buttonTextId);
                primaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setVisibility(View.GONE);
                final String string = getString(R.string.siebzehn_locked_details, XmsControl.getInstance().getClient().getNetworkController().getDisplayName(contactId));
                detailText.setText(string);
                detailText.setVisibility(View.VISIBLE);
                break;
            case STATE_ARCHIVED:
                // An archived contact whose ACC_DELETED is TRUE gets the non-deletable text and no
                // primary button.
                if (Boolean.TRUE.equals(contact.getProperty(ContactField.ACC_DELETED))) {
                    topTextId = R.string.non_deletable_text;
                    primaryButton.setVisibility(View.GONE);
                } else {
                    topTextId = R.string.non_contact_text;
                    buttonTextId = R.string.add_button;
                    primaryButton.setText(buttonTextId);
                    primaryButton.setVisibility(View.VISIBLE);
                }
                statusText.setText(topTextId);

                secondaryButton.setVisibility(View.GONE);
                detailText.setVisibility(View.GONE);
                break;
            case STATE_FAVOURITE:
                topTextId = R.string.non_blocking_text;
                buttonTextId = R.string.block_button;

                statusText.setText(topTextId);

                primaryButton.setText(buttonTextId);
                primaryButton.setVisibility(View.VISIBLE);

                // In the favourite state the secondary button shows only when the contact is not
                // enabled, labelled as unblock.
                if (contact.isEnabled()) {
                    secondaryButton.setVisibility(View.GONE);
                } else {
                    buttonTextId = R.string.unblock_button;
                    secondaryButton.setText(buttonTextId);
                    secondaryButton.setVisibility(View.VISIBLE);
                }

                detailText.setVisibility(View.GONE);
                break;

            case STATE_BLOCKED:
                topTextId = R.string.blocking_text;
                statusText.setText(topTextId);

                primaryButton.setText(R.string.add_button);
                primaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setText(R.string.delete_bubble);
                secondaryButton.setVisibility(View.VISIBLE);
                detailText.setVisibility(View.GONE);
                break;
        }
        // "blocked" is true here when the contact is not a distribution list; only then are the
        // banner and the input controls changed.
        final boolean blocked = !contact.isDistributionList();
        if (!isGroupChat((Contact) null) && blocked) {
            // Animates only on a state change and updates lastContactState; the same state is
            // shown again without animation.
            if (state != lastContactState) {
                topBanner.setVisible(state != 0, true);
                lastContactState = state;
            } else {
                topBanner.setVisible(state != 0, false);
            }
        }

        final boolean canSend = canSendMessages(contact);
        // Distribution lists hide the whole bottom bar.
        setBottomPanelVisible(blocked);
        if (blocked) {
            inputField.setEnabled(canSend);
            inputField.setFocusable(canSend);
            inputField.setFocusableInTouchMode(canSend);
            if (canSend) {
                inputField.setHint(R.string.hint_text);
            } else {
                inputField.setHint(""); // hide any previous hint text
            }
            emoticonButton.setEnabled(canSend);
            emoticonButton.setFocusable(canSend);
            sendButton.setEnabled(canSend);
            sendButton.setFocusable(canSend);
            // When sending is not allowed, focus moves to the banner's primary button so keys can
            // reach it.
            if (!canSend) {
                // set focus on top for deleting, blocking by keypress
                findViewById(R.id.status_add_button).requestFocus();
            }
        }
        // SMS contacts get a text send button aligned left, and others the icon button with its
        // text cleared.
        if (contact.isSms()) {
            sendButton.setBackgroundResource(R.drawable.btn_default);
            sendButton.setText(R.string.rp_send_button_text);
            sendButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            sendButton.setPadding(getResources().getDimensionPixelSize(R.dimen.button_side_spacing), 0, 0, 0);
        } else {
            sendButton.setBackgroundResource(R.drawable.send);
            sendButton.setText("");
        }
        // Panels are refreshed before the attach button and menu are recomputed for the same
        // canSend.
        bottomPanelHelper.refreshPanels();
        updateBottomBar(contact, canSend);
    }

    void setBottomPanelVisible(final boolean visible) {
        bottomPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Null contacts, invited contacts, distribution lists and favourites cannot send. Archived
     * group chats cannot send either, nor can SMS contacts while forwarding is off. A group chat
     * must also be the controller's current one and not a self-only chat, though a null current
     * chat counts as allowed. Example: a group that is not current gives false, so between onPause
     * and the next onResume group sends are off.
     */
    static boolean canSendMessages(final Contact contact) {
        boolean result = contact != null && !contact.isInvited() && !contact.isDistributionList()
          && !contact.isFavorite() && (!contact.isGroupChat() || !contact.isArchived())
          && (!contact.isSms() || SmsForwarding.isEnabled());
        if (result && contact.isGroupChat()) {
            final GroupChatController groupController =
              (GroupChatController) XmsControl.getInstance().getClient().getCredentialControl();
            if (groupController.isCurrentGroupChat(contact.getContactId())) {
                final GroupChat chat = groupController.getCurrentGroupChat();
                result = chat == null || !ChatHelper.isSelfOnlyChat(chat);
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Rows carry their message in an AttachedValueHolder tag. Non-media messages with status 3 or
     * 5 show a resend toast. Location messages open the map and widget messages the widget; rows
     * without a message go to the superclass.
     */
    @Override
    protected final void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        Object attachment = null;
        if (view.getTag() instanceof AttachedValueHolder) {
            attachment = ((AttachedValueHolder) view.getTag()).getValue();
        }
        if (attachment instanceof ChatMessage) {
            final ChatMessage message = (ChatMessage) attachment;
            final boolean isMediaAvailable = message instanceof MediaChatMessage;
            if ((3 == message.getStatus()
              || 5 == message.getStatus())
              && !isMediaAvailable) {
                Toast.makeText(getApplicationContext(), R.string.toast_resend, Toast.LENGTH_SHORT).show();
            }
            if (message instanceof LocationChatMessage) {
                // open location activity
                ActivityHelper.startLocationMapActivity(this, (LocationChatMessage) message);
            } else if (message instanceof WidgetChatMessage) {
                ActivityHelper.openWidget(
                  this, ((WidgetChatMessage) message).getWidget(), contactId);
            }
        } else {
            super.onListItemClick(listView, view, position, id);
        }
    }

    /**
     * Stickers go out with the group id (null outside groups) and scroll the list to the new item.
     */
    @Override
    public final void onStickerSelected(final Sticker sticker) {
        final String groupId = getGroupIdOrNull();
        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        XmsControl.getInstance().getSessionHelper();
        ChatHelper.sendStickerMessage(groupId, contactId, sticker);
    }

    /**
     * Same result as getGroupId for the current contact: the LAST_CONVERSATION field for group
     * chats, otherwise null.
     */
    final String getGroupIdOrNull() {
        String result = null;
        final Contact contact = findContact(contactId);
        if (contact != null && contact.isGroupChat()) {
            result = contact.getString(ContactField.LAST_CONVERSATION);
        }
        return result;
    }

    /**
     * A null argument falls back to the contact for contactId; an unknown contact counts as not a
     * group.
     */
    final boolean isGroupChat(final Contact contact) {
        boolean result = false;
        if (contact != null) {
            result = contact.isGroupChat();
        } else {
            final Contact contact2 = findContact(contactId);
            if (contact2 != null) {
                result = contact2.isGroupChat();
            }
        }
        return result;
    }

    /**
     * Returns the contact's distribution-list flag, using the current contact when the argument is
     * null; an unknown contact gives false.
     */
    private boolean isBlocked(final Contact contactIn) {
        boolean result = false;
        if (contactIn != null) {
            result = contactIn.isDistributionList();
        } else {
            final Contact contact = findContact(contactId);
            if (contact != null) {
                result = contact.isDistributionList();
            }
        }
        return result;
    }

    public final boolean isGroupChatActive() {
        return isGroupChat((Contact) null);
    }

    /**
     * Called when the new-message panel has slid out. It removes the entry just shown from the
     * back and shows the next one, if any.
     */
    @Override
    public final void onHidden() {
        synchronized (pendingMessages) {
            if (!pendingMessages.isEmpty()) { // only remove if there is something
                pendingMessages.removeLast();
                if (!pendingMessages.isEmpty()) {
                    sendPendingMessage();
                }
            }
        }
    }

    @Override
    public final void onShown() { // nothing to do here
    }

    /**
     * Non-OK results are ignored, except that an export request is always logged. For participant
     * picks, a capability helper is registered as a contact listener before the check starts, so
     * it receives the updates.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log2.debug(TAG, "onActivityResult(" + requestCode + ',' + resultCode + ", " + data + ')');
        GroupContactSessionHelper groupContactSessionHelper = null;
        if (resultCode == RESULT_OK) {
            refreshConnectionState();
            final Uri uri = data != null ? data.getData() : null;
            switch (requestCode) {
            case REQUEST_ADD_PARTICIPANTS:
            case REQUEST_NEW_GROUP:
                if (data != null) {
                    final Set<String> originalParticipants = (Set<String>) data.getSerializableExtra("PARAM_ORIGINAL_SELECTED_CONTACTS");
                    final Set<String> participants = (Set<String>) data.getSerializableExtra("RESULT_SELECTED_CONTACTS");
                    // For added participants, the ones already selected are removed, so only new
                    // picks are checked.
                    if (requestCode == REQUEST_ADD_PARTICIPANTS) {
                        participants.removeAll(originalParticipants);
                        groupContactSessionHelper = new GroupCapabilityHelper(this, getApplicationContext(), participants);
                    } else if (requestCode == REQUEST_NEW_GROUP) {
                        groupContactSessionHelper = new GroupCapabilityToastHelper(this, getApplicationContext(), participants);
                    }
                    XmsControl.getInstance().getClient().getNetworkController().addListener(groupContactSessionHelper);
                    groupContactSessionHelper.startCapabilitiesCheck(participants);
                }
                break;

            case REQUEST_MEDIA: // send the selected media file
                if (data != null && data.getExtras() != null) {
                    bottomPanelHelper.hideAll();
                    ChatMediaDataProvider provider = null;
                    String name = null;
                    FlurryLogger.EventType logEvent = null;
                    final Bundle extras = data.getExtras();
                    final int sourceType = extras.getInt("MEDIA_SOURCE_TYPE");
                    final boolean cached = extras.getBoolean("MEDIA_PARAM_USE_CACHE", true);
                    // Source type 0 makes a provider with kind 1 and the cache flag from the
                    // extras; type 1 uses kind 3 with duration and content type and always caches.
                    // Any other type sends nothing and shows no toast. The upload runs on
                    // TaskExecutor.
                    switch (sourceType) {
                    case 0:
                        // construct the data source for entire image
                        name = getString(R.string.toast_sending_file);
                        provider = new ChatMediaDataProvider(this, uri, null,
                          1, extras.getLong("MEDIA_PARAM_FILE_SIZE"), -1L, null, cached);
                        logEvent = FlurryLogger.EventType.PHOTO_MESSAGE_SEND_PRESSED;
                        break;

                    case 1:
                        // construct the data source for entire video file
                        name = getString(R.string.toast_sending_audio);
                        provider = new ChatMediaDataProvider(this, uri, null,
                          3, extras.getLong("MEDIA_PARAM_FILE_SIZE"),
                          extras.getLong("MEDIA_PARAM_DURATION"), extras.getString("MEDIA_PARAM_CONTENT_TYPE"), true);
                        logEvent = FlurryLogger.EventType.VIDEO_MESSAGE_SEND_PRESSED;
                        break;
                    }
                    if (provider != null) {
                        logMediaSend(extras, logEvent);
                        final Runnable task = new SessionRefreshTask(this, provider);
                        TaskExecutor.getInstance().submit(task);
                        // show toast
                        AndroidUtils.runToast(getApplicationContext(), name, Toast.LENGTH_SHORT, false);
                    }
                }
                break;

            case REQUEST_LOCATION:
                if (data != null) {
                    bottomPanelHelper.hideAll();
                    String address = XMSAbstractMapActivity.getAddressExtra(data);
                    final Location location = XMSAbstractMapActivity.getLocationExtra(data);
                    // A missing address becomes "". Locations follow the same premium-lock check
                    // as text sends.
                    if (address == null) {
                        address = "";
                    }
                    getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    stopTypingNotification(false);
                    final Contact contact = findContact(contactId);
                    if (contact != null && hasPremiumLock(contact)) {
                        showDialog(DIALOG_ANONYMOUS_SEND);
                    } else {
                        final String groupId = getGroupId(contact);
                        final ChatHelper sessionHelper = XmsControl.getInstance().getSessionHelper();
                        sessionHelper.sendLocationMessage(groupId, contactId, address, location);
                        clearInput();
                    }
                }
                break;

            // Capture results go to the attachment panel with kind 1 for photos and 3 for videos,
            // a flag telling the original request from the crop request, and 4, as given.
            case REQUEST_PHOTO_CAPTURE_ORIGINAL:
            case REQUEST_PHOTO_CAPTURE_CROP:
                bottomPanelHelper.getAttachmentPanel().handleMediaResult(1,
                  requestCode == REQUEST_PHOTO_CAPTURE_ORIGINAL, uri, 4);
                break;

            case REQUEST_VIDEO_CAPTURE_ORIGINAL:
            case REQUEST_VIDEO_CAPTURE_CROP:
                bottomPanelHelper.getAttachmentPanel().handleMediaResult(3,
                  requestCode == REQUEST_VIDEO_CAPTURE_ORIGINAL, uri, 4);
                break;

            case REQUEST_SEND_CONTACT:
                if (data != null && requestCode == REQUEST_SEND_CONTACT) {
                    bottomPanelHelper.hideAll();
                    final Set<String> participants = (Set<String>) data.getSerializableExtra("RESULT_SELECTED_CONTACTS");

                    if (participants != null && !participants.isEmpty()) {
                        final Contact contact = findContact(contactId);
                        final String groupId = getGroupId(contact);
                        // Only the first selected contact is forwarded; the set's order decides
                        // which one that is.
                        final String recipientId = participants.iterator().next();
                        getXmsApp().getClient().getCredentialControl()
                          .forwardMessage(groupId, contact.getContactId(), recipientId);
                    }
                }
                break;
            }
        }
        if (requestCode == REQUEST_EXPORT_CONVERSATION) {
            EmailShareHelper.logEmailShare(false);
        }
    }

    /**
     * Static form of getGroupIdOrNull for a contact that is already looked up.
     */
    private static String getGroupId(final Contact contact) {
        return contact != null && contact.isGroupChat() ? contact.getString(ContactField.LAST_CONVERSATION) : null;
    }

    /**
     * Without an event nothing is logged. Each stamp logs one STAMP_SENT, reusing one params
     * object whose keys are overwritten each time; the main event is logged last.
     */
    private static void logMediaSend(final Bundle extras, final FlurryLogger.EventType logEvent) {
        if (logEvent != null) {
            final EventParams flurryParams = new EventParams();
            final String source = extras.getString("MEDIA_SOURCE");
            if (source != null) {
                flurryParams.put("source", source);
            }
            if (extras.containsKey("PICTURE_ELEMENTS")) {
                flurryParams.put("PICTURE_ELEMENTS", extras.getString("PICTURE_ELEMENTS"));
            }
            final ArrayList<StampInfo> stamps = extras.getParcelableArrayList("STAMP_PARCELABLE_LIST");
            if (stamps != null) {
                final EventParams stampParams = new EventParams();
                for (StampInfo stampInfo : stamps) {
                    stampParams.put("Stamp name", stampInfo.getStampName());
                    stampParams.put("Category", stampInfo.getStampValue());
                    FlurryLogger.getInstance().logEventWithParams(FlurryLogger.EventType.STAMP_SENT, stampParams);
                }
            }
            FlurryLogger.getInstance().logEventWithParams(logEvent, flurryParams);
        }
    }

    /**
     * The parameters are the first visible item, the visible count and the total count. The first
     * visible item is remembered once rows are visible, but position 0 is stored only if a
     * position is already remembered. Example: -1 stays -1 at first 0, and becomes 5 at first 5.
     * When first equals total, the list jumps to the remembered position, and loadEarlier gets
     * that position.
     */
    @Override
    public void onScroll(
      final AbsListView view, int firstTop, final int backTop, final int lastBottom) {
        // remember the first visible item
        if ((backTop != 0) && (firstVisibleItem != SHOULD_NOT_SCROLL_TO_BOTTOM || firstTop != 0)) {
            firstVisibleItem = firstTop;
        }
        // jump to the remembered position
        if (firstTop == lastBottom) {
            getListView().setSelection(firstVisibleItem);
            firstTop = firstVisibleItem;
        }

        messageAdapter.loadEarlier(firstTop);
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
    }

    /**
     * Replaces the selection with the emoticon; min and max handle a backwards selection, and an
     * empty selection inserts at the cursor.
     */
    @Override
    public final void onSmileySelected(final String emoticon) {
        final int start = inputField.getSelectionStart();
        final int end = inputField.getSelectionEnd();
        final Editable editable = inputField.getText();
        editable.replace(Math.min(start, end), Math.max(start, end), emoticon, 0, emoticon.length());
    }

    /**
     * After the superclass handles a cobranding change, the icon is recomputed and the menu
     * refreshed.
     */
    @Override
    @Subscribe
    public void onCobrandingResourceProviderEvent(final ActivationFlag event) {
        super.onCobrandingResourceProviderEvent(event);
        // refresh options menu with new cobranding icon
        refreshCobranding();
    }

    /**
     * Only SMS contacts get an icon, scaled to a square of cobranding_icon_xy pixels. Invalidating
     * the menu reruns onPrepareOptionsMenu, which applies it through updateMenuItems.
     */
    private void refreshCobranding() {
        final Contact contact = findContact(contactId);
        final boolean isSms = contact != null && contact.isSms();

        Log2.debug(TAG, "Using cobranding Icon: " + isSms);
        cobrandingIcon = isSms ? XmsControl.getInstance().getAnalytics().getCobrandingIcon() : null;

        // resize the icon
        if (cobrandingIcon != null) {
            final int size = getResources().getDimensionPixelSize(R.dimen.cobranding_icon_xy);
            cobrandingIcon = ImageUtils.resizeDrawable(getApplicationContext(), (BitmapDrawable) cobrandingIcon, size, size);
        }
        supportInvalidateOptionsMenu();
    }
}

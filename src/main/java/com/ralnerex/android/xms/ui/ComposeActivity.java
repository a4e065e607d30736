/*
 * Lets a signed-in user write one text message, or share one image, and send it to one or more
 * contacts picked from an autocomplete dropdown. onCreate reads the launching intent, which may be
 * a share of plain text, a share of images, or this screen's own extras. It then checks the
 * session, and if that check fails it relaunches or goes home; otherwise it wires the views, with
 * the activity itself acting as the text, click, item and focus listener. Dropdown picks fill
 * selectedContactsNameAndId, and together with mediaSharingUri this is the state that
 * updateSendButton and sendMessage read. toggleEmoticons and toggleKeyboard switch the emoticon
 * grid and the soft keyboard in opposite directions.
 */
package com.ralnerex.android.xms.ui;

import android.app.Activity;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.util.MediaUtils;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XMSMediaManager;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.adapters.EmoticonsGridAdapter;
import com.ralnerex.android.xms.emoticons.EmoticonParser;
import com.ralnerex.android.xms.helpers.ChatHelper;
import com.ralnerex.android.xms.helpers.ChatMediaDataProvider;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ComposeActivity extends Activity implements TextWatcher, View.OnClickListener,
        AdapterView.OnItemClickListener, View.OnFocusChangeListener {
    private static final String TAG = "ComposeActivity";

    /**
     * Extra and saved-state keys: INITIAL_TEXT and MEDIA_URL are read from the extras in onCreate
     * and written into the bundle handed to goToCompose, so a relaunched compose screen gets the
     * same text or image back.
     */
    private static final String INITIAL_TEXT = "INITIAL_TEXT";
    private static final String MEDIA_URL = "MEDIA_URI";
    private static final String SELECTED_CONTACT_IDS = "SELECTED_CONTACT_IDS";

    /**
     * Image to send; while non-null, the send button can be enabled with empty text and
     * sendMessage sends media instead of text.
     */
    private Uri mediaSharingUri;

    private EditText messageInput;
    private Button sendButton;
    private ImageButton moreButton, emoticonButton;
    private ImageView addContactButton, mediaImageView;

    private GridView emoticonsGrid;
    private EmoticonsGridAdapter emoticonsGridAdapter;

    private AutoCompleteTextView contactAutoCompleteTextView;
    /**
     * Maps a contact's trimmed display string (Contact.toString) to its contact id; filled by
     * onItemClick, cleared when the contact field is emptied, and kept across saved instance
     * state.
     */
    private Map<String, String> selectedContactsNameAndId;

    /**
     * Set when onCreate leaves before the views are bound, so onResume and onPause skip
     * registering with XmsControl and skip updateSendButton, which reads those views.
     */
    private boolean incorrectState = false;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String message = null;
        String type = getIntent().getType();
        boolean shareIntentsReceived = Intent.ACTION_SEND.equals(getIntent().getAction())
                || Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction());
        // A plain-text share supplies its body through EXTRA_TEXT.
        if (shareIntentsReceived && ClipDescription.MIMETYPE_TEXT_PLAIN.equals(type)) {
            Bundle extras = getIntent().getExtras();
            message = extras.getString(Intent.EXTRA_TEXT);
        } else if (shareIntentsReceived && (type != null && type.indexOf("image") != -1)) {
            if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
                ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                mediaSharingUri = (uris != null && !uris.isEmpty()) ? uris.get(0) : null;
            } else {
                mediaSharingUri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            }
        } else {
            // Every other launch, including the relaunch from the catch block below, reads the
            // text and the media URI from this screen's own extra keys; either or both may be
            // absent.
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                message = extras.getString(INITIAL_TEXT);
            }
            mediaSharingUri = (extras != null ? (Uri) extras.getParcelable(MEDIA_URL) : null);
        }

        // The returned session is not used; the call is made so that an IllegalStateException
        // reaches the catch block below.
        try {
            // A stored access token means signed in.
            XmsControl.getInstance().getClient().getSession();
            if (ClientSession.getValue("access_token") == null) {
                // Without a token the user is sent home in a new task, and any shared text or
                // image is dropped.
                incorrectState = true;
                ActivityHelper.goToHome(this, Intent.FLAG_ACTIVITY_NEW_TASK);
                finish();
                return;
            }
        } catch (IllegalStateException e) {
            // The shared content is forwarded to a fresh compose launch through the extra keys,
            // with the image taking precedence over the text; with neither, the user simply goes
            // home.
            incorrectState = true;
            if (mediaSharingUri != null) {
                Bundle args = new Bundle(1);
                args.putParcelable(MEDIA_URL, mediaSharingUri);
                ActivityHelper.goToCompose(this, args);
                finish();
                return;
            }
            if (message != null) {
                Bundle args = new Bundle(1);
                args.putString(INITIAL_TEXT, message);
                ActivityHelper.goToCompose(this, args);
                finish();
                return;
            }
            ActivityHelper.goToHome(this);
            finish();
            return;
        }

        setContentView(R.layout.compose);
        ActivityHelper.initTopbar(this, R.string.compose_title);

        contactAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.compose_contact);

        // Starts empty; onRestoreInstanceState, which runs after onCreate, may replace it with the
        // saved map.
        selectedContactsNameAndId = new HashMap<String, String>();

        // The visible contacts less the suggested ones (isEnabled reads the SUGGESTED field).
        List<Contact> contacts = new ArrayList<Contact>();
        for (Object contact : XmsControl.getInstance().getClient().getNetworkController().getVisibleContacts()) {
            if (!((Contact) contact).isEnabled()) contacts.add((Contact) contact);
        }

        // The dropdown shows each Contact through toString, the same string onItemClick stores as
        // the map key.
        ArrayAdapter<Contact> arrayAdapter = new ArrayAdapter<Contact>(this, android.R.layout.simple_dropdown_item_1line, contacts);
        TextView.OnEditorActionListener writeListener = new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event comes from an IME action and ACTION_DOWN comes from a hardware key;
                // returning true for every call also consumes the matching key-up, so one press
                // sends once.
                if ((event == null) || (event.getAction() == KeyEvent.ACTION_DOWN)) {

                    sendMessage();
                }
                return true;
            }
        };
        contactAutoCompleteTextView.setAdapter(arrayAdapter);
        contactAutoCompleteTextView.setOnItemClickListener(this);
        contactAutoCompleteTextView.setOnClickListener(this);
        contactAutoCompleteTextView.setOnFocusChangeListener(this);
        contactAutoCompleteTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a fully emptied field forgets the picks; deleting one name leaves its entry
                // in the map, and sendMessage filters by the names still present in the text.
                if (s.length() == 0) {
                    selectedContactsNameAndId.clear();
                    updateSendButton();
                }
            }
        });

        addContactButton = (ImageView) findViewById(R.id.compose_add_contact);
        addContactButton.setOnClickListener(this);

        messageInput = (EditText) findViewById(R.id.chat_message_input);
        messageInput.setOnEditorActionListener(writeListener);
        messageInput.setOnFocusChangeListener(this);
        messageInput.setOnClickListener(this);
        // Replaces the default key handling so that Enter sends instead of inserting a line break.
        messageInput.setKeyListener(new ChatInputKeyListener());
        // Routes every edit through this activity's afterTextChanged.
        messageInput.addTextChangedListener(this);

        emoticonButton = (ImageButton) findViewById(R.id.chat_smiley_icon);
        emoticonButton.setOnClickListener(this);

        sendButton = (Button) findViewById(R.id.chat_send_button);
        sendButton.setOnClickListener(this);

        moreButton = (ImageButton) findViewById(R.id.chat_arrow_down_icon);
        moreButton.setOnClickListener(this);

        emoticonsGridAdapter = new EmoticonsGridAdapter(this);
        emoticonsGrid = (GridView) findViewById(R.id.compose_emoticon_grid);
        emoticonsGrid.setAdapter(emoticonsGridAdapter);
        emoticonsGrid.setOnItemClickListener(this);

        // set the media for sending if available
        mediaImageView = (ImageView) findViewById(R.id.compose_media_image);
        // The image preview is set up only when there is no message; when text is present it goes
        // straight into the input.
        if (message != null) {
            messageInput.setText(message);
        } else if (mediaSharingUri != null) {
            final XMSMediaManager mediaManager = XmsControl.getInstance().getLifecycle();

            // The text input and emoticon button stay hidden while the thumbnail loads and come
            // back only if loading fails.
            messageInput.setVisibility(View.GONE);
            emoticonButton.setVisibility(View.GONE);
            findViewById(R.id.compose_media_frame).setVisibility(View.VISIBLE);

            new AsyncTask<Uri, Object, Bitmap>() {

                // Decodes the thumbnail off the UI thread at the media manager's thumbnail size;
                // any exception is logged and yields null.
                protected Bitmap doInBackground(Uri... params) {
                    Bitmap thumbnail = null;
                    try {
                        thumbnail = MediaUtils.getThumbnailBitmapFromFile(params[0],
                                ComposeActivity.this, mediaManager.thumbnailWidth,
                                mediaManager.thumbnailHeight);
                    } catch (Exception exc) {
                        Log.e(TAG, "Could not create thumbnail.", exc);
                    }
                    return thumbnail;
                };

                protected void onPostExecute(Bitmap result) {

                    if (result != null) {
                        mediaImageView.setImageBitmap(result);
                        mediaImageView.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
                        findViewById(R.id.compose_media_frame_img).setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(ComposeActivity.this, "Cannot load image to send!",
                                Toast.LENGTH_LONG).show();
                        messageInput.setVisibility(View.VISIBLE);
                        emoticonButton.setVisibility(View.VISIBLE);
                        findViewById(R.id.compose_media_frame).setVisibility(View.GONE);
                        updateSendButton();
                    }
                    super.onPostExecute(result);
                }
            }.execute(mediaSharingUri);
        }

        // Focus starts on the recipients field, since a contact must be picked before sending.
        contactAutoCompleteTextView.requestFocus();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!incorrectState) {
            XmsControl.getInstance().setActivity(this);
            updateSendButton();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        if (!incorrectState) {
            // Unregisters only when onResume registered this activity.
            XmsControl.getInstance().setActivity(null);
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The cast relies on the map being Serializable; HashMap is.
        outState.putSerializable(SELECTED_CONTACT_IDS, (Serializable) selectedContactsNameAndId);
        if (mediaSharingUri != null) {
            outState.putParcelable(MEDIA_URL, mediaSharingUri);
        } else {
            // Removed explicitly so that no earlier media URI survives in the bundle.
            outState.remove(MEDIA_URL);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Unchecked cast that replaces the map built in onCreate; the URI also overwrites whatever
        // onCreate derived from the intent.
        selectedContactsNameAndId = (Map<String, String>) savedInstanceState.getSerializable(SELECTED_CONTACT_IDS);
        mediaSharingUri = (Uri) savedInstanceState.getParcelable(MEDIA_URL);
    }

    /**
     * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // no implementation
    }

    /**
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // no implementation
    }

    /**
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Converts emoticon codes in the editable in place on every change.
        EmoticonParser.getInstance(this).processEmoticons(s, false);

        XmsControl.getInstance().checkConnection();

        // Keeps the send button in step with the text length.
        updateSendButton();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Back first closes an open emoticon grid and only otherwise goes to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (emoticonsGrid.getVisibility() == View.VISIBLE)) {
            toggleEmoticons(false);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            sendMessage();
            // Refocuses the message input for the case where sendMessage stopped at a warning
            // instead of finishing.
            messageInput.requestFocus();
        } else if (v == moreButton) {
            sendMessage();
        } else if (v == emoticonButton) {
            // INVISIBLE would count as visible here; only GONE means hidden.
            boolean isEmoticonsVisible = (emoticonsGrid.getVisibility() == View.GONE ? false : true);

            if (isEmoticonsVisible) {
                toggleEmoticons(false);
                toggleKeyboard(true);
            } else {
                toggleKeyboard(false);

                // open the emoticons grid shortly after hiding the soft keyboard
                Handler myHandler = new Handler();
                // The 175 ms delay lets the keyboard hide before the grid appears, so the two are
                // not laid out at once.
                myHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        toggleEmoticons(true);
                    }
                }, 175);
            }
        } else if (v == messageInput) {
            toggleEmoticons(false);
            toggleKeyboard(true);
        } else if (v == addContactButton) {
            toggleEmoticons(false);
            // Clearing the text also clears every pick through the contact field's TextWatcher,
            // then opens the full dropdown.
            contactAutoCompleteTextView.getText().clear();
            contactAutoCompleteTextView.showDropDown();
            contactAutoCompleteTextView.requestFocus();
        } else if (v == contactAutoCompleteTextView) {
            toggleEmoticons(false);
        }
    }

    /**
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
     *      android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (parent == emoticonsGrid) {
            Object emoticonText = emoticonsGridAdapter.getItem(position);
            if (emoticonText instanceof String) {
                String emoticon = (String) emoticonText;
                // Inserts the emoticon over the current selection; min and max handle a selection
                // made right to left, and when start equals end (for example cursor at 5,
                // replace(5, 5, ...)) it is a plain insertion.
                int start = messageInput.getSelectionStart();
                int end = messageInput.getSelectionEnd();
                messageInput.getText().replace(Math.min(start, end), Math.max(start, end), emoticon,
                        0, emoticon.length());

                toggleEmoticons(false);
                toggleKeyboard(true);
            }
        } else {
            // Any parent other than the emoticon grid is the contact dropdown; the key is trimmed
            // so that it matches the trimmed names that sendMessage splits out of the field.
            Contact selecteContact = (Contact) parent.getAdapter().getItem(position);
            String contactId = selecteContact.getContactId();
            String contactName = selecteContact.toString();
            selectedContactsNameAndId.put(contactName.trim(), contactId);
            updateSendButton();
        }
    }

    /**
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // hide media options
        menu.findItem(R.id.item_send_photo).setVisible(false);
        menu.findItem(R.id.item_send_video).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean displayed = super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.chat, menu);
        return displayed;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onMenuItemSelected(int, android.view.MenuItem)
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Items the framework does not consume go to ActivityHelper's shared menu handling.
        if (super.onMenuItemSelected(featureId, item)) {
            return true;
        }
        return ActivityHelper.onMenuItemSelected(this, featureId, item.getItemId());
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focusing either text field while the emoticon grid is open swaps the grid back for the
        // keyboard.
        if (((v == messageInput) || (v == contactAutoCompleteTextView)) && (hasFocus)
                && (emoticonsGrid.getVisibility() == View.VISIBLE)) {
            toggleEmoticons(false);
            toggleKeyboard(true);
        }
    }

    // // PRIVATE METHODS //

    private void sendMessage() {
        // For the text "Ann, Bob ,Zed" the split gives "Ann", " Bob " and "Zed", each trimmed;
        // names never picked from the dropdown, such as "Zed", are ignored.
        String destinationValue = contactAutoCompleteTextView.getText().toString().trim();
        String[] destinations = destinationValue.split(",");

        Map<String, String> contactsTo = new HashMap<String, String>();
        for (String destination : destinations) {
            destination = destination.trim();
            String id = selectedContactsNameAndId.get(destination);
            if (id != null) {
                // Keyed by id, so two names that map to the same contact still produce a single
                // send.
                contactsTo.put(id, destination);
            }
        }

        String message = messageInput.getText().toString();

        // Sending needs at least one resolved recipient and either text with a printable,
        // non-whitespace character (TextUtils.isGraphic) or an image.
        if (!contactsTo.isEmpty() && (TextUtils.isGraphic(message) || mediaSharingUri != null)) {

            Set<String> ids = contactsTo.keySet();

            // A single provider is built once and reused for every recipient.
            final ChatMediaDataProvider mediaDataProvider = mediaSharingUri != null ? new ChatMediaDataProvider(
                    this, mediaSharingUri, 1, true) : null;
            StringBuffer toastMsg = new StringBuffer();
            String contactId = null;
            // Sends to each recipient in turn and builds the names for the toast joined by ", ",
            // for example "Ann, Bob".
            for (Iterator<String> iterator = ids.iterator(); iterator.hasNext();) {
                contactId = iterator.next();

                // // send message
                if (mediaDataProvider != null) {
                    ChatHelper.sendMediaMessage(null, null, contactId, null, mediaDataProvider);
                } else {
                    XmsControl.getInstance().getClient().getCredentialControl().sendTextMessage(null, contactId, message);
                }

                // // create toast message
                toastMsg.append(contactsTo.get(contactId));
                if (iterator.hasNext()) {
                    toastMsg.append(", ");
                }
            }

            if (!ids.isEmpty()) {

                // A single recipient opens that conversation; several recipients show a toast and
                // open the chat list; either way this screen then finishes.
                if ((ids.size() == 1) && (contactId != null)) {
                    ActivityHelper.goToChat(this, contactId);
                } else {
                    Toast.makeText(this, getString(R.string.message_sent_to) + " " + toastMsg.toString(),
                            Toast.LENGTH_SHORT).show();
                    ActivityHelper.goToChatList(this);
                }

                finish();
            }

        } else {
            // When text and image are both missing, the empty-message warning wins even if no
            // contact is resolved; otherwise the missing contact is reported.
            if (!TextUtils.isGraphic(message) && mediaSharingUri == null) {
                String error = getString(R.string.compose_empty_message_warning);
                AndroidUtils.runToast(this, error, Toast.LENGTH_SHORT, true);
            } else {
                String error = getString(R.string.compose_select_contact_warning);
                AndroidUtils.runToast(this, error, Toast.LENGTH_SHORT, true);
            }
        }
    }

    /**
     * The button's icon reflects what a tap will bring up: the keyboard icon while the grid is
     * shown, the smiley icon otherwise.
     */
    private void toggleEmoticons(boolean show) {
        if (show) {
            emoticonButton.setImageResource(R.drawable.emoticon_keyboard_button);
            emoticonsGrid.setVisibility(View.VISIBLE);
        } else {
            emoticonButton.setImageResource(R.drawable.emoticon_smiley_button);
            emoticonsGrid.setVisibility(View.GONE);
        }
    }

    private void toggleKeyboard(boolean show) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();
        // Acts on the focused view, so nothing happens when no view has focus; showing the
        // keyboard also hides the grid.
        if ((imm != null) && (currentFocus != null)) {
            if (show) {
                emoticonsGrid.setVisibility(View.GONE);
                imm.showSoftInput(currentFocus, InputMethodManager.SHOW_FORCED);
            } else {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }

    private void updateSendButton() {
        // The null check covers a map restored from saved state; only the map is checked here, not
        // whether the picked names are still in the field, which sendMessage checks again.
        if ((selectedContactsNameAndId != null) && (!selectedContactsNameAndId.isEmpty())
                && ((mediaSharingUri != null) || (messageInput.getText().length() > 0))) {
            sendButton.setEnabled(true);
        } else {
            sendButton.setEnabled(false);
        }
    }

    /**
     * Defines key listener for chat message input.
     */
    private class ChatInputKeyListener extends TextKeyListener {
        public ChatInputKeyListener() {
            // No automatic capitalization; the second argument turns autotext on.
            super(Capitalize.NONE, true);
        }

        /**
         * @see TextKeyListener#onKeyDown(android.view.View, android.text.Editable, int,
         *      android.view.KeyEvent)
         */
        @Override
        public boolean onKeyDown(View view, Editable content, int keyCode, KeyEvent event) {
            boolean handled = false;

            // Enter with Shift released sends the message; Shift+Enter and all other keys go to
            // the base listener.
            if (keyCode == KeyEvent.KEYCODE_ENTER && getMetaState(content, TextKeyListener.META_SHIFT_ON) == 0) {
                sendMessage();
                handled = true;
            } else {
                handled = super.onKeyDown(view, content, keyCode, event);
            }

            return handled;
        }
    }
}

/*
 * Activity that shows the chat list inside a ChatListFragment placed in the content area, with a
 * compose button, a footer shadow and an empty-list label that carries inline icons. onCreate
 * first checks that XmsControl is ready; if it is not, it sets incorrectState and sends the user
 * home, and onStart, onResume and onPause then skip their work. While resumed, the activity
 * registers itself with XmsControl and clears that registration in onPause. A long press on a chat
 * row builds a context menu and stores the chat in selectedChatForAction, which the item handler
 * and the delete dialog read later. Removal goes through a confirmation dialog, while block and
 * unblock act at once on the contact resolved from the chat's last message.
 */
package com.ralnerex.android.xms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.ui.fragments.ChatListFragment;
import com.ralnerex.sdk.control.ContactControl;
import com.ralnerex.sdk.model.Chat;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.util.Log;

import java.util.Enumeration;

/**
 * the list of chats, shown by ChatListFragment (its adapter, row clicks, context menu and
 * analytics session).
 */
public class ChatListActivity extends SherlockFragmentActivity implements View.OnClickListener {
    private static final String TAG = "ChatListActivity";

    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_CONFIRM_REMOVE = 1;
    /**
     * Context menu ids; Menu.FIRST is 1, so remove, block and unblock are 1, 2 and 3, matched in
     * onContextItemSelected.
     */
    private static final int MENU_CHAT_REMOVE = Menu.FIRST;
    private static final int MENU_BLOCK = Menu.FIRST + 1;
    private static final int MENU_UNBLOCK = Menu.FIRST + 2;

    private ChatListFragment chats;
    private View composeButton;
    private TextView noMessagesBar;
    /**
     * Chat the context menu was last built for; read by the context item handler and by the delete
     * dialog's buttons, which reset it to null.
     */
    private Chat selectedChatForAction;
    /**
     * Set when XmsControl was not ready in onCreate; chats and the views are then never set up, so
     * later lifecycle methods skip the work that uses them.
     */
    private boolean incorrectState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // check client state first
        try {
            // Called only to probe readiness; it throws IllegalStateException when the client is
            // not set up.
            XmsControl.getInstance();
        } catch (IllegalStateException e) {
            // We're in incorrect state, redirect and wait for the next call to XmsControl.getInstance();
            incorrectState = true;
            ActivityHelper.goToHome(this);
            // Returning here leaves chats null.
            return;
        }
        // A recreated activity gets its fragment back from the saved state.
        chats = (ChatListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Adding a fragment only when none is found keeps a second fragment from being stacked
        // over the restored one.
        if (chats == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, chats = new ChatListFragment()).commit();
        }
    }


    @Override
    protected void onStart() {
        // The fragment's views exist once super.onStart has run; they are set up once.
        super.onStart();
        // The incorrectState check is needed because chats is null in that state.
        if (!incorrectState && composeButton == null) {
            // bottom shadow. The false flag keeps the shadow from being clickable, but it still
            // takes a list position, so item lookups check the item type.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View shadow = inflater.inflate(R.layout.chat_list_shadow, null);
            chats.getListView().addFooterView(shadow, null, false);

            initEmptyListViews();

            ActivityHelper.initTopbar(this, R.string.messages);

            composeButton = ActivityHelper.initTopBarButton1(this, R.drawable.new_message_button, this);
            composeButton.setPadding(3, 0, 0, 0);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Keeps getIntent current, so onResume, which runs after this, logs the action of the
        // newest intent rather than the one that started the activity.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!incorrectState) {
            Log.d(TAG, "ACTION_NOTIFICATION_CLICK == " + getIntent().getAction());
            // Registers this activity with XmsControl only while it is in the foreground; onPause
            // clears it.
            XmsControl.getInstance().setActivity(this);
        }
    }


    /**
     * Turns the label's '+' and, if present, '%' characters into inline icons, and makes the label
     * start compose just like the top bar button.
     */
    private void initEmptyListViews() {
        noMessagesBar = (TextView) findViewById(R.id.chat_list_new_message_label);
        String addLabelText = noMessagesBar.getText().toString();
        SpannableString spannable = new SpannableString(addLabelText);
        // The label must contain '+', since this index is used without a check. For the text "Tap
        // + to write" the index is 4, so the span covers 4 to 5 and the icon replaces only the
        // plus.
        int newMessageIndex = addLabelText.indexOf('+');
        Drawable icon = getResources().getDrawable(R.drawable.empty_message_list_new_message_icon);
        // ImageSpan sizes itself from the drawable's bounds, so they are set to the icon's natural
        // size first.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        ImageSpan newMessageSpan = new ImageSpan(icon);
        spannable.setSpan(newMessageSpan, newMessageIndex, newMessageIndex + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        int contactsIndex = addLabelText.indexOf('%');
        if (contactsIndex >= 0) {
            icon = getResources().getDrawable(R.drawable.contacts_list_icon_pressed);
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            ImageSpan contactsSpan = new ImageSpan(icon);
            spannable.setSpan(contactsSpan, contactsIndex, contactsIndex + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        noMessagesBar.setText(spannable);
        noMessagesBar.setOnClickListener(this);
    }

    /**
     * Opens the chat with the first participant the enumeration yields. Rows that are not a Chat,
     * such as the footer shadow, and chats with no participants do nothing.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Object o = l.getItemAtPosition(position);
        if (o instanceof Chat) {
            for (Enumeration<String> contactIds = ((Chat) o).participantsElements(); contactIds.hasMoreElements();) {
                String contact = contactIds.nextElement();
                ActivityHelper.goToChat(this, contact);
                // Just pick first participant!
                break;
            }
        }
    }

    public void onClick(View v) {
        // Both the top bar button and the empty-list label lead to compose.
        if (composeButton == v || noMessagesBar == v) {
            ActivityHelper.goToCompose(this);

        }
    }


    @Override
    protected void onPause() {
        if (!incorrectState) {
            // Cleared before super.onPause so XmsControl no longer holds this activity once it is
            // paused.
            XmsControl.getInstance().setActivity(null);
        }
        super.onPause();
    }


    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        // Keeps super's result while adding the entries from R.menu.chat_list.
        boolean displayed = super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.chat_list, menu);
        return displayed;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // Items that super does not handle go to ActivityHelper, with FEATURE_OPTIONS_PANEL as the
        // feature id.
        return super.onOptionsItemSelected(item) ? true : ActivityHelper.onMenuItemSelected(this, Window.FEATURE_OPTIONS_PANEL,
                item.getItemId());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast assumes the menu was registered on an AdapterView. The position counts every
        // list row, including the footer, hence the Chat check.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Chat selectedChat = null;
        if (info != null) {
            Object item = chats.getListAdapter().getItem(info.position);
            if (item instanceof Chat) {
                selectedChat = (Chat) item;
            }
        }
        if (selectedChat != null) {
            menu.add(Menu.NONE, MENU_CHAT_REMOVE, Menu.NONE, R.string.chatlist_chat_delete);
            // Stored here because onContextItemSelected receives only the menu item, not the row.
            selectedChatForAction = selectedChat;
            Contact otherContact = getContactForChat(selectedChat);
            // Block and unblock are offered only for non-service contacts (isFavorite reads the
            // BLOCKED field).
            if (otherContact != null && !otherContact.isServiceAccount()) {
                if (otherContact.isFavorite()) {
                    menu.add(Menu.NONE, MENU_UNBLOCK, Menu.NONE, R.string.menu_unblock);
                } else {
                    menu.add(Menu.NONE, MENU_BLOCK, Menu.NONE, R.string.menu_block);
                }
            }
        }
    }

    /**
     * Resolves the other party from the chat's last message, trying the sender and then the
     * recipient, and returns null when neither id resolves. The chat must have a last message,
     * since it is dereferenced.
     */
    private Contact getContactForChat(Chat selectedChat) {
        ContactControl pingContactControl = XmsControl.getInstance().getClient().getNetworkController();
        ChatMessage message = selectedChat.getLastChatMessage();
        Contact otherContact = null;
        if (message.getFrom() != null) {
            otherContact = pingContactControl.getContact(message.getFrom());
        }
        if (otherContact == null && message.getTo() != null) {
            otherContact = pingContactControl.getContact(message.getTo());
        }
        return otherContact;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Super's result is returned unchanged, whether or not an item here was acted on.
        boolean result = super.onContextItemSelected(item);
        if (selectedChatForAction != null) {
            switch (item.getItemId()) {
                case MENU_CHAT_REMOVE: {
                    requestDeleteChat(selectedChatForAction);
                }
                break;
                case MENU_BLOCK: {
                    // Resolved again the same way the menu did; block and unblock were offered
                    // only when that lookup was non-null.
                    Contact toBeBlockedContact = getContactForChat(selectedChatForAction);
                    XmsControl.getInstance().getClient().getNetworkController().
                            blockContact2(toBeBlockedContact.getContactId());
                }
                break;
                case MENU_UNBLOCK: {
                    Contact toBeUnblockedContact = getContactForChat(selectedChatForAction);
                    XmsControl.getInstance().getClient().getNetworkController().
                            unblockContact2(toBeUnblockedContact.getContactId());
                }
                break;
            }
        }
        return result;
    }

    private void requestDeleteChat(Chat chat) {
        // Sets the field that the dialog's buttons read, since the listeners have no other
        // reference to the chat.
        selectedChatForAction = chat;
        // showDialog builds the dialog once per id and then reuses it, so its listeners must read
        // the field at click time rather than capture a chat.
        showDialog(DIALOG_CONFIRM_REMOVE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_CONFIRM_REMOVE:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.chatlist_chat_dialog_confirmdelete_title)
                        .setMessage(R.string.chatlist_chat_dialog_confirmdelete)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // remove the chat of the first non-null participant
                                String idToRemove = null;
                                // Picks the first non-null participant id; if there is none,
                                // idToRemove stays null and is passed on as is.
                                Enumeration<String> e = selectedChatForAction.participantsElements();
                                while (e.hasMoreElements()) {
                                    idToRemove = e.nextElement();
                                    if (idToRemove != null) {
                                        break;
                                    }
                                }
                                XmsControl.getInstance().getAddressBookHelper().deleteContact(idToRemove);
                                // Reset so that a stale chat is not acted on later.
                                selectedChatForAction = null;
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancelling only drops the stored chat.
                                selectedChatForAction = null;
                            }
                        })
                        .create();
                break;

            default:
                // Unknown ids fall back to the platform default.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

}

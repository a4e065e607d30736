/*
 * Lets the user write a message to a phone number and send it by SMS with an invitation URL. The
 * URL request is posted through the credential control in onResume. Replies arrive through
 * listener objects that are registered only between onResume and onPause. finishIfIdle runs the
 * reset only after both requestingUrl and sending are false. The send button needs text and a
 * contact, and the loading view hides it while work is pending. The URL, the pending flag and the
 * contact id are kept across recreation.
 */
package com.ralnerex.android.xms.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnerex.android.commons.SmsResultCallback;
import com.ralnerex.android.commons.SmsUtils;
import com.ralnerex.android.xms.ContactCache;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.ui.base.ActionBarActivity;
import com.ralnerex.sdk.ConfigInfo;
import com.ralnerex.sdk.control.ChatControl;
import com.ralnerex.sdk.control.ChatEventListener;
import com.ralnerex.sdk.control.ContactEventListener;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.util.EventParams;

/**
 * Sends an SMS to a phone number with an invitation URL appended. The URL is requested from the
 * server in onResume and arrives through the registered listeners.
 */
public class ComposeAnonymousActivity extends ActionBarActivity implements TextWatcher, View.OnClickListener {

    /**
     * Sent as the source in the reinvitation event. It switches to the popup label when the
     * intent's source extra names the popup.
     */
    private String sourceLabel = "Inactive anonymous header";

    String phoneNumber;

    // optional param.
    Contact contact;

    EditText messageInput;

    private String anonymousContactName;

    private Button sendButton;

    /**
     * Declared volatile so a write from one thread is visible to finishIfIdle, which reads both
     * flags on whatever thread calls it.
     */
    volatile boolean requestingUrl = false;

    volatile boolean sending = false;

    // Invitation URL appended to the SMS; kept across instance state.
    String anonymousUrl = null;

    /**
     * Field initializers call XmsControl.getInstance when the object is constructed, before
     * onCreate runs.
     */
    final ChatControl contactController =
            XmsControl.getInstance().getClient().getCredentialControl();

    final ContactCache contactStore = (ContactCache)
            XmsControl.getInstance().getClient().getNetworkController();

    private final ChatEventListener controlListener =
            new ComposeAnonymousConversationListener(this);

    private final ContactEventListener eventListener =
        new ContactLookupListener(this);

    // Finishes sending once neither the URL request nor the SMS is pending.
    static void finishIfIdle(ComposeAnonymousActivity activity) {
        // If sending is false but requestingUrl is still true, this call does nothing; only a call
        // made after both are false runs onSendFinished.
        if (!activity.sending && !activity.requestingUrl) {
            activity.onSendFinished();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.compose_anonymous);

        anonymousContactName = getIntent().getStringExtra("ANONYMOUS_CONTACT_NAME");
        getSupportActionBar().setTitle(R.string.actionbar_compose_loading);

        phoneNumber = getIntent().getStringExtra("PHONENUMBER");

        // Without a CONTACT_ID extra, contact stays null and the send button stays disabled.
        if (getIntent().getStringExtra("CONTACT_ID") != null) {
            contact = contactStore.getContact(getIntent().getStringExtra("CONTACT_ID"));
        }

        if ("Inactive anonymous popup".equals(getIntent().getStringExtra("source"))) {
            sourceLabel = "Inactive anonymous popup";
        }

        this.sendButton = (Button) this.findViewById(R.id.send);
        sendButton.setOnClickListener(this);

        this.messageInput = (EditText) this.findViewById(R.id.messageinput);
        messageInput.addTextChangedListener(this);

        TextView nameView = (TextView) this.findViewById(R.id.nickname);
        nameView.setText(anonymousContactName);

        // Setting the text fires afterTextChanged, which runs onShown and sets the button's
        // starting state.
        messageInput.setText(getIntent().getStringExtra("MESSAGE"));

        if (savedInstanceState != null) {
            this.anonymousUrl = savedInstanceState.getString("ANONYMOUS_URL");
            // A restored true value makes onResume ask again without logging a second
            // reinvitation.
            this.requestingUrl = savedInstanceState.getBoolean("REQUESTING_URL");
            if (savedInstanceState.containsKey("CONTACT_ID")) {
                this.contact = contactStore.getContact(savedInstanceState.getString("CONTACT_ID"));
            }
        }

        // Without a URL only the loading view is shown here; onResume posts the request.
        if (anonymousUrl == null) {
            setLoading(true);
        } else {
            ((TextView) this.findViewById(R.id.desc)).setText(anonymousUrl);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            String destination = phoneNumber;
            String textMessage = messageInput.getText().toString();

            SmsResultCallback smsResultCallback = new ComposeSendCallback(this);
            setLoading(true);

            // With the nosms config flag set, no SMS goes out and the callback is told the message
            // was sent.
            if (ConfigInfo.getValue("ralnerex.anonymous.nosms")) {
                smsResultCallback.onSent();
            } else {
                // The body is the typed text, a space, the popup string, a space and the URL, so
                // typing Hi sends Hi, then the popup text, then the URL.
                SmsUtils.sendSms(destination, textMessage +
                        " " + getString(R.string.anonymous_sms_popup) + " " + anonymousUrl, this, smsResultCallback);
            }
        }
    }

    void setLoading(final boolean isLoading) {
        // The event listeners call this from network threads; views change on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While loading, the holder is shown and the button becomes INVISIBLE, keeping its
                // space. Otherwise the holder is GONE and the button is VISIBLE.
                if (isLoading) {
                    findViewById(R.id.loading_holder).setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.loading_holder).setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Recomputes the send button state after every edit.
        this.onShown();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start,
            int count, int after) {
        // nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start,
            int before, int count) {
        // nothing
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (contact != null) {
            // Only the id is saved; onCreate looks the contact up again in the cache.
            outState.putString("CONTACT_ID", contact.getContactId());
        }
        outState.putString("ANONYMOUS_URL", anonymousUrl);
        outState.putBoolean("REQUESTING_URL", requestingUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();

        contactStore.addListener(eventListener);

        contactController.addListener(controlListener);

        // A reply that arrived while paused was not seen, so the URL is requested again.
        if (anonymousUrl == null) {
            if (!requestingUrl) {
                // Logged only for a fresh request, not when asking again for one that is still
                // pending.
                logReinvitation("server-side attempt");
            }
            requestingUrl = true;
            // The flag is set before the request is posted, so it is already true when any reply
            // can arrive.
            contactController.postContactUpdate(phoneNumber, anonymousContactName);
        }
    }

    @Override
    protected void onPause(){
        // Removing both listeners here balances the adds in onResume.
        contactStore.removeListener(eventListener);

        contactController.removeListener(controlListener);

        super.onPause();
    }

    void logReinvitation(String status) {
        EventParams params = new EventParams();
        params.put("source", sourceLabel);
        params.put("status", status);

        FlurryLogger.getInstance().logEventWithParams(
                FlurryLogger.EventType.ANONYMOUS_CONTACT_REINVITATION, params);
    }

    final void onShown() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For example, text a with a null contact leaves the button disabled and not
                // focusable.
                boolean hasSendInfo = messageInput.getText().length() > 0 &&
                        contact != null;
                sendButton.setEnabled(hasSendInfo);
                sendButton.setFocusable(hasSendInfo);
            }
        });
    }

    final void onSendFinished() {
        // Posted so the reset runs on the UI thread, whatever thread calls this.
        runOnUiThread(new ComposeResetRunnable(this));
    }
}

/*
 * Shows a list of invitees, lets the user select them, and sends invitations for the selection.
 * The selection state lives in the InvitationControl taken from the session. The adapter renders
 * that state, and refresh() re-reads it to repaint the rows and set the send and select-all
 * buttons. The EXTRA_SCREEN_TITLE_INVITE extra chooses between two modes: without the invite
 * title, the screen uses an action bar title and a cancel menu, and the adapter shows the free-SMS
 * count instead of a header view. payedInvitations counts invitees handed to a send, survives
 * instance-state saves, and decides at finish whether a dismissal or a send is logged.
 */
package com.ralnerex.android.xms.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.adapters.InvitationListAdapter;
import com.ralnerex.android.xms.helpers.ActivityHelper.InviteActionOriginator;
import com.ralnerex.android.xms.helpers.ChatHelper;
import com.ralnerex.android.xms.helpers.DialogTask;
import com.ralnerex.android.xms.ui.base.AbstractXMSListActivity;
import com.ralnerex.android.xms.ui.dialog.AlertDialogFragment;
import com.ralnerex.android.xms.ui.dialog.DialogResultListener;
import com.ralnerex.sdk.control.InvitationControl;
import com.ralnerex.sdk.control.InvitationControl.ContactInvitee;
import com.ralnerex.sdk.events.IntValue;
import com.ralnerex.sdk.events2.BusProvider;
import com.ralnerex.sdk.model.ContactProperty;
import com.ralnerex.sdk.model.ExtendedContactProperty;
import com.ralnerex.sdk.TypedValue2;
import com.ralnerex.util.EventParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Listens for clicks on both footer buttons and for results from the failed-invitee and
 * phone-select dialogs, which it tells apart by fragment tag.
 */
public class InvitationActivity extends AbstractXMSListActivity implements View.OnClickListener, DialogResultListener {

    private static final String TAG = InvitationActivity.class.getSimpleName();

    /* Saved Instance identifiers */
    private static final String SI_PAYEDINVITATIONS = "com.ralnerex.android.xms.ui.InvitationActivity.SI_PAYEDINVITATIONS";

    private InvitationListAdapter adapter;

    private Button sendButton;
    private Button selectAllButton;

    private String selectLabel;
    private String deselectLabel;
    /**
     * Format string from txt_invite_send; updateButtons passes it the selected count as its single
     * argument.
     */
    private String countFormat;

    private final XmsControl session;

    private AlertDialog progressDialog;

    /**
     * Running total of invitees passed to a send from this screen; each batch adds its length, so
     * sending 2 and then 3 gives 5.
     */
    private int payedInvitations;

    /**
     * Stays false when the launching intent has no extras; when extras exist but lack the key, it
     * defaults to true.
     */
    private boolean showInviteTitle;

    private final FlurryLogger flurryLogger;

    final ChatHelper mediaHelper;
    final InvitationControl control;

    /**
     * Constructor used by the platform; it takes the process-wide logger and session, while the
     * package-private constructor lets both be passed in.
     */
    public InvitationActivity() {
        this(FlurryLogger.getInstance(), XmsControl.getInstance());
    }

    /**
     * Reads the invitation control once from the session, so every method here works on that same
     * control instance.
     */
    InvitationActivity(final FlurryLogger flurryLogger, final XmsControl session) {
        this.flurryLogger = flurryLogger;
        this.session = session;
        mediaHelper = new ChatHelper();
        control = session.getInvitationControl();
    }

    /**
     * The labels are loaded before bindButtons because it sets selectLabel as the initial text;
     * the adapter must exist before setPayedCount, which hands the count to it in one of the two
     * modes.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.abheader_bg).setBackgroundResource(R.drawable.ab_background_textured_xms);
        final TextView titleView = (TextView) findViewById(R.id.abheader_title);
        titleView.setText(R.string.txt_invites_title);

        final ListView listView = getListView();
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View footer = inflater.inflate(R.layout.layout_vertical_toolbar_buttons, null);
        // Passing false makes the footer unselectable, so list selection only reaches invitee
        // rows.
        listView.addFooterView(footer, null, false);
        // Lets focusable widgets inside rows take focus instead of the whole row.
        listView.setItemsCanFocus(true);

        showInviteTitle = false;
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            showInviteTitle = extras.getBoolean("EXTRA_SCREEN_TITLE_INVITE", true);
        }

        if (!showInviteTitle) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setTitle(R.string.txt_tab_invites);
        }
        // The adapter is given the display mode, so it must be created after showInviteTitle is
        // settled.
        adapter = new InvitationListAdapter(this, showInviteTitle, this.session);
        adapter.reload();
        setListAdapter(adapter);

        // The placeholder layout appears while the adapter has no rows; onShown later swaps in a
        // different empty view.
        listView.setEmptyView(findViewById(R.id.layout_invitations_placeholder));
        countFormat = getString(R.string.txt_invite_send);
        selectLabel = getString(R.string.txt_invite_select_all);
        deselectLabel = getString(R.string.txt_invite_deselect_all);

        //Bind buttons
        bindButtons();

        BusProvider.getBus().b(this);

        // Update the number of free SMSes
        control.loadSmsCredits();
        setPayedCount(control.getFreeSmsCount());
    }

    /**
     * The footer's generic login and settings button ids serve as send and select-all; onShown
     * calls this again to rebind them.
     */
    private void bindButtons() {
        sendButton = (Button) findViewById(R.id.login_button);
        sendButton.setOnClickListener(this);
        selectAllButton = (Button) findViewById(R.id.settings_button);
        selectAllButton.setText(selectLabel);
        selectAllButton.setOnClickListener(this);
    }

    /**
     * The cancel menu exists only in the mode without the invite title; returning false shows no
     * menu at all.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (!showInviteTitle) {
            final MenuInflater inflater = getSupportMenuInflater();
            inflater.inflate(R.menu.activity_invites, menu);
            return true;
        }
        return false;
    }

    /**
     * Home and the cancel item reset the control before finishing; any other item finishes without
     * a reset.
     */
    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        if (item.getItemId() == android.R.id.home
                || item.getItemId() == R.id.menu_invites_cancel) {
            control.reset();
        }
        finish();
        return true;
    }

    /**
     * Back resets the control's state before the default back handling closes the screen.
     */
    @Override
    public void onBackPressed() {
        control.reset();
        super.onBackPressed();
    }

    @Override
    protected final int getContentLayoutId() {
        return R.layout.activity_invitations;
    }

    /**
     * Handles only request code 2 with result code 2: the RESULT_ERROR_MESSAGE text is mapped
     * through the event dispatcher to a generic message and shown as a toast, and all other codes
     * are ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            case 2:
                switch (resultCode) {
                    case 2:
                        final String errorMessage = intent.getStringExtra("RESULT_ERROR_MESSAGE");
                        final String localizedError =
                                XmsControl.getInstance().getEventDispatcher().getGenericErrorMessage(errorMessage);

                        AndroidUtils.runToast(this, localizedError, Toast.LENGTH_SHORT, true);
                        break;
                    default:
                }
                break;
            default:
        }
    }

    /**
     * Each start opens an analytics session and logs that invites were shown, tagged with the
     * launch source.
     */
    @Override
    protected void onStart() {
        super.onStart();
        flurryLogger.startSession(this);
        final EventParams params = new EventParams(1);
        params.put("Source", getSource());
        flurryLogger.logEventWithParams(FlurryLogger.EventType.SMS_INVITES_SHOWN, params);
    }

    /**
     * The adapter listens to network and data changes only while resumed; onPause removes the same
     * two listeners, and refresh repaints anything that changed while paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        session.setActivity(this);
        session.getClient().getNetworkController().addListener(adapter);
        session.getDataManager().addListener(adapter);
        refresh();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SI_PAYEDINVITATIONS, payedInvitations);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        payedInvitations = savedInstanceState.getInt(SI_PAYEDINVITATIONS);
    }

    @Override
    protected void onPause() {
        session.getClient().getNetworkController().removeListener(adapter);
        session.getDataManager().removeListener(adapter);
        // setActivity(null) can throw IllegalStateException; catching it lets the rest of the
        // teardown still run.
        try {
            session.setActivity(null);
        } catch (final IllegalStateException ignored) { }

        // Dismissed and cleared so no dialog stays attached to a window that is pausing or
        // closing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Finish-time work runs only when the screen is closing, not when it is merely paused.
        if (isFinishing()) {
            if (!showInviteTitle) {
                final XmsControl session = this.session;
                final String countryCode = AndroidUtils.getCountryCode(session.getAppContext());
                session.getClient().getNetworkController().lookupContactByPhoneWithFlag("XMSBOT", countryCode, true);
            }

            // A zero count logs a dismissal; otherwise the count is logged as a send, so 4
            // invitations give the Amount value "4P".
            if (payedInvitations == 0) {
                final EventParams params = new EventParams(1);
                params.put("Source", getSource());
                flurryLogger.logEventWithParams(FlurryLogger.EventType.SMS_INVITES_DISMISSED, params);
            } else {
                logInvitesSent(String.format("%dP", payedInvitations));
            }
        }

        super.onPause();
    }

    /**
     * The heartbeat is stopped only when the screen is finishing in the mode without the invite
     * title; the analytics session ends on every stop, pairing with onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!showInviteTitle && isFinishing()) {
            XmsControl.getInstance().getPushControl().getHeartbeatControl().stop();
        }
        flurryLogger.endSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.getBus().a(this);
        // Guarded because the adapter is assigned partway through onCreate.
        if (adapter != null) {
            adapter.getRefresher().stop();
        }
    }

    /**
     * Result is fixed to YES, and Amount carries the caller's text, such as the count-plus-P form
     * built in onPause.
     */
    void logInvitesSent(final String result) {
        final EventParams params = new EventParams(3);
        params.put("Source", getSource());
        params.put("Result", "YES");
        params.put("Amount", result);
        flurryLogger.logEventWithParams(FlurryLogger.EventType.SMS_INVITES_SENT, params);
    }

    /**
     * Maps the EXTRA_ORIGINATOR ordinal to an analytics label. A missing extra or the value -1
     * counts as UNKNOWN, which reports the same label as REGISTRATION. For example, the ordinal of
     * CONTACTS gives "Contacts", while FACEBOOK and unlisted values give an empty string.
     */
    private String getSource() {
        final Bundle extras = getIntent().getExtras();
        InviteActionOriginator originator = InviteActionOriginator.UNKNOWN;

        if (extras != null) {
            final int o = extras.getInt("EXTRA_ORIGINATOR", -1);
            if (o != -1) {
                // The int indexes values() directly, so any other number outside the ordinal range
                // throws ArrayIndexOutOfBoundsException.
                originator = InviteActionOriginator.values()[o];
            }
        }

        final String source;
        switch (originator) {
            case REGISTRATION:
                source = "Post Registration";
                break;
            case UNKNOWN:
                source = "Post Registration";
                break;
            case INVITE_PROMO:
                source = "Interstitials";
                break;
            case ADD_CONTACT:
                source = "Add Contacts";
                break;
            case FACEBOOK:
                source = "";
                break;
            case CONTACTS:
                source = "Contacts";
                break;
            default:
                source = "";
                break;
        }
        return source;
    }

    /**
     * Hides the invitation placeholder and makes content_layout_1 the list's empty view, then
     * rebinds the footer buttons and updates their state.
     */
    public final void onShown() {
        findViewById(R.id.layout_invitations_placeholder).setVisibility(View.GONE);
        getListView().setEmptyView(findViewById(R.id.content_layout_1));
        //Bind buttons
        bindButtons();
        updateButtons();
    }

    @Override
    public void onClick(final View v) {
        if (v == sendButton) {
            // The batch is counted as soon as the send starts, before the task runs.
            final ContactInvitee[] invitees = control.getSelectedInvitees();
            payedInvitations += invitees.length;
            adapter.notifyDataSetChanged();
            final DialogTask task = new InvitationSendTask(this, DialogTask.createActivityHolder(this), invitees);
            task.setCancellable(false);
            task.execute();
        } else if (v == selectAllButton) {
            // Toggles: if every invitee is already selected the button clears them, otherwise it
            // selects them all.
            if (control.allSelected()) {
                control.deselectAll();
            } else {
                control.selectAll();
            }
            refresh();
        }
    }

    /**
     * Callers use this after any change to the selection or the credits, so the rows and the
     * buttons stay in step with the control.
     */
    public final void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateButtons();
    }

    /**
     * Send is enabled only when at least one invitee is selected, so 0 disables it. The select-all
     * label flips to deselect once all are selected, and that button is disabled when there are no
     * invitees.
     */
    private void updateButtons() {
        final int selectedCount = control.getSelectedCount();
        sendButton.setEnabled(selectedCount > 0);
        sendButton.setText(String.format(countFormat, selectedCount));
        selectAllButton.setText(control.allSelected() ? deselectLabel : selectLabel);
        selectAllButton.setEnabled(control.getInviteeCount() != 0);
    }

    /**
     * Otto subscriber: an IntValue event carries the new free-SMS count, which is shown before the
     * buttons are refreshed.
     */
    @com.squareup.otto.Subscribe
    public void onFreeSmsEvent(final IntValue event) {
        setPayedCount(event.getValue());
        refresh();
    }

    /**
     * With the invite title, a positive count shows the free-invitations header; for example, 5
     * fills txt_invite_count_free with 5. Zero or less hides the header. Without the title, the
     * count goes to the adapter.
     */
    private void setPayedCount(final int count) {
        if (showInviteTitle) {
            final View freeView = findViewById(R.id.layout_freeInvitations);
            if (count > 0) {
                ((TextView) findViewById(R.id.freeInvitations_lable))
                        .setText(getString(R.string.txt_invite_count_free, count));
                freeView.setVisibility(View.VISIBLE);
            } else {
                freeView.setVisibility(View.GONE);
            }
        } else {
            adapter.setFreeSmsCount(count);
        }
    }

    /**
     * For the failed-invitee dialog, ids are looked up in the control, unknown ones are dropped,
     * and the rest are resent; nothing is sent if none remain. For the phone-select dialog, result
     * is the picked position in the invitee's numbers.
     */
    @Override
    public final void onDialogResult(final AlertDialogFragment fragment, final int result, final Bundle args) {
        final String tag = fragment.getTag();
        if ("InvitationDialogTag".equals(tag)) {
            final ArrayList<String> failedInvitees = args.getStringArrayList("INVITATION_DIALOG_FAILED_INVITEES");
            final List<ContactInvitee> invitees = new ArrayList<ContactInvitee>(failedInvitees.size());
            for (final String failedInvitee : failedInvitees) {
                final ContactInvitee invitee = control.getInvitee(failedInvitee);
                if (invitee != null) {
                    invitees.add(invitee);
                }
            }
            if (!invitees.isEmpty()) {
                resendInvitees(invitees.toArray(new ContactInvitee[invitees.size()]));
            }
        } else if ("PhoneSelectDialogTag".equals(tag)) {
            final String contactId = args.getString("PhoneSelectDialogTag");
            final ContactInvitee invitee = control.getInvitee(contactId);
            if (invitee != null) {
                final String[] numbers = getPhoneNumbers(invitee);
                // Results at or beyond the number count are ignored; for example, 2 with two
                // numbers changes nothing.
                if (result < numbers.length) {
                    // Storing the chosen number and selecting the invitee together means one pick
                    // both sets the number and adds the invitee to the selection.
                    invitee.setUserDefinedPhoneNumber(numbers[result]);
                    control.selectInvitee(invitee);

                    refresh();
                }
            }
        }
    }

    /**
     * Hands the batch to sendSmsAsync with the application context rather than this activity, then
     * removes the batch from the selection.
     */
    void resendInvitees(final ContactInvitee[] invitees) {
        control.sendSmsAsync(invitees, getApplicationContext());
        control.deselectInvitees(invitees);
    }

    /**
     * The contact id is stored under the same key as the fragment tag, and onDialogResult reads it
     * back from there. The items come from getPhoneNumbers, whose order onDialogResult indexes
     * into.
     */
    public final void showPhoneSelectDialog(final ContactInvitee invitee) {
        final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
        builder.setTitle(invitee.getString(ContactProperty.DISPLAY_NAME));
        builder.setItems(getPhoneNumbers(invitee));
        final Bundle args = new Bundle();
        args.putString("PhoneSelectDialogTag", invitee.getContactId());
        builder.setArguments(args);
        builder.setCancelable(true);
        builder.create().show(getSupportFragmentManager(), "PhoneSelectDialogTag");
    }

    /**
     * Casts PHONE_NUMBERS to a Vector whose elements must be TypedValue2, and copies each value in
     * order, so array index i matches element i. An empty vector gives an empty array.
     */
    private static String[] getPhoneNumbers(final ContactInvitee invitee) {
        final Vector<?> numbers = (Vector<?>) invitee.getProperty(ExtendedContactProperty.PHONE_NUMBERS);
        final String[] array = new String[numbers.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = (((TypedValue2) numbers.elementAt(i)).getValue());
        }
        return array;
    }
}

/*
 * Shows a developer screen of device, app, config and session values, each copied to the clipboard
 * when tapped, plus a switch and a test dialog for SMS forwarding. Changing the switch opens
 * dialog 1 for a phone number. Its buttons either submit the new state through SmsForwarding or
 * restore the switch. While the activity is resumed, FeatureStatusResult and ForwardingState
 * events from the Otto bus resync the switch. The menu emails a text log of the shown values,
 * copies the database on a background executor, opens a database browser or refreshes the push
 * token.
 */
package com.ralnerex.android.xms.ui.devinfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.db_browser.DatabaseProfile;
import com.ralnerex.android.db_browser.DatabaseTablesActivity;
import com.ralnerex.android.persist.DatabaseManager;
import com.ralnerex.android.persist.XMSDatabaseProfileHelper;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.forwarding.FeatureStatusResult;
import com.ralnerex.android.xms.forwarding.ForwardingState;
import com.ralnerex.android.xms.forwarding.SmsForwarding;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ConfigInfo;
import com.ralnerex.sdk.events2.BusProvider;
import com.ralnerex.util.Digest;
import com.ralnerex.util.TaskExecutor;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DevInfoActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener {
    /**
     * Shared by the push token timestamp summary and the copied log header. It uses the device
     * default locale for month names.
     */
    private static final SimpleDateFormat logDateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.getDefault());
    /**
     * Holds the last contact number entered in the SMS setup dialog, set by SaveSmsSetupListener.
     * Being static, it outlives this activity instance, and a non-empty value prefills dialog 2
     * when that dialog is built.
     */
    static String smsContactNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Developer Options");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        // Every key looked up below must exist in dev_info, because the results are dereferenced
        // without null checks.
        addPreferencesFromResource(R.xml.dev_info);

        Preference deviceModelPref = findPreference("dev_device_model");
        Preference osVersionPref = findPreference("dev_os_version");
        Preference apiLevelPref = findPreference("dev_api_level");
        Preference appVersionPref = findPreference("dev_app_version");
        Preference clientIdPref = findPreference("dev_client_id");
        Preference clientSecretPref = findPreference("dev_client_secret");
        Preference pushSenderIdPref = findPreference("dev_gcm_id");
        Preference pushDestTokenPref = findPreference("dev_push_dest");
        Preference pushTokenTimestampPref = findPreference("dev_push_dest_timestamp");
        Preference dbNamePref = findPreference("dev_environment_name");
        Preference networkIdPref = findPreference("dev_user_network_id");
        Preference userServerPref = findPreference("dev_user_server");

        Preference facebookConnectPref = findPreference("dev_facebook_id");

        // Each of these shares onPreferenceClick, which copies its summary. The device model
        // preference gets no click listener.
        osVersionPref.setOnPreferenceClickListener(this);
        apiLevelPref.setOnPreferenceClickListener(this);
        appVersionPref.setOnPreferenceClickListener(this);
        clientIdPref.setOnPreferenceClickListener(this);
        clientSecretPref.setOnPreferenceClickListener(this);
        pushSenderIdPref.setOnPreferenceClickListener(this);
        pushDestTokenPref.setOnPreferenceClickListener(this);
        pushTokenTimestampPref.setOnPreferenceClickListener(this);
        dbNamePref.setOnPreferenceClickListener(this);
        networkIdPref.setOnPreferenceClickListener(this);
        userServerPref.setOnPreferenceClickListener(this);

        facebookConnectPref.setOnPreferenceClickListener(this);

        deviceModelPref.setSummary(AndroidUtils.getDeviceName());
        osVersionPref.setSummary(String.valueOf(Build.VERSION.RELEASE));
        apiLevelPref.setSummary(String.valueOf(Build.VERSION.SDK_INT));
        // If the package lookup fails, the stack trace is printed and the summary keeps its layout
        // default.
        try {
            appVersionPref.setSummary(AndroidUtils.getAppVersionName(this));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        clientIdPref.setSummary(ConfigInfo.hasError("ralnerex.client.id"));
        clientSecretPref.setSummary(ConfigInfo.hasError("ralnerex.client.secret"));
        pushSenderIdPref.setSummary(ConfigInfo.hasError("c2dm.senderid"));
        dbNamePref.setSummary(ConfigInfo.hasError("ralnerex.environment.name"));

        final XmsControl xmsControl = XmsControl.initialize(getApplicationContext());
        xmsControl.getClient().getSession();

        pushDestTokenPref.setSummary(ClientSession.getValue("C2DM_REGISTRATION_ID"));
        // The timestamp may be absent. In that case the summary is left as declared in the layout
        // instead of formatting a null.
        Long pushTokenTimestamp = ClientSession.getLong("C2DM_REGISTRATION_TIMESTAMP");
        if (pushTokenTimestamp != null) {
            pushTokenTimestampPref.setSummary(logDateFormat.format(new Date(pushTokenTimestamp)));
        }
        networkIdPref.setSummary(ClientSession.getValue("userId"));
        userServerPref.setSummary(ClientSession.getValue("server"));

        final String faceBookId = xmsControl.getStorage().getUserId();
        // TextUtils.isEmpty covers both null and empty ids.
        facebookConnectPref.setSummary(TextUtils.isEmpty(faceBookId) ? "Facebook not connected" : faceBookId);

        CheckBoxPreference featureSwitch = (CheckBoxPreference) findPreference("dev_feature_bscision");
        featureSwitch.setChecked(SmsForwarding.isEnabled());
        // The change listener opens the phone-number dialog and disables the switch until a Cancel
        // or a status event re-enables it.
        featureSwitch.setOnPreferenceChangeListener(new FeatureToggleChangeListener(this, featureSwitch));
        Preference smsSetup = findPreference("dev_feature_bscision_sms");
        smsSetup.setOnPreferenceClickListener(new SmsSetupClickListener(this));
        // SMS setup is enabled or disabled once here, from the forwarding state at creation.
        smsSetup.setEnabled(SmsForwarding.isEnabled());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bus registration lives only between onResume and onPause, so the @Subscribe handlers
        // below never touch the preferences while the activity is paused.
        BusProvider.getBus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The Activity keeps the dialog returned for each id and reuses it for later showDialog
        // calls. This setup, including the prefill, therefore runs on the first show only. Unknown
        // ids return null.
        Dialog dialog = null;
        switch (id) {
            case 1:
                View dialogView = View.inflate(this, R.layout.single_edittext_dialog, null);
                EditText editText = (EditText) dialogView.findViewById(2131362316);
                // The field starts with "+31" and the caret is placed after those three
                // characters, so the user types the rest of the number.
                editText.setText("+31");
                editText.setLines(1);
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                editText.setSelection(3, 3);
                editText.requestFocus();

                dialog = new AlertDialog.Builder(this).setTitle("Enter your phone number").setView(dialogView).
                        setPositiveButton("Ok", new SavePhoneNumberListener(this, editText)).
                        setNegativeButton("Cancel", new CancelFeatureSwitchListener(this)).create();
                break;
            case 2:
                View dialogView2 = View.inflate(this, R.layout.two_edittext_dialog, null);
                EditText editText1 = (EditText) dialogView2.findViewById(R.id.first);
                editText1.setHint("SMS contact phone number");
                editText1.setLines(1);
                editText1.setInputType(InputType.TYPE_CLASS_PHONE);
                EditText editText2 = (EditText) dialogView2.findViewById(R.id.second);
                editText2.setHint("SMS text");
                editText2.setText("");
                editText2.setLines(1);
                editText2.setInputType(InputType.TYPE_CLASS_TEXT);

                // When an earlier send saved a number, it is prefilled and focus goes straight to
                // the SMS text field.
                if (!TextUtils.isEmpty(smsContactNumber)) {
                    editText1.setText(smsContactNumber);
                    editText2.requestFocus();
                } else {
                    editText1.requestFocus();
                }

                dialog = new AlertDialog.Builder(this).setTitle("Setup SMS").setView(dialogView2).
                        setPositiveButton("Send", new SaveSmsSetupListener(this, editText1, editText2)).
                        setNegativeButton("Cancel", new CancelSmsSetupListener(this)).create();
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        getSupportMenuInflater().inflate(R.menu.dev_info, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up button just closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onMenuItemSelected(featureId, item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Builds a plain-text log and hands it to Digest for emailing. The log has a header with
        // the current time, then each top-level preference category in screen order, except the
        // one keyed "feature_switches".
        if (item.getItemId() == R.id.copy_log) {
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            StringBuilder fullLog = new StringBuilder();
            fullLog.append("Log date: " + logDateFormat.format(new Date(System.currentTimeMillis())) + "\n");
            for (int i = 0; i < preferenceScreen.getPreferenceCount(); ++i) {
                Preference preference = preferenceScreen.getPreference(i);
                // Preferences placed directly on the screen rather than inside a category are left
                // out of the log.
                if (preference instanceof PreferenceCategory && !"feature_switches".equals(preference.getKey())) {
                    appendCategory((PreferenceCategory) preference, fullLog);
                }
            }

            Digest.sendReportByEmail(this, fullLog.toString(), "Application info");
            return true;
        } else if (item.getItemId() == R.id.copy_db) {
            // The copy does file I/O, so it runs on the shared executor and reports back through
            // UI-thread toasts.
            TaskExecutor.getInstance().submit(new CopyDatabaseRunnable(this));
            return true;
        } else if (item.getItemId() == R.id.open_db_browser) {
            String databaseName = DatabaseManager.getDatabaseName();
            int dbVersion = DatabaseManager.getVersion();
            XMSDatabaseProfileHelper helper = new XMSDatabaseProfileHelper();
            DatabaseProfile profile1 = new DatabaseProfile("Profile #1", 100, 50, 30, 7, 60, 20, 10, 10);
            DatabaseProfile profile2 = new DatabaseProfile("Profile #2", 50, 20, 10, 3, 30, 10, 5, 2);
            DatabaseProfile profile3 = new DatabaseProfile("Profile #3", 5, 2, 1, 2, 10, 5, 2, 1);
            ArrayList<DatabaseProfile> databaseProfiles = new ArrayList<DatabaseProfile>();
            databaseProfiles.add(profile1);
            databaseProfiles.add(profile2);
            databaseProfiles.add(profile3);

            // Launches the browser with the current database name and version, the profile helper
            // and the three profiles in the order added. This branch then falls through to the
            // final return true.
            DatabaseTablesActivity.launch(this, databaseName, dbVersion, helper, databaseProfiles);
        } else if (item.getItemId() == R.id.refresh_push_token) {
            XmsControl.getInstance().getPushControl().unregister(true);
            // The toast is shown right after requesting unregistration, without waiting for any
            // result.
            AndroidUtils.showToast(getApplicationContext(), "Got it! Refreshing GCM Push token...");

        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Appends one category as a titled block framed by dash lines, then one "title: summary" line
     * per child, all with CRLF breaks. For example, a category "Device" with one child "API level"
     * summarised "19" gives dashes, "Device", dashes, "API level: 19" and a trailing CRLF. A child
     * with no summary prints "null", through Java string concatenation.
     */
    private static void appendCategory(PreferenceCategory preferenceCategory, StringBuilder fullLog) {
        fullLog.append("\r\n----------------------------------------");
        fullLog.append("\r\n").append(preferenceCategory.getTitle());
        fullLog.append("\r\n----------------------------------------");
        for (int j = 0; j < preferenceCategory.getPreferenceCount(); ++j) {
            Preference pref = preferenceCategory.getPreference(j);
            fullLog.append("\r\n");
            fullLog.append(pref.getTitle() + ": " + pref.getSummary());
        }
        fullLog.append("\r\n");
    }

    @Subscribe
    public void onSMSForwardingFeatureEvent(ForwardingState forwardingState) {
        // Any forwarding state event just resyncs the checkbox with SmsForwarding.isEnabled(). The
        // event's payload is not read.
        CheckBoxPreference featureSwitch = (CheckBoxPreference) findPreference("dev_feature_bscision");
        featureSwitch.setChecked(SmsForwarding.isEnabled());
    }

    @Subscribe
    public void handleSmsForwardingFeatureTestEvents(FeatureStatusResult featureStatusResult) {
        // Ends the wait that the switch change started: the switch is resynced and re-enabled.
        // Then a success schedules a client reconnect and a failure shows a toast.
        CheckBoxPreference featureSwitch = (CheckBoxPreference) findPreference("dev_feature_bscision");
        featureSwitch.setChecked(SmsForwarding.isEnabled());
        featureSwitch.setEnabled(true);
        if (featureStatusResult.success) {
            XmsControl.getInstance().getClient().scheduleReconnect();
        } else {
            Toast.makeText(this, "Feature switch failed!", Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // From Honeycomb on, the summary goes to the clipboard as ClipData labelled with the
        // preference title. Older releases use the deprecated text clipboard, which takes only the
        // text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(preference.getTitle(), preference.getSummary());
            clipboard.setPrimaryClip(clip);
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(preference.getSummary());
        }
        Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
        return true;
    }
}

/*
 * Builds the account settings screen from the preferences XML and wires its rows: the PIN row
 * opens a context menu to share or copy the PIN, the web code and email rows start other
 * activities, and the picture row opens a source chooser dialog. A new picture comes back through
 * onActivityResult, may be cropped first, and is uploaded by setProfilePicture; onEvent then
 * records it and posts the outcome to the UI thread. Listeners, the picture cache, the context
 * menu and the email status listener are set in onResume and released in onPause, while the
 * analytics session runs from onStart to onStop. The virtual number row and the logo follow
 * forwarding state and cobranding events.
 */
package com.ralnerex.android.xms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.InputFilter;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ralnerex.android.cobranding.ActivationFlag;
import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.commons.cache.ImageCacheListener;
import com.ralnerex.android.xms.EmailVerificationManager;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.UploadFacebookTokenTask;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.adapters.IconLabelAdapter;
import com.ralnerex.android.xms.forwarding.ForwardingState;
import com.ralnerex.android.xms.forwarding.SmsForwarding;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.helpers.DialogTask;
import com.ralnerex.android.xms.helpers.MediaPickerHelper;
import com.ralnerex.android.profilepicture.ProfilePictureManager;
import com.ralnerex.android.xms.provider.ProfilePictureSource;
import com.ralnerex.android.xms.ui.dialog.ShareDialog;
import com.ralnerex.android.xms.ui.view.DisplayPicturePreference;
import com.ralnerex.android.xms.ui.view.VirtualNumberPreference;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.control.EmailVerificationListener;
import com.ralnerex.sdk.control.MediaUploadListener;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.events.MediaEvent;
import com.ralnerex.sdk.events2.BusProvider;
import com.ralnerex.sdk.events2.UserUtils;
import com.ralnerex.util.Log2;
import com.ralnerex.util.EventParams;
import com.ralnerex.util.StringUtils;
import com.ralnerex.util.TaskExecutor;
import com.facebook.UiLifecycleHelper;
import com.squareup.otto.Subscribe;

import java.io.File;

public class SettingsActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener, ImageCacheListener, MediaUploadListener
{
    protected static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * These keys must match the preference keys in R.xml.preferences, since onCreate calls methods
     * on what findPreference returns for them.
     */
    private final String pinKey = "pin";
    private final String webXmsCodeKey = "web_xms_code";
    private final String emailKey = "email";
    private final String virtualNumberKey = "virtual_number";
    private final String generalKey = "general";
    /**
     * Set in onCreate. When the session has no PIN it holds the pin_unavailable text instead, so
     * the title, share body and clipboard copy all show that text.
     */
    private String userPin;
    /**
     * Created lazily by getMediaAttachmentHelper, or in onRestoreInstanceState when the saved flag
     * is set. onSaveInstanceState writes that flag only while this is non-null.
     */
    private MediaPickerHelper mediaAttachmentHelper;
    private UiLifecycleHelper uiLifecycleHelper;
    private Preference emailPreference;
    /**
     * Kept in a field because updateVirtualNumberSummary can remove it from generalCategory, after
     * which findPreference could no longer find it to add it back.
     */
    private VirtualNumberPreference virtualNumberPreference;
    private PreferenceCategory generalCategory;
    /**
     * keeps the current status (verified / unverified) of the email address currently linked to this user's XMS account
     */
    EmailVerificationManager statusController;
    DisplayPicturePreference displayPicturePreference;

    /**
     * Logs a PROFILE_PICTURE_CHANGE event with one parameter, keyed "Profile Picture Updated",
     * that carries the given source.
     */
    final void logPictureSource(String source)
    {
        EventParams parameters = new EventParams();
        parameters.put("Profile Picture Updated", source);
        FlurryLogger.getInstance().logEventWithParams(FlurryLogger.EventType.PROFILE_PICTURE_CHANGE, parameters);
    }

    /**
     * This logs the same event type as logPictureSource. Only the parameter key tells the
     * two cases apart in analytics.
     */
    final void setPictureSource(String source)
    {
        EventParams parameters = new EventParams();
        parameters.put("Set new Profile Picture", source);
        FlurryLogger.getInstance().logEventWithParams(FlurryLogger.EventType.PROFILE_PICTURE_CHANGE, parameters);
    }

    /**
     * Only a successful upload whose media is "PROFILE_PICTURE" records the picture and posts
     * ProfilePictureResult. A successful upload of other media does nothing. Any other event type
     * posts ProfilePictureFailedRunnable, whatever its media.
     */
    @Override
    public final void onEvent(MediaEvent mediaEvent)
    {
        if (mediaEvent.getType().equals(MediaEvent.Type.UPLOAD_SUCCESSFUL)) {
            if (mediaEvent.getMedia().equals("PROFILE_PICTURE")) {

                // The source "ralnerex" stored here is one of the values onCreateDialog checks
                // before it offers the Facebook option.
                boolean pictureUploaded = ProfilePictureManager.uploadPicture(mediaEvent.getMediaUrl(), "ralnerex", clientSession);
                // The return value of uploadPicture is handed to ProfilePictureResult.
                // runOnUiThread puts the result on the UI thread.
                runOnUiThread(new ProfilePictureResult(this, pictureUploaded));
            }
        } else {
            runOnUiThread(new ProfilePictureFailedRunnable(this));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // DialogTask is attached here and attached again in onResume through attachActivity.
        // onPause detaches it.
        DialogTask.attach(this);
        // The helper passes lifecycle calls to the Facebook SDK, and FacebookSessionCallback
        // receives the session changes. The overrides below each forward their call to it.
        uiLifecycleHelper = new UiLifecycleHelper(this, new FacebookSessionCallback(this));
        if (uiLifecycleHelper != null) {
            uiLifecycleHelper.onCreate(savedInstanceState);
        }

        // The preferences must be inflated before any of the findPreference calls below.
        addPreferencesFromResource(R.xml.preferences);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        updateLogo();

        XmsControl instance = XmsControl.getInstance();
        clientSession = instance.getClient().getSession();
        // The PIN comes from a static ClientSession value, not from the session object fetched
        // just above.
        userPin = ClientSession.getValue("com.ralnerex.xms.USER_PIN");

        if (userPin == null) {
            userPin = getString(R.string.pin_unavailable);
            FlurryLogger.getInstance().logEvent(FlurryLogger.EventType.USER_PIN_IS_NULL);
        }
        Preference pinPreference = findPreference(pinKey);
        pinPreference.setTitle(getString(R.string.pin, userPin));
        pinPreference.setOnPreferenceClickListener(this); //To allow opening the context menu for copying it to the clipboard
        
        generalCategory = (PreferenceCategory) findPreference(generalKey);
        virtualNumberPreference = (VirtualNumberPreference) findPreference(virtualNumberKey);
        // This call only sets the branding. Whether the row is shown is decided in onResume and by
        // forwarding events.
        updateVirtualNumber();
        
        Preference webXmsCodePreference = findPreference(webXmsCodeKey);
        webXmsCodePreference.setOnPreferenceClickListener(this);

        emailPreference = findPreference(emailKey);
        emailPreference.setOnPreferenceClickListener(this);
        // Its listener is added in onResume and removed in onPause, so email status callbacks
        // reach accountListener only between those two calls.
        statusController = EmailVerificationManager.getInstance(instance, FlurryLogger.getInstance());

        displayPicturePreference = (DisplayPicturePreference) findPreference("user_dp");
        displayPicturePreference.setOnPreferenceClickListener(this);
        
        //Restrict the LED colours to the ones the device's launcher supports
        ListPreference led_colors; // for leds light up option:
        // Any launcher other than the two handled cases keeps the LED list defined in the XML.
        switch (AndroidUtils.getCustomLauncher(getApplicationContext())) {
        case Sense:
            led_colors = (ListPreference) findPreference("lightoptions");
            led_colors.setEntries(R.array.sense_led_options);
            led_colors.setEntryValues(R.array.sense_led_values);
            // A stored value that is neither empty nor this launcher's fixed value is overwritten
            // with that fixed value. Any colour picked from the earlier list is then replaced.
            if (!"00FF00".equals(led_colors.getValue()) && !"".equals(led_colors.getValue())) {
                led_colors.setValue("00FF00");
            }
            break;

        case LG:
            led_colors = (ListPreference) findPreference("lightoptions");
            led_colors.setEntries(R.array.lg_led_options);
            led_colors.setEntryValues(R.array.lg_led_values);
            if (!"FFFFFF".equals(led_colors.getValue()) && !"".equals(led_colors.getValue())) {
                led_colors.setValue("FFFFFF");
            }
            break;

        default:
            break;
        }

        InputFilter[] filterArray = new InputFilter[1];
        // For example, a pasted 40-character name keeps only its first 31 characters in the field.
        filterArray[0] = new InputFilter.LengthFilter(31); // only 31 chars allowed
        Preference preferenceMatch = findPreference("fullname");

        // If "fullname" is not an EditTextPreference, no length limit is applied.
        if (preferenceMatch instanceof EditTextPreference) {
            ((EditTextPreference) preferenceMatch).getEditText().setFilters(filterArray);
        }
    }

    private void updateVirtualNumber()
    {
       // Each call runs XmsControl.initialize with the application context and takes the branding
       // from its analytics object. updateLogo does the same for the action bar logo.
       virtualNumberPreference.setBranding(XmsControl.initialize(getApplicationContext()).getAnalytics().getVirtualNumberBranding());
    }
    
    private void updateLogo()
    {
      getSupportActionBar().setLogo(XmsControl.initialize(getApplicationContext()).getAnalytics().getLogo());
    }

    /**
     * Otto subscriber for forwarding state. A null virtualNumber hides the row, and any other
     * value shows it as the summary.
     */
    @Subscribe
    public void onSMSForwardingFeatureEvent(final ForwardingState state) {
        updateVirtualNumberSummary(state.virtualNumber);
    }
    
    /**
     * A new activation flag refreshes both cobranded items, the action bar logo and the virtual
     * number branding.
     */
    @Subscribe
    public void onCobrandingResourceProviderEvent(final ActivationFlag activationFlag) {
        updateLogo();
        updateVirtualNumber();
    }
    
    /**
     * For a non-null number the row is added back to the General category and the number becomes
     * its summary. For null the row is removed from that category.
     */
    private void updateVirtualNumberSummary(String virtualNumber)
    {
       if(virtualNumber != null) {
          generalCategory.addPreference(virtualNumberPreference);
          virtualNumberPreference.setSummary(virtualNumber);
       }
       else {
          generalCategory.removePreference(virtualNumberPreference);
       }
    }

    /**
     * For a set address that is not verified, the title is the address and the summary is
     * settings_status_not_set. For an empty address, the title is settings_not_set and the summary
     * is settings_status_empty, whatever isVerified says.
     */
    final void updateEmailPreference(String emailAddress, boolean isVerified)
    {
        // email address set?
        if (StringUtils.isNotEmpty(emailAddress)) {
            emailPreference.setTitle(emailAddress);
        } else {
            emailPreference.setTitle(getString(R.string.settings_not_set));
        }

        String status = StringUtils.isNotEmpty(emailAddress) ? (isVerified ? getString(R.string.settings_status_set) : getString(R.string.settings_status_not_set)) : getString(R.string.settings_status_empty);
        emailPreference.setSummary(status);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (uiLifecycleHelper != null) {
            uiLifecycleHelper.onDestroy();
        }
        // Added in setProfilePicture.
        XmsControl.getInstance().getClient().getStatusControl().removeListener(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
        // The flag exists only if a helper was alive at save time, so a helper is rebuilt only
        // when a pick or capture was under way. restoreState gets back what saveState wrote.
        if (state.getBoolean("MEDIA_ATTACHMENT_IN_PROGRESS", false)) {
            mediaAttachmentHelper = new MediaPickerHelper(this);
            mediaAttachmentHelper.restoreState(state);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        if (uiLifecycleHelper != null) {
            uiLifecycleHelper.onSaveInstanceState(state);
        }

        if (mediaAttachmentHelper != null) {
            state.putBoolean("MEDIA_ATTACHMENT_IN_PROGRESS", true);
            mediaAttachmentHelper.saveState(state);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (uiLifecycleHelper != null) {
            uiLifecycleHelper.onResume();
        }

        // Registering here lets the PIN row open its share and copy menu. onPause unregisters it.
        registerForContextMenu(getListView());
        // Paired with removePicture in onPause, using the same "large" argument.
        XmsControl.getInstance().getDataManager().enqueuePicture(this, "large");
        // Set here as well as in onStart because onPause clears it, and a pause followed by a
        // resume does not run onStart again.
        findPreference("soundoptions").setOnPreferenceChangeListener(new SettingsPushPreferenceListener(this));

        DialogTask.attachActivity(this);

        statusController.addListener(accountListener);
        // The email row is filled at once with the manager's current address and status, without
        // waiting for the fetch. accountListener, added just before, is registered before any
        // callback the fetch may trigger.
        statusController.fetchServerEmail();
        updateEmailPreference(statusController.getEmailAddress(), statusController.isVerified());
        com.ralnerex.sdk.events2.BusProvider.getBus().b(this);
        // When forwarding is disabled, the null path of updateVirtualNumberSummary hides the row.
        if(SmsForwarding.isEnabled()) {
           updateVirtualNumberSummary(SmsForwarding.getForwardingNumber());
        }
        else {
           updateVirtualNumberSummary(null);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        BusProvider.getBus().a(this);

        if (uiLifecycleHelper != null) {
            uiLifecycleHelper.onPause();
        }
        XmsControl.getInstance().getDataManager().removePicture(this, "large");
        findPreference("soundoptions").setOnPreferenceChangeListener(null);

        unregisterForContextMenu(getListView());
        
        DialogTask.detach();
        statusController.removeListener(accountListener);
    }

    /**
     * Up navigation opens the home screen through ActivityHelper. Every other item returns the
     * superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                ActivityHelper.openHome((Context) this);
                break;
            default:
               result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        findPreference("user_dp").setOnPreferenceChangeListener(new SettingsListViewRefreshListener(this));

        String fullname = getPreferenceManager().getSharedPreferences().getString("fullname", null);
        Preference fullnamePreference = getPreferenceScreen().findPreference("fullname");
        
        // A name is used as summary and default value only if UserUtils accepts it. Otherwise the
        // summary is a description built around the brand string.
        if (UserUtils.isFullName(fullname)) {
            fullnamePreference.setDefaultValue(fullname);
            fullnamePreference.setSummary(fullname);
        } else {
            fullnamePreference.setSummary(this.getString(R.string.settings_full_name_description, this.getString(R.string.brand)));
        }
        
        fullnamePreference.setOnPreferenceChangeListener(new SettingsEmailPreferenceListener(this));
        findPreference("soundoptions").setOnPreferenceChangeListener(new SettingsPushPreferenceListener(this));
        // This session pairs with endSession in onStop. ACT_SETTINGS is logged on every start, so
        // coming back from another activity logs it again.
        FlurryLogger.getInstance().startSession(this);
        FlurryLogger.getInstance().logEvent(FlurryLogger.EventType.ACT_SETTINGS);
       
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryLogger.getInstance().endSession(this);
    }

    /**
     * Returns true for every key, including keys not listed here, so each click is reported as
     * handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        String key = preference.getKey();
        if (pinKey.equals(key)) {
            openContextMenu(getListView()); //To allow copying this to the clipboard
        } else if (webXmsCodeKey.equals(key)) {
            ActivityHelper.WebXmsLoginOriginator originator = ActivityHelper.WebXmsLoginOriginator.SETTINGS;
            // The originator is sent as its enum ordinal. Reordering WebXmsLoginOriginator
            // therefore changes the number the login activity receives for SETTINGS.
            startActivity(new Intent(getApplicationContext(), WebXmsLoginActivity.class).putExtra("EXTRA_ORIGINATOR", originator.ordinal()));
        } else if ("user_dp".equals(key)) {
            // Dialog id 2 is the picture source chooser built in onCreateDialog.
            showDialog(2);
        } else if (emailKey.equals(key)) {
            startActivity(new Intent(getApplicationContext(), EmailEditActivity.class));
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The Facebook helper gets every result first, whatever the request or result code.
        if (uiLifecycleHelper != null) {
            uiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
        }

        if (resultCode == RESULT_OK) {
            Uri imageUri = null;
            if (data != null) {
                // A result may come without an Intent or without data. The Uri then stays null
                // until a branch falls back to the helper's camera Uri.
                imageUri = data.getData();
            }
            switch (requestCode) {
            case 1:
                DisplayPicturePreference picturePreference = (DisplayPicturePreference) findPreference("user_dp");
                System.currentTimeMillis();
                picturePreference.refreshPicture();
                break;
            // Codes 11 and 12 take the same path: use the returned Uri or the camera Uri, then try
            // to crop. A true return from cropPhoto means nothing is uploaded in this branch.
            case 11:
            case 12:
                // camera picture
                if (imageUri == null) {
                    imageUri = getMediaAttachmentHelper().getCameraUri();
                }
                if (!getMediaAttachmentHelper().cropPhoto(imageUri, 1, 1, true, false)) {
                    // cropping was not started: use the picture as it is
                    setProfilePicture(imageUri);
                }
                break;
            case 15:
                // cropped picture
                if (imageUri == null) {
                    imageUri = getMediaAttachmentHelper().getCameraUri();
                }
                // The cropped picture is uploaded first and then its file is deleted. With a null
                // Uri the upload is still called, but nothing is deleted.
                setProfilePicture(imageUri);
                if (imageUri != null) {
                    File tempImageFile = new File(imageUri.getPath());
                    tempImageFile.delete();
                }
                break;
            default:
                break;
            }
        }

        if (requestCode == 1) {
            switch (resultCode) {
            case RESULT_OK:
                // sucess from facebook dialog
                new UploadFacebookTokenTask(DialogTask.createActivityHolder(this)).execute(false);

                //start spinner
                displayPicturePreference.setLoading(true);
                //force redraw of listView, so we can see that the spinner starts
                getListView().invalidateViews();
                //sync ProfilePictureUrl
                refreshProfilePicture();
                break;
            // Result code 2 is the error case. The event dispatcher turns the Facebook error text
            // into a message, which is shown as a short toast.
            case 2:
                // error during the facebook dialog, the response contains further info on the error
                String faceBookError = data.getStringExtra("RESULT_ERROR_MESSAGE");
                String displayableError = XmsControl.getInstance().getEventDispatcher().getGenericErrorMessage(faceBookError);
                AndroidUtils.runToast(this, displayableError, Toast.LENGTH_SHORT, true);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Refreshes the profile picture in the background.
     */
    protected final void refreshProfilePicture()
    {
        // The permission check is submitted to TaskExecutor instead of running on the calling
        // thread.
        TaskExecutor.getInstance().submit(new FacebookPermissionCheck(this));
    }

    /**
     * Registering as the upload listener before starting the upload lets the result reach
     * onEvent. The spinner stays on until that event arrives.
     */
    private void setProfilePicture(Uri imageUri)
    {
        ProfilePictureSource source = new ProfilePictureSource(imageUri);
        //start spinner
        displayPicturePreference.setLoading(true);
        //force redraw of listView, so we can see that the spinner starts
        getListView().invalidateViews();

        //trigger the upload of the new profile picture
        XmsControl.getInstance().getClient().getStatusControl().addListener(this);
        // The media name "PROFILE_PICTURE" is the same name onEvent matches on success.
        XmsControl.getInstance().getClient().getStatusControl().upload("PROFILE_PICTURE", source, clientSession, null);

        //wait until event on service kills the spinner again
    }
    
    /**
     * Once created, the helper is kept for the life of the activity. From then on,
     * onSaveInstanceState records an attachment as in progress.
     */
    final MediaPickerHelper getMediaAttachmentHelper()
    {
        if (mediaAttachmentHelper == null) {
            mediaAttachmentHelper = new MediaPickerHelper(this);
        }
        return mediaAttachmentHelper;
    }
    
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
        case 1:
            // Share dialog for the PIN. Its extras carry the source class name, a subject, a body
            // containing userPin and a source label, and it is shared as plain text.
            Bundle dialogParameters = new Bundle();
            dialogParameters.putString("com.ralnerex.android.xms.EXTRA_SHARING_SOURCE", SettingsActivity.class.getSimpleName());
            dialogParameters.putString(Intent.EXTRA_SUBJECT, getString(R.string.pin_shareTitle));
            dialogParameters.putString(Intent.EXTRA_TEXT, getString(R.string.pin_shareBody, userPin));
            dialogParameters.putString("ShareDialog.SHARE_SOURCE", "Settings Share PIN");
            dialog = ShareDialog.create(this, dialogParameters, R.string.pin_shareChooserTitle, "text/plain");
            break;

        case 2:
            final IconLabelAdapter sourceOptions = new IconLabelAdapter(this);
            sourceOptions.addItems(getResources().getStringArray(R.array.profilepicture_optionarray), getResources().obtainTypedArray(R.array.profilepicture_optionicons));
            // The session's picture type decides whether a Facebook item is added after the items
            // from the option arrays. Any type other than the two checked shows only the array
            // items.
            String profileSource = ProfilePictureManager.getSessionPictureInfo(clientSession).getType();
            //facebook option for uploaded or facebook pictures
            if (profileSource.equals("ralnerex") || profileSource.equals("facebook")) {
                sourceOptions.addItem(getString(R.string.picasso_facebook), R.drawable.ic_menu_refresh);
            }
            //build dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.settings_profile_picture_dialog_title);
            // A chosen item goes to PictureSourceDialogListener.
            builder.setAdapter(sourceOptions, new PictureSourceDialogListener(this));
            dialog = builder.create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        //PIN only
        if (userPin != null) {
            // A null menuInfo goes straight to the PIN menu. A long-pressed row gets it only if
            // that row is the PIN preference.
            if (menuInfo == null) {
                populateContextMenu(menu);
            } else {
                AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
                Object clickedObject = getListView().getItemAtPosition(adapterContextMenuInfo.position);
                if ((clickedObject instanceof Preference) && pinKey.equals(((Preference) clickedObject).getKey())) {
                    populateContextMenu(menu);
                }
            }
        }
    }

    /**
     * Item ids 1 and 2 are the ids onContextItemSelected switches on.
     */
    private void populateContextMenu(ContextMenu menu)
    {
        menu.setHeaderTitle(getString(R.string.pin, userPin));
        menu.add(0, 1, 0, R.string.pin_action_share);
        menu.add(0, 2, 0, R.string.pin_action_copy);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
      boolean result = true;
        switch (item.getItemId()) {
        case 1:
            showDialog(1);
            break;
        case 2:
            // Copies userPin, which holds the unavailable text when the session had no PIN.
            AndroidUtils.copyToClipboard(this, userPin);
            break;
        default:
           result =super.onContextItemSelected(item);
            break;
        }
        return result;
    }

    /**
     * Cache updates and invalidations are both handled by onCicImageChanged.
     */
    @Override
    public final void onImageUpdated(String tag)
    {
        Log2.debug(TAG, "OnImageLoaded " + tag);
        onCicImageChanged(tag);
    }

    @Override
    public final void onImageInvalidated(String tag)
    {
        onCicImageChanged(tag);
    }

    private void onCicImageChanged(String tag)
    {
        // Only the two own-picture tags refresh the screen, and other tags are ignored.
        // runOnUiThread runs the refresh on the UI thread, whatever thread sent the callback.
        if ("CIC.MY_PICTURE".equals(tag) || "CIC.MY_PICTURE_LARGE".equals(tag)) {
            runOnUiThread(new SettingsRefreshRunnable(this));
        }
    }

    /**
     * Taken from XmsControl in onCreate. It is used by the picture upload, onEvent and the picture
     * source dialog.
     */
    ClientSession clientSession;
    /**
     * Created with the activity, so the same instance is added in onResume and removed in onPause.
     */
    EmailVerificationListener accountListener = new SettingsEmailVerificationListener(this);
}

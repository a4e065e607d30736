/*
 * Static launchers that build explicit intents for the app's screens and start them from the given
 * context or activity. Most screens are started directly with REORDER_TO_FRONT, which brings an
 * existing instance forward instead of stacking a new one. Home-routed requests all go through
 * startHomeActivity, which puts an optional action string and extras on a HomeActivity intent;
 * openHomeWithAction adds CLEAR_TOP to that. Opening a chat falls back to the home route when
 * starting ChatActivity throws IllegalStateException. Extras use literal string keys, so renaming
 * a key here must be matched wherever that key is read.
 */
package com.ralnerex.android.xms.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.ralnerex.android.xms.ContactCache;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.FlurryLogger.EventType;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.ui.AddContactsActivity;
import com.ralnerex.android.xms.ui.AnonymousContactActivity;
import com.ralnerex.android.xms.ui.ChatActivity;
import com.ralnerex.android.xms.ui.ComposeAnonymousActivity;
import com.ralnerex.android.xms.ui.ContactProfileActivity;
import com.ralnerex.android.xms.ui.ContactSelectionListActivity;
import com.ralnerex.android.xms.ui.HomeActivity;
import com.ralnerex.android.xms.ui.InvitationActivity;
import com.ralnerex.android.xms.ui.WidgetActivity;
import com.ralnerex.android.xms.ui.location.activity.DisplayLocationMapActivity;
import com.ralnerex.android.xms.ui.location.activity.XMSAbstractMapActivity;
import com.ralnerex.sdk.model.ContactBase;
import com.ralnerex.sdk.model.LocationChatMessage;
import com.ralnerex.sdk.model.Widget;

import java.io.Serializable;
import java.util.Set;

/**
 * Not instantiable; every member is static.
 */
public final class ActivityHelper {

    private ActivityHelper() {
        // no-op
    }

    /**
     * Opens the full-screen map for a location message. The sender name comes from the original
     * group sender when set, otherwise from the from field; with neither, no sender extra is
     * added. The Flurry event is logged only after startActivity returns.
     */
    public static void startLocationMapActivity(Activity activity, LocationChatMessage locationChatMessage) {
        Intent intent = new Intent(activity.getApplicationContext(), DisplayLocationMapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        XMSAbstractMapActivity.putLocationExtras(intent, locationChatMessage);
        // get sender info
        if (locationChatMessage.getGroupOrigSenderId() != null) {
            String sender = XmsControl.getInstance().getClient().getNetworkController().getDisplayName(
                    locationChatMessage.getGroupOrigSenderId());
            XMSAbstractMapActivity.putSenderExtra(intent, sender);
        } else if (locationChatMessage.getFrom() != null) {
            String sender = XmsControl.getInstance().getClient().getNetworkController().getDisplayName(
                    locationChatMessage.getFrom());
            XMSAbstractMapActivity.putSenderExtra(intent, sender);
        }
        activity.startActivity(intent);
        FlurryLogger.getInstance().logEvent(FlurryLogger.EventType.LOCATION_IN_FULL_SCREEN);
    }

    /**
     * Returns to HomeActivity with CLEAR_TOP and no action or extras, so screens stacked above a
     * running home are closed.
     */
    public static void openHome(Context ctx) {
        openHomeWithAction(ctx, null, null);
    }

    /**
     * Starts HomeActivity with NEW_TASK, which Android requires when the context is not an
     * activity.
     */
    public static void openHomeNewTask(Context ctx, boolean clearTask) {
        startHomeActivity(ctx, null, null, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Shortcut with no default message, contact id or source.
     */
    public static void openComposeAnonymousWithPhone(final Activity activity, final String phoneNumber, final String phoneNumberAsDisplayName) {
        openComposeAnonymous(activity, phoneNumber, phoneNumberAsDisplayName, null, null, null);
    }

    public static void openComposeAnonymous(final Activity activity, final String phoneNumber, final String phoneNumberAsDisplayName,
                                            final String defaultMessage, final String contactId, final String openedFromActivity) {
        Intent intent = new Intent(activity.getApplicationContext(), ComposeAnonymousActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("ANONYMOUS_CONTACT_NAME", phoneNumber);
        intent.putExtra("PHONENUMBER", phoneNumberAsDisplayName);
        // Null arguments are still put, so the receiver finds these keys present with null values.
        intent.putExtra("MESSAGE", defaultMessage);
        intent.putExtra("CONTACT_ID", contactId);
        intent.putExtra("source", openedFromActivity);
        activity.startActivity(intent);
    }

    /**
     * Routes to HomeActivity under the email-settings action, carrying the email and verification
     * code as string extras; NEW_TASK allows a non-activity context and CLEAR_TOP drops screens
     * above an existing home.
     */
    public static void openEmailSettings(Context ctx, String verificationCode, String adaptedEmail) {
        Bundle bundle = new Bundle();
        bundle.putString("intent.extra.email", adaptedEmail);
        bundle.putString("intent.extra.verification_code", verificationCode);
        startHomeActivity(ctx, "com.ralnerex.xms.intent.action.EMAIL_SETTINGS", bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static void openAddContacts(Activity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), AddContactsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    /**
     * Wraps the id in a CONTACT_ID bundle and starts ChatActivity directly; openChatActivity
     * decides the flags.
     */
    public static void openChatWithFlag(Context ctx, String contactId, boolean clearTop) {
        Bundle bundle = createContactBundle(contactId);

        openChatActivity(ctx, clearTop, bundle);
    }

    /**
     * Shared builder so every chat path uses the same CONTACT_ID key; a null id is stored as a
     * null value.
     */
    public static Bundle createContactBundle(String contactId) {
        Bundle bundle = new Bundle();
        bundle.putString("CONTACT_ID", contactId);
        return bundle;
    }

    /**
     * Starts ChatActivity directly; if that start throws IllegalStateException, the same bundle is
     * sent to HomeActivity under the open-chat action instead.
     */
    public static void openChatActivity(Context ctx, boolean clearTop, Bundle bundle) {
        // SINGLE_TOP is used when clearTop is asked for or the caller is an activity; otherwise
        // REORDER_TO_FRONT. For example, a call from a service with clearTop false gets
        // REORDER_TO_FRONT. clearTop also adds CLEAR_TOP, which closes the screens above a running
        // chat.
        int flags = clearTop || ctx instanceof Activity ? Intent.FLAG_ACTIVITY_SINGLE_TOP : Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        flags |= clearTop ? Intent.FLAG_ACTIVITY_CLEAR_TOP : 0;
        try {
            ctx.startActivity(new Intent(ctx.getApplicationContext(), ChatActivity.class).putExtras(bundle).addFlags(flags));
        } catch (IllegalStateException e) {
            openHomeWithAction(ctx, "com.ralnerex.android.xms.intent.action.OPENCHAT", bundle);
        }
    }

    /**
     * Open the chat with the provided contact through the home activity.
     */
    public static void openChat(Context ctx, String contactId) {
        // Unlike openChatWithFlag, never starts ChatActivity itself; HomeActivity receives the
        // open-chat action and CONTACT_ID extra with CLEAR_TOP.
        openHomeWithAction(ctx, "com.ralnerex.android.xms.intent.action.OPENCHAT", createContactBundle(contactId));
    }

    /**
     * Open the Invitation Activity. Default originator: unknown
     */
    public static void openInvite(Activity activity) {
        openInviteFrom(activity, ActivityHelper.InviteActionOriginator.UNKNOWN);
    }

    /**
     * Open the Invitation Activity.
     */
    public static void openInviteFrom(Activity activity, ActivityHelper.InviteActionOriginator originator) {
        if (originator == ActivityHelper.InviteActionOriginator.REGISTRATION) {
            // if redirecting from registration, start the home activity with a special action
            openHomeWithAction(activity, "com.ralnerex.android.xms.intent.action.INVITE", null);
        } else {
            // in all other cases we start the InvitationActivity
            XmsControl.getInstance().getInvitationControl().reset();
            // The originator travels as its ordinal, so reordering InviteActionOriginator
            // constants changes the value the receiver gets.
            activity.startActivity(new Intent(activity.getApplicationContext(), InvitationActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra("EXTRA_SCREEN_TITLE_INVITE", true)
                    .putExtra("EXTRA_ORIGINATOR", originator.ordinal()));
        }
    }

    /**
     * No preselection, no hidden contacts and request code -1, so launchContactSelection takes the
     * start-conversation path with groups disallowed.
     */
    public static void startConversation(Activity activity, String source, boolean reopenExistingChatSession) {
        launchContactSelection(activity, null, null, -1, source, false, null);
    }

    /**
     * Preselects contacts and expects a result under requestCode; passing -1 would instead start a
     * conversation with no result.
     */
    public static void openContactSelectionForResult(Activity activity, Set<String> contacts, int requestCode, String source) {
        openContactSelection(activity, contacts, null, requestCode, source, null);
    }

    /**
     * Launch contact selection activity.
     *
     * @param activity     The activity.
     * @param selected     selected contacts.
     * @param hide         hidden contacts.
     * @param requestCode  could be -1 (no result wanted).
     * @param source       the source.
     * @param startChatExt extra data added to the contact selection intent.
     */
    public static void openContactSelection(
            Activity activity, Set<String> selected, Set<String> hide, int requestCode,
            String source, Bundle startChatExt) {
        launchContactSelection(activity, selected, hide, requestCode, source, false, startChatExt);
    }

    /**
     * The sets are cast to Serializable for putExtra, so callers must pass a Set implementation
     * that is Serializable or the cast throws ClassCastException. Extra bundle entries are merged
     * after the fixed keys, so a same-named key in startChatExt replaces them.
     */
    private static void launchContactSelection(
            Activity activity, Set<String> selected, Set<String> hide, int requestCode,
            String source, boolean allowGroups, Bundle startChatExt) {
        Intent intent = new Intent(activity.getApplicationContext(), ContactSelectionListActivity.class);
        if (selected != null) {
            intent.putExtra("PARAM_ORIGINAL_SELECTED_CONTACTS", (Serializable) selected);
        }
        if (hide != null) {
            intent.putExtra("PARAM_HIDE_CONTACTS", (Serializable) hide);
        }
        intent.putExtra("SELECTED_CONTACT_SOURCE", source);
        intent.putExtra("PARAM_ALLOW_GROUPS", allowGroups);

        // additional extras
        if (startChatExt != null && !startChatExt.isEmpty()) {
            intent.putExtras(startChatExt);
        }
        // -1 means no result wanted: the screen is started normally with PARAM_START_CONVERSATION
        // set; any other code uses startActivityForResult without that flag.
        if (requestCode != -1) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            intent.putExtra("PARAM_START_CONVERSATION", Boolean.TRUE);
            activity.startActivity(intent);
        }
    }

    /**
     * Request code 0 is fixed, so the caller's onActivityResult sees the widget result under 0.
     */
    public static void openWidget(final Activity activity, final Widget widget, final String contactId) {
        activity.startActivityForResult(new Intent(activity.getApplicationContext(), WidgetActivity.class)
                .putExtra("com.ralnerex.android.xms.ui.WidgetViewFragment.WIDGET", widget)
                .putExtra("CONTACT_ID", contactId)
                .setAction("com.ralnerex.android.xms.ui.WidgetActivity.ACTION_VIEW"), 0);
    }

    public static void openContactChat(String contactId, Activity activity) {
        // A null id does nothing. A phone-book entry (not a user) opens the anonymous contact
        // screen, which reads it the same way; otherwise the chat opens without CLEAR_TOP.
        if (contactId != null) {
            // The network controller is cast to ContactCache to reach getContact2; a controller of
            // another type would throw ClassCastException here.
            ContactCache contactCache = (ContactCache) XmsControl.getInstance().getClient().getNetworkController();
            if (contactCache.getContact2(contactId) != null) {
                ActivityHelper.openAnonymousContact(activity, contactId);
            } else {
                ActivityHelper.openChatWithFlag(activity, contactId, false);
            }
        }
    }

    public static void openAnonymousContact(final Activity activity, final String contactId) {
        activity.startActivity(new Intent(activity.getApplicationContext(), AnonymousContactActivity.class)
                .putExtra("CONTACT_ID", contactId));
    }

    /**
     * Home route used by openHome, openChat, the chat fallback and the registration invite;
     * CLEAR_TOP closes activities above an existing HomeActivity in the task.
     */
    private static void openHomeWithAction(Context context, String actionName, Bundle bundle) {
        startHomeActivity(context, actionName, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Single builder for every HomeActivity start: action and extras are added only when non-null,
     * and flags are added exactly as given.
     */
    private static void startHomeActivity(Context context, String action, Bundle bundle, int flag) {
        Intent intent = new Intent(context.getApplicationContext(), HomeActivity.class).addFlags(flag);
        if (action != null) {
            intent = intent.setAction(action);
        }
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    /**
     * Class objects are Serializable, so the contact type travels in the intent alongside the id
     * and the parcelable contact.
     */
    public static void openContactProfile(Activity activity, Class<? extends ContactBase> contactClass, String contactId, Parcelable contactObj) {
        Intent intent = new Intent(activity.getApplicationContext(), ContactProfileActivity.class);
        intent.putExtra("ContactType", contactClass);
        intent.putExtra("CONTACT_ID", contactId);
        intent.putExtra("ContactObject", contactObj);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        activity.startActivity(intent);
    }

    /**
     * Sent by ordinal in openInviteFrom; REGISTRATION alone is routed through HomeActivity instead
     * of InvitationActivity.
     */
    public enum InviteActionOriginator {
        UNKNOWN,
        REGISTRATION,
        INVITE_PROMO,
        ADD_CONTACT,
        FACEBOOK,
        CONTACTS
    }

    public enum WebXmsLoginOriginator {
        INTERSTITIAL,
        SETTINGS
    }
}

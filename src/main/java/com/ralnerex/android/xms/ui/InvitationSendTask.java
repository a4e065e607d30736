/*
 * Sends SMS invitations to a fixed set of invitees on a background thread, then reports the
 * outcome in an alert dialog and updates the invitation screen. doInBackground sends only while
 * the activity's control reports free SMS left. Otherwise it passes the invitees to resendInvitees
 * and returns null, and onPostExecute then does no UI work at all. With a result, the dialog lists
 * sent and failed names, and the failed contact ids travel in the dialog's extras. Succeeded
 * invitees are then deselected and the screen refreshed.
 */
package com.ralnerex.android.xms.ui;

import android.content.DialogInterface;
import android.os.Bundle;

import com.ralnerex.android.xms.helpers.ActivityHolder;
import com.ralnerex.android.xms.helpers.DialogTask;
import com.ralnerex.android.xms.ui.dialog.AlertDialogFragment;
import com.ralnerex.sdk.control.InvitationControl;
import com.ralnerex.sdk.events.InvitationResult;
import com.ralnerex.sdk.model.ContactProperty;
import com.ralnerex.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

final class InvitationSendTask extends DialogTask {
    private final InvitationActivity activity;
    private final InvitationControl.ContactInvitee[] invitees;

    InvitationSendTask(InvitationActivity activity, ActivityHolder holder, InvitationControl.ContactInvitee[] invitees) {
        super(holder);
        this.activity = activity;
        this.invitees = invitees;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        InvitationResult result = null;
        if (activity.control.getFreeSmsCount() > 0) {
            result = activity.control.sendSms(invitees);
            if (result.getSucceededInvitees().length > 0) {
                // The event text is the success count plus F, so three succeeded invitees log
                // "3F".
                String logEvent = String.format("%dF", result.getSucceededInvitees().length);
                activity.logInvitesSent(logEvent);
            }
        } else {
            activity.resendInvitees(invitees);
        }
        return result;
    }

    @Override
    protected final void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (o != null) {
            InvitationResult result = (InvitationResult) o;
            // The dialog is built only while the activity can still host it; deselecting and
            // refreshing below run even when it cannot.
            if (isActivityAlive()) {
                boolean hasFailedInvitees = hasFailedInvitees(result);
                // Both branches use the positive button; only the icon and title differ between a
                // result with failures and a full success.
                final int icon, title, buttonType;
                if (hasFailedInvitees) {
                    icon = 2131165258;
                    title = 2131165823;
                    buttonType = DialogInterface.BUTTON_POSITIVE;
                } else {
                    icon = 2131165773;
                    title = 2131165812;
                    buttonType = DialogInterface.BUTTON_POSITIVE;
                }

                AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
                builder.setIcon(icon);
                builder.setTitle(title);
                builder.setButtonType(buttonType);
                StringBuilder message = new StringBuilder();
                if (hasSentInvitees(result)) {
                    String names = activity.mediaHelper.joinNames(collectPhoneNumbers(result.getSucceededInvitees()), activity);
                    // The wording is chosen by count, not by the number of names collected: one
                    // succeeded invitee picks the second id, two or more the first.
                    int id = result.getSucceededInvitees().length > 1
                            ? 2131165813
                            : 2131165825;
                    message.append(activity.getString(id, names));
                }
                // The newline is added only when both parts exist, so a message with just one part
                // has no stray line break.
                if (hasFailedInvitees && hasSentInvitees(result)) {
                    message.append('\n');
                }
                if (hasFailedInvitees) {
                    String names = activity.mediaHelper.joinNames(collectPhoneNumbers(result.getFailedInvitees()), activity);
                    int id = result.getFailedInvitees().length > 1
                            ? 2131165814
                            : 2131165826;
                    message.append(activity.getString(id, names));
                }
                builder.setMessage(message.toString());
                builder.setExtras(buildFailedInviteesBundle(result));
                builder.build();
                builder.show(activity.getSupportFragmentManager(), "InvitationDialogTag");
            }
            // Only succeeded invitees are deselected, so failed ones stay selected for another
            // attempt from the refreshed screen.
            activity.control.deselectInvitees(result.getSucceededInvitees());
            activity.refresh();
        }
    }

    /**
     * Stores the contact ids of failed invitees under INVITATION_DIALOG_FAILED_INVITEES in the
     * bundle that becomes the dialog's extras; with no failures the list is empty.
     */
    private static Bundle buildFailedInviteesBundle(InvitationResult result) {
        InvitationControl.ContactInvitee[] invitees = result.getFailedInvitees();
        ArrayList<String> list = new ArrayList<String>(invitees.length);
        for (InvitationControl.ContactInvitee invitee : invitees) {
            list.add(invitee.getContactId());
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("INVITATION_DIALOG_FAILED_INVITEES", list);
        return bundle;
    }

    /**
     * Returns DISPLAY_NAME values and skips those that fail isNotEmpty. With three succeeded
     * invitees, one of them unnamed, the plural wording is used but only two names are joined.
     */
    private static List<String> collectPhoneNumbers(InvitationControl.ContactInvitee[] invitees) {
        List<String> names = new ArrayList<String>(invitees.length);
        for (InvitationControl.ContactInvitee invitee : invitees) {
            String name = invitee.getString(ContactProperty.DISPLAY_NAME);
            if (StringUtils.isNotEmpty(name)) {
                names.add(name);
            }
        }
        return names;
    }

    private static boolean hasFailedInvitees(InvitationResult result) {
        return result.getFailedInvitees().length > 0;
    }

    private static boolean hasSentInvitees(InvitationResult result) {
        return result.getSucceededInvitees().length > 0;
    }
}

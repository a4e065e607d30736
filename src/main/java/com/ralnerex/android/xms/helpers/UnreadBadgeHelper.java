/*
 * Shows or hides a count badge fed by the invitation control's invitee count.
 */
package com.ralnerex.android.xms.helpers;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.ralnerex.android.xms.XmsControl;

public final class UnreadBadgeHelper {
    /**
     * Hidden once CONTACTS_TAB_WAS_CLICKED is true, even with pending invitees, and also when the
     * count is zero or less.
     */
    public final void showUnreadBadge(TextView textView) {
        SharedPreferences p = XmsControl.getInstance().getPreferences();
        boolean isClicked = p.getBoolean("CONTACTS_TAB_WAS_CLICKED", false);
        int unreadCount = getUnreadCount();
        if(!isClicked && unreadCount > 0) {
            textView.setText(String.valueOf(unreadCount));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Ignores the clicked flag; for example, the format "%d new" with a count of 3 gives "3 new".
     */
    public final void showUnreadBadgeFormatted(TextView textView, String format) {
        int unreadCount = getUnreadCount();
        if(unreadCount > 0) {
            textView.setText(String.format(format, new Object[] {
                Integer.valueOf(unreadCount)
            }));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Read fresh on each call, so the badge shows the count at the moment of the call.
     */
    private static int getUnreadCount() {
        return XmsControl.getInstance().getInvitationControl().getInviteeCount();
    }
}

/*
 * Opens the screen that an incoming intent's data URI points to, but only after connectSafely
 * succeeds; otherwise nothing is opened or logged. A content URI is queried as a contacts row, and
 * its phone number opens a chat. Any other URI is accepted only when its host is verify_email and
 * it carries both verificationCode and emailAddress. Those two values are URL-decoded and passed
 * to the email settings screen. Every other URI shows a toast, reopens home as a new task and logs
 * a failure event.
 */
package com.ralnerex.android.xms.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.util.ByteUtils;
import com.ralnerex.util.StringUtils;

public final class DeepLinkHandler {
    public static void handleIncomingIntent(Context context, Intent intent, FlurryLogger flurryLogger) {
        XmsControl boss = XmsControl.initialize(context);
        if (boss.connectSafely()) {
            Uri uri = intent.getData();
            if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                ContentResolver resolver = context.getContentResolver();
                Cursor cursor = resolver.query(uri, null, null, null, null);
                try {
                    // Only the first row is read; an empty cursor opens no chat and logs nothing.
                    if (cursor.moveToNext()) {
                        String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                        ActivityHelper.openChat(context, number);
                        flurryLogger.logEvent(FlurryLogger.EventType.CONTACT_OPENED_FROM_PHONEBOOK);
                    }
                } finally {
                    // Closing in finally releases the cursor even if openChat or the event logging
                    // throws.
                    cursor.close();
                }
            } else {
                boolean handled = false;
                String action = uri.getHost();
                if (action != null && action.equals("verify_email")) {
                    String referrerCode = uri.getQueryParameter("verificationCode");
                    String userEmail = uri.getQueryParameter("emailAddress");
                    // If either parameter is missing or empty, for example a link with no
                    // emailAddress, handled stays false and the failure path below runs.
                    if (StringUtils.isNotEmpty(referrerCode) && StringUtils.isNotEmpty(userEmail)) {
                        referrerCode = ByteUtils.urlDecode(referrerCode);
                        userEmail = ByteUtils.urlDecode(userEmail);
                        flurryLogger.logEvent(FlurryLogger.EventType.EMAIL_VERIFICATION_LINK_OPENED);
                        ActivityHelper.openEmailSettings(context, referrerCode, userEmail);
                        handled = true;
                    }
                }
                if (!handled) {
                    AndroidUtils.showToast(context, 2131165748);
                    ActivityHelper.openHomeNewTask(context, true);
                    flurryLogger.logEvent(FlurryLogger.EventType.EMAIL_VERIFICATION_CODE_NOT_SENT);
                }
            }
        }
    }
}

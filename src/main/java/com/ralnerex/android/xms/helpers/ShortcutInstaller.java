/*
 * Pins a conversation to the home screen. It builds a launch intent for HomeActivity that carries
 * the contact id, then wraps it with the contact's name and an avatar bitmap in a launcher
 * install-shortcut broadcast. It sends that broadcast and logs a pin event with the conversation
 * type.
 */
package com.ralnerex.android.xms.helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.profilepicture.ProfilePictureManager;
import com.ralnerex.android.xms.ui.HomeActivity;
import com.ralnerex.sdk.model.Contact;
import com.ralnerex.util.EventParams;

public final class ShortcutInstaller {
    public final void installShortcut(Contact contact, final Context context, final ProfilePictureManager profilePictureManager, final FlurryLogger flurryLogger) {
        if (contact == null || context == null || profilePictureManager == null) {
            throw new IllegalArgumentException("Null parameter passed");
        }

        Intent launchIntent = new Intent(context, HomeActivity.class);
        // CLEAR_TOP closes any activities above an existing HomeActivity in the task rather than
        // stacking another copy on top.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.setAction("android.intent.action.MAIN");
        launchIntent.putExtra("EXTRA_SHORTCUT_CONTACT_ID", contact.getContactId());

        final Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, contact.getDisplayName());

        // group chats use the group avatar drawable, everything else the contact's picture
        Bitmap avatar;
        Drawable d;
        // A group chat whose drawable is not a BitmapDrawable falls back to the profile picture
        // manager, like every other contact.
        if (contact.isGroupChat() && (d = context.getResources().getDrawable(2130838217)) != null
                && d instanceof BitmapDrawable) {
            avatar = ((BitmapDrawable) d).getBitmap();
        } else {
            avatar = profilePictureManager.getPictureFor(contact, context);
        }
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, avatar);

        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendBroadcast(intent);
        EventParams params = new EventParams(1);
        String type = "1:1";
        // Distribution list is checked before group chat, so a contact flagged as both is logged
        // as a distribution list; anything else is "1:1".
        if (contact.isDistributionList()) {
            type = "distribution list";
        } else if (contact.isGroupChat()) {
            type = "group conversation";
        }
        params.put("type", type);
        flurryLogger.logEventWithParams(FlurryLogger.EventType.PIN_CONVERSATION, params);
    }
}

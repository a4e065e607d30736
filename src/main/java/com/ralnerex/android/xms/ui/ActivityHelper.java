/*
 * Static navigation and top-bar helpers shared by activities. Most routes go through
 * launchHomeActivity, which starts HomeActivity with an optional action string and extras, by
 * default using FLAG_ACTIVITY_CLEAR_TOP so activities above an existing HomeActivity are cleared.
 * Other routes start their target directly with FLAG_ACTIVITY_REORDER_TO_FRONT so an existing
 * instance is brought forward instead of stacked again. Opening a chat tries the direct route
 * first and falls back to HomeActivity when XmsControl.getInstance throws. The top-bar helpers
 * look up fixed view ids, so callers' layouts must contain them.
 */
package com.ralnerex.android.xms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ActivityHelper.InviteActionOriginator;

// A helper class for navigation and managing the topbar
public final class ActivityHelper {

    /**
     * No instances; every member is static.
     */
    private ActivityHelper() {
    }

    /**
     * This method can be called from Activities that support menus to manage the menu selection.
     */
    public static boolean onMenuItemSelected(Activity currentActivity, int featureId, int itemId) {
        // Stays false for any id not matched below, so the caller can fall back to its own menu
        // handling.
        boolean processed = false;

        switch (itemId) {
            case R.id.item_show_home_view:
                processed = true;
                ActivityHelper.goToHome(currentActivity);
                break;

            case R.id.item_show_contacts_view:
                processed = true;
                // Start Contact List activity
                ActivityHelper.goToContacts(currentActivity, null);
                break;

            case R.id.item_show_message_view:
                // Start Chat List activity
                processed = true;
                ActivityHelper.goToChatList(currentActivity);
                break;

            case R.id.item_settings:
                // Start Settings activity
                processed = true;
                ActivityHelper.goToSettings(currentActivity);
                break;

            default:
                // Do nothing
                break;
        }

        return processed;
    }

    public static void goToHome(Activity currentActivity) {
        launchHomeActivity(currentActivity, null, null);
    }

    /**
     * heightFlags replaces, rather than adds to, the default FLAG_ACTIVITY_CLEAR_TOP, so passing 0
     * starts HomeActivity without clearing the stack.
     */
    public static void goToHome(Activity currentActivity, int heightFlags) {
        launchHomeActivity(currentActivity, null, null, heightFlags);
    }

    /**
     * Contacts, chat list and compose are routed through HomeActivity, which receives an action
     * string and optional extras to act on.
     */
    public static void goToContacts(Activity currentActivity, Bundle extras) {
        launchHomeActivity(currentActivity, "com.ralnerex.android.xms.intent.action.CONTACTLIST", extras);
    }

    public static void goToChatList(Activity currentActivity) {
        launchHomeActivity(currentActivity, "com.ralnerex.android.xms.intent.action.OPENCHATLIST", null);
    }

    public static void goToCompose(Activity currentActivity, Bundle extras) {
        launchHomeActivity(currentActivity, "com.ralnerex.android.xms.intent.action.COMPOSE", extras);
    }

    public static void goToSettings(Activity currentActivity) {
        // REORDER_TO_FRONT reuses a running SettingsActivity instead of adding a second copy.
        currentActivity.startActivity(
            new Intent(currentActivity.getApplicationContext(), SettingsActivity.class)
        			.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            
        );
    }

    /**
     * requestId comes back to the caller's onActivityResult when DisplayPictureActivity finishes
     * with a result.
     */
    public static void goToDisplayPicture(Activity currentActivity, int requestId){
        currentActivity.startActivityForResult(
            new Intent(currentActivity.getApplicationContext(), DisplayPictureActivity.class)
        			.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            , requestId);
    }

    /**
     * The PHOTO_URI and RECIPIENT_ID keys are plain literals and must match the keys the preview
     * screen reads.
     */
    public static void goToPhotoPreview(ChatActivity currentActivity, Uri uri, String recipientId){
        currentActivity.startActivity(
            new Intent(currentActivity.getApplicationContext(), PhotoPreviewActivity.class)
        			.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("PHOTO_URI", uri)
                .putExtra("RECIPIENT_ID", recipientId)
        );
    }

	public static void goToVideoPreview(ChatActivity currentActivity, Uri uri, String recipientId, boolean recorded){
		Display display = currentActivity.getWindowManager().getDefaultDisplay();
		// Captures the orientation at launch: 480x800 gives portrait, while 800x480 or a square
		// display gives landscape, because only width < height selects portrait.
		int orientation = (display.getWidth() < display.getHeight()) ?
			ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

		currentActivity.startActivity(
			new Intent(currentActivity.getApplicationContext(), VideoPreviewActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
				.putExtra("VIDEO_URI", uri)
				.putExtra("RECIPIENT_ID", recipientId)
				.putExtra("VIDEO_SOURCE", recorded ? "Camera" : "Gallery")
				.putExtra("PREVIOUS_SCREEN_ORIENTATION",orientation)
		);
	}

    public static void goToAddContacts(Activity currentActivity){
        goToAddContacts(currentActivity, false);
    }

    /**
     * The one-argument overload passes false for EXTRA_START_FACEBOOK_CONNECT.
     */
    public static void goToAddContacts(Activity currentActivity, boolean startFacebook){
        currentActivity.startActivity(
            new Intent(currentActivity.getApplicationContext(), AddContactsActivity.class)
        			.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("EXTRA_START_FACEBOOK_CONNECT", startFacebook)
        );
    }

    /**
     * Unlike goToCompose(Activity, Bundle), this starts ComposeActivity directly rather than
     * sending the COMPOSE action to HomeActivity.
     */
    public static void goToCompose(Activity currentActivity){
        currentActivity.startActivity(
            new Intent(currentActivity.getApplicationContext(), ComposeActivity.class)
        			.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        );
    }

    public static void goToChat(Activity currentActivity, String recipientId) {
        goToChat(currentActivity, recipientId, null);
    }

    public static void goToChat(Activity currentActivity, String recipientId, Bundle extras) {
        // A fresh bundle is made only when none is given; a caller's bundle is modified in place
        // and gains RECIPIENT_ID.
        if (extras == null) {
            extras = new Bundle(1);
        }

        extras.putString("RECIPIENT_ID", recipientId);

        try {
            // Try to open chat activity directly
            XmsControl.getInstance();
            currentActivity.startActivity(
                new Intent(currentActivity.getApplicationContext(), ChatActivity.class)
                    .putExtras(extras)
        				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            );
        } catch (IllegalStateException e) {
            // Control not active, let the home activity open the chat
            launchHomeActivity(currentActivity, "com.ralnerex.android.xms.intent.action.OPENCHAT", extras);
        }
    }

    /**
     * Defaults the originator to UNKNOWN; when beforeRegistration is true it is replaced by
     * REGISTRATION anyway.
     */
    public static void goToInvitation(Activity currentActivity, boolean beforeRegistration) {
    	goToInvitation(currentActivity, beforeRegistration, InviteActionOriginator.UNKNOWN);
    }
    
    public static void goToInvitation(Activity currentActivity, boolean beforeRegistration, InviteActionOriginator originator) {
    	// Before registration HomeActivity handles the invite. Afterwards the invitation control is
    	// reset before InvitationActivity starts; helpers.ActivityHelper does both.
    	com.ralnerex.android.xms.helpers.ActivityHelper.openInviteFrom(currentActivity,
    			beforeRegistration ? InviteActionOriginator.REGISTRATION : originator);
    }

    public static void exitApplication(Context ctx) {
        // Takes any Context and sends the EXIT action to HomeActivity with the default clear-top
        // flag.
        launchHomeActivity(ctx, "com.ralnerex.android.xms.intent.action.EXIT", null);
    }

    private static void launchHomeActivity(Context currentContext, String action, Bundle extras) {
    	launchHomeActivity(currentContext, action, extras, Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
    
    private static void launchHomeActivity(Context currentContext, String action, Bundle extras, int heightFlags) {
    	// Only the given flags are set; the three-argument overload supplies
    	// FLAG_ACTIVITY_CLEAR_TOP. Action and extras are each applied only when non-null.
    	Intent intent = new Intent(currentContext.getApplicationContext(), HomeActivity.class).addFlags(heightFlags);
        if (action != null) {
            intent = intent.setAction(action);
        }

        if (extras != null) {
            intent.putExtras(extras);
        }

        currentContext.startActivity(intent);
    }

    public static void initTopbar(final Activity parentActivity, int titleId) {
        initTopbar(parentActivity, parentActivity.getString(titleId));
    }

    /**
     * The layout must include app_logo and topbar_title; tapping the logo goes home with the
     * default flags.
     */
    public static void initTopbar(final Activity parentActivity, String title) {
        ((ImageView) parentActivity.findViewById(R.id.app_logo)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	goToHome(parentActivity);
            }
        });

        ((TextView) parentActivity.findViewById(R.id.topbar_title)).setText(title);
    }

    /**
     * The default done action finishes the current activity.
     */
    public static void initTopbarSimple(final Activity parentActivity, String title) {
        initTopbarSimple(parentActivity, title, new View.OnClickListener() {
            public void onClick(View v) {
                   parentActivity.finish();
            }
        });
    }
   
    public static void initTopbarSimple(final Activity parentActivity, String title, View.OnClickListener onDoneListener) {
        ((ImageView) parentActivity.findViewById(R.id.app_logo)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToHome(parentActivity);
            }
        });

        ((TextView) parentActivity.findViewById(R.id.topbar_title)).setText(title);

        View topbarDone = parentActivity.findViewById(R.id.topbar_done);

        // A null listener hides the done view instead of leaving an inert button.
        if (onDoneListener != null) {
            topbarDone.setOnClickListener(onDoneListener);
        } else {
            topbarDone.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the button visible, sets its icon and listener, and returns it so the caller can
     * change it later; initTopBarButton2 does the same for the second slot.
     */
    public static ImageButton initTopBarButton1(Activity parentActivity,int resId, View.OnClickListener listener){
        ImageButton button = (ImageButton) parentActivity.findViewById(R.id.topbar_button1);
        button.setImageResource(resId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(listener);
        return button;
    }

    public static ImageButton initTopBarButton2(Activity parentActivity,int resId, View.OnClickListener listener){
        ImageButton button = (ImageButton) parentActivity.findViewById(R.id.topbar_button2);
        button.setImageResource(resId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Locks the activity to its current orientation; width > height gives landscape, so a square
     * display locks to portrait. releaseOrientation undoes this by returning to UNSPECIFIED.
     */
    public static void fixCurrentOrientation(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        boolean landscape = display.getWidth() > display.getHeight();

        activity.setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    public static void releaseOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}

/*
 * Shows the user's large profile picture and lets them link a Facebook account to supply it.
 * onCreate first probes the shared XmsControl singleton, then builds the view and asks the data
 * manager to enqueue the "large" picture for this activity, which onDestroy removes again.
 * onResume registers the activity with XmsControl and redraws through updateFields, which picks
 * between a connected and a not-connected layout. The Facebook connect callbacks register the
 * account, start a background token upload and redraw on the UI thread. Image cache callbacks
 * redraw or warn only for the large picture key.
 */
package com.ralnerex.android.xms.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.commons.cache.ImageCacheListener;
import com.ralnerex.android.fbconnect.FBConnectHelper;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.control.AccountControl;
import com.ralnerex.sdk.network.RestfulResult;
import com.ralnerex.util.EventParams;
import com.ralnerex.util.Log;

import java.io.IOException;

public class DisplayPictureActivity extends Activity implements View.OnClickListener,
        FBConnectHelper.FBConnectListener, ImageCacheListener {

    private Button fbConnectButton;

    /**
     * Set in onCreate when XmsControl.getInstance throws IllegalStateException. While it is true,
     * onResume, onPause and onDestroy skip every XmsControl call, since the activity has already
     * been sent home.
     */
    private boolean incorrectState = false;

    private ImageView fbPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Called only to probe whether the singleton exists. On failure the method returns
            // before the layout is set, so fbConnectButton and fbPicture stay null.
            XmsControl.getInstance();
        } catch (IllegalStateException e) {
            // application has been killed
            this.incorrectState = true;
            ActivityHelper.goToHome(this);
            return;
        }

        // setting layout
        setContentView(R.layout.settings_fb_displaypicture);
        ActivityHelper.initTopbar(this, R.string.display_picture);

        // init button references and listeners
        this.fbConnectButton = (Button) findViewById(R.id.settings_fb_button);
        fbConnectButton.setOnClickListener(this);

        // init image
        this.fbPicture = (ImageView) findViewById(R.id.settings_fb_picture);
        Display display = getWindowManager().getDefaultDisplay();
        // Caps the picture at 80% of the shorter screen side. For example, a 480x800 display gives
        // min 480, times 8 is 3840, and divided by 10 is 384 pixels for both max width and max
        // height. Multiplying before dividing keeps the integer result exact to the pixel.
        int maxPictureDimension = (Math.min(display.getWidth(), display.getHeight()) * 8) / 10;
        fbPicture.setMaxWidth(maxPictureDimension);
        fbPicture.setMaxHeight(maxPictureDimension);
        // Picture taps go to onClick, which saves data manager changes and sets RESULT_OK for the
        // caller.
        fbPicture.setOnClickListener(this);

        XmsControl.getInstance().getDataManager().enqueuePicture(this, "large");
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryLogger.getInstance().startSession(this);
        FlurryLogger.getInstance().logEvent(FlurryLogger.EventType.ACT_DISPLAY_PICTURE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryLogger.getInstance().endSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!incorrectState) {
            XmsControl.getInstance().setActivity(this);
            updateFields();
            // When a connect flow is still running, restore hands it this activity again as both
            // context and listener, so its callbacks reach this instance.
            if (FBConnectHelper.isInProgress()) {
                FBConnectHelper.restore(this, this);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!incorrectState) {
            // Undoes the setActivity(this) from onResume so XmsControl does not keep a paused
            // activity.
            XmsControl.getInstance().setActivity(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!incorrectState) {
            XmsControl.getInstance().getDataManager().removePicture(this, "large");
        }
    }

    private void updateFields() {
        updateFields(false);
    }

    /**
     * fromFacebookConnectSuccess only matters when connected and no large picture is cached yet;
     * then a spinning sync icon replaces the empty bitmap. Otherwise the connected branch shows
     * the cached bitmap in a frame, hides the button and its spinner, shows the info block and
     * loads the name. The not-connected branch shows the placeholder image and sets the button
     * from FBConnectHelper.isInProgress.
     */
    private void updateFields(boolean fromFacebookConnectSuccess) {
        Log.d("DisplayPictureActivity", "updateFilds() called!");
        if (FBConnectHelper.isConnected()) {
            Log.d("DisplayPictureActivity", ".....CONNECTED");
            // mark as connected
            ((TextView) findViewById(R.id.settings_fb_text)).setText(R.string.settings_display_picture_connected);
            // show profile picture
            Bitmap currentDpBitmap = XmsControl.getInstance().getDataManager().getMyLargePicture(null);
            ImageView fbPictureImageView = (ImageView) findViewById(R.id.settings_fb_picture);
            Drawable loadingDrawable = null;

            // The sync drawable is started as an AnimationDrawable so it keeps spinning until a
            // later redraw replaces it with the downloaded picture.
            if (fromFacebookConnectSuccess && currentDpBitmap == null) {
                // we didn't yet download photo, but indicate to the user that we are still working..
                loadingDrawable = getResources().getDrawable(android.R.drawable.ic_popup_sync);
                fbPictureImageView.setImageDrawable(loadingDrawable);
                ((AnimationDrawable) loadingDrawable).start();
            }

            // loadingDrawable stays null unless the branch above ran. With
            // fromFacebookConnectSuccess false, currentDpBitmap may still be null here and is set
            // as is.
            if (loadingDrawable == null) {
                // picture is known, just display it
                ImageView displayPictureView = (ImageView) findViewById(R.id.settings_fb_picture);
                displayPictureView.setImageBitmap(currentDpBitmap);
                displayPictureView.setBackgroundResource(R.drawable.chat_media_sending_frame);
            }

            // hide button and show telling connected info
            fbConnectButton.setVisibility(View.GONE);
            findViewById(R.id.settings_fb_button_spinner).setVisibility(View.GONE);
            findViewById(R.id.settings_fb_info).setVisibility(View.VISIBLE);
            updateName();
        } else {
            Log.d("DisplayPictureActivity", ".....NOT CONNECTED");
            // mark as not connected
            ((TextView) findViewById(R.id.settings_fb_text)).setText(R.string.settings_display_picture_connect);
            // show default image
            ((ImageView) findViewById(R.id.settings_fb_picture)).setImageResource(R
                    .drawable.contact_list_contact_no_picture);
            // show button
            fbConnectButton.setVisibility(View.VISIBLE);
            updateFBConnectButton(FBConnectHelper.isInProgress());
            findViewById(R.id.settings_fb_info).setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the button's left compound drawable between the spinner and the Facebook logo. It
     * disables the button while a connect is in progress so it cannot be started twice, and the
     * separate spinner view follows the same flag.
     */
    private void updateFBConnectButton(boolean isInProgress) {
        Drawable facebookDrawable = getResources().getDrawable(R.drawable.facebook);
        Drawable spinnerDrawable = getResources().getDrawable(R.drawable.spinner);
        fbConnectButton.setCompoundDrawablesWithIntrinsicBounds(isInProgress ? spinnerDrawable : facebookDrawable, null, null, null);
        fbConnectButton.setEnabled(!isInProgress);

        if (isInProgress) {
            findViewById(R.id.settings_fb_button_spinner).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.settings_fb_button_spinner).setVisibility(View.GONE);
        }
    }

    private void updateName() {
        final TextView nameView = (TextView) findViewById(R.id.settings_fb_username);
        if (nameView != null) {
            // getFacebookName runs in doInBackground, off the UI thread. onPostExecute, back on
            // the UI thread, shows the name, or hides the view when the lookup returned null.
            new AsyncTask<Object, Object, String>() {

                @Override
                protected String doInBackground(Object... arg0) {
                    return FBConnectHelper.getFacebookName();
                }

                @Override
                protected void onPostExecute(String result) {
                    if (result != null) {
                        nameView.setText(result);
                        nameView.setVisibility(View.VISIBLE);
                    } else {
                        nameView.setVisibility(View.GONE);
                    }
                }

            }.execute();
        }
    }

    // ==============================================================
    // Listener methods
    // ==============================================================

    public void onClick(View view) {
        if (view == fbConnectButton) {
            startFBConnect();
        } else if (view == fbPicture) {
            // Persists data manager changes, then redraws with the loading flag on, so a connected
            // user without a cached large picture sees the sync icon instead of an empty image.
            XmsControl.getInstance().getDataManager().saveChanges();
            updateFields(true);
            // let the caller know that the profile picture changed
            this.setResult(Activity.RESULT_OK);
        }
    }

    private void startFBConnect() {
        FBConnectHelper.startFacebookConnectAuth(this, this, FBConnectHelper.isConnected());
        // log for flurry
        EventParams params = new EventParams();
        params.put("action.edit display picture", "origin.facebook");
        FlurryLogger.getInstance().logEventWithParams(FlurryLogger.EventType.ADD_CONTACT, params);
        // Switching the button to its in-progress look blocks further taps until a success,
        // failure or cancel callback redraws it.
        updateFBConnectButton(true);
    }

    // ==============================================================
    // Facebook issues
    // ==============================================================

    public void onFBConnectSuccessful(String facebookId, String facebookAccessToken) {

        String infoMessage = null;

        // registerFacebook must succeed before the account is stored and the token upload starts.
        // A ProtocolException2 goes to the event dispatcher, while an IOException leaves a failure
        // toast; both reset the button. All UI work is posted with runOnUiThread, so the callback
        // may arrive on any thread.
        try {
            XmsControl.getInstance().getClient().registerFacebook(facebookId, facebookAccessToken);
            FBConnectHelper.setGoodFacebookAccount(facebookId, facebookAccessToken);
            // we upload it to our server and process it there.
            processFacebookScan(facebookAccessToken);
            runOnUiThread(new Runnable() {
                public void run() {
                    updateFields(true);
                }
            });
        } catch (ProtocolException2 e) {
            // got protocol exception
            runOnUiThread(new Runnable() {
                public void run() {
                    updateFBConnectButton(false);
                }
            });
            XmsControl.getInstance().getEventDispatcher().accept(e);
        } catch (IOException e) {
            // got io exception
            runOnUiThread(new Runnable() {
                public void run() {
                    updateFBConnectButton(false);
                }
            });
            infoMessage = getString(R.string.add_contacts_find_friends_facebook_failed);
        } finally {
            if (infoMessage != null) {
                AndroidUtils.showToast(getApplicationContext(), infoMessage);
            }
            // Runs in finally, so the caller receives RESULT_OK even when registration failed.
            setResult(Activity.RESULT_OK);
        }
    }

    /**
     * The toast appears only for a non-null message. The redraw that follows also resets the
     * connect button, through updateFBConnectButton(isInProgress) in the not-connected branch.
     */
    public void onFBConnectFailed(String errorMessage) {
        if (errorMessage != null) {
            AndroidUtils.showToast(getApplicationContext(), errorMessage);
        }
        runOnUiThread(new Runnable() {
            public void run() {
                updateFields();
            }
        });
    }

    public void onFBConnectCancelled() {
        runOnUiThread(new Runnable() {
            public void run() {
                updateFields();
            }
        });
    }

    private void processFacebookScan(final String facebookAccessToken) {
        // Uploads the access token on a plain background thread. An OK result toasts its "message"
        // value, while a null or non-OK result or an IOException toasts the generic failure text.
        // A ProtocolException2 is passed to the event dispatcher and leaves message null, so no
        // toast appears.
        new Thread() {
            @Override
            public void run() {
                String message = null;
                try {
                    RestfulResult jsonResult = AccountControl.sendFacebookAccessToken(facebookAccessToken, false);
                    if (jsonResult != null && jsonResult.isOk()) {
                        message = jsonResult.getValue("message");
                        Log.d("FBConnectHelper", "Succesfully uploaded facebook token: " + message);
                    } else {
                        message = getString(R.string.add_contacts_find_friends_facebook_failed);
                    }
                } catch (ProtocolException2 pe) {
                    XmsControl.getInstance().getEventDispatcher().accept(pe);
                } catch (IOException e) {
                    message = getString(R.string.add_contacts_find_friends_facebook_failed);
                } finally {
                    if (message != null) {
                        AndroidUtils.showToast(getApplicationContext(), message);
                    }
                }
            }
        }.start();
    }

    public void onImageUpdated(String key) {
        // Only the large picture key triggers a redraw; updates for any other key are ignored.
        if ("CIC.MY_PICTURE_LARGE".equals(key)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    updateFields();
                }
            });
        }
    }

    public void onImageInvalidated(String key) {
        // Invalidation of the large picture is reported to the user as a failed save; other keys
        // are ignored.
        if ("CIC.MY_PICTURE_LARGE".equals(key)) {
            AndroidUtils.showToast(getApplicationContext(), getString(R.string.unable_to_save_picture));
        }
    }
}

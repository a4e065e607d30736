/*
 * Extends the Facebook client to run the OAuth login in its own FbDialog and to let that dialog be
 * removed and shown again. authorize builds the login parameters and wraps the caller's listener,
 * and dialog turns the parameters into a URL. showFbDialog records the context, URL and listener
 * before showing, so restoreFbDialog can replay them after removeFbDialog. The wrapper forgets the
 * recorded dialog on completion, error, Facebook error and cancel, so a restore after any of these
 * does nothing.
 */
package com.ralnerex.android.fbconnect;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.FbDialog;
import com.facebook.android.Util;

public class FacebookSDK extends Facebook {
    private static final String LOGIN = "login";
	private FbDialog fbDialog;
	private Context lastDialogContext;
	private String lastDialogUrl;
	private DialogListener lastDialogListener;

    /**
     * The application id travels with each authorize call, so the one kept by Facebook is unused.
     */
    public FacebookSDK() {
        super("");
    }
    
    /**
     * Takes the application id with the call and uses an own FBDialog.
     */
    public void authorize(Context context, String applicationId, String[] permissions, final DialogListener listener) {

        Bundle bundle = new Bundle();
        bundle.putString("client_id", applicationId);

        // permissions must be non-null; an empty array sends no scope at all.
        if (permissions.length > 0) {
            bundle.putString("scope", TextUtils.join(",", permissions));
        }

        // Creating the sync manager here ensures getInstance in onComplete finds one.
        CookieSyncManager.createInstance(context);

        dialog(context, LOGIN, bundle, new FacebookSDKDialogListener() {
            @Override
            public void onComplete(Bundle values) {
                clearLastDialog();
                CookieSyncManager.getInstance().sync();
                // Token and expiry come from the redirect values; isSessionValid then decides
                // between success and a routed Facebook error.
                setAccessToken(values.getString("access_token"));
                setAccessExpiresIn(values.getString("expires_in"));
                if (isSessionValid()) {
                	listener.onComplete(values);
                } else {
                    onFacebookError(new FacebookError("failed to receive access_token"));
                }
            }

            @Override
            public void onError(DialogError error) {
                clearLastDialog();
                listener.onError(error);
            }

            @Override
            public void onFacebookError(FacebookError error) {
                clearLastDialog();
                listener.onFacebookError(error);
            }

            @Override
            public void onCancel() {
                clearLastDialog();
                listener.onCancel();
            }

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Dismissal is forwarded only to listeners that also implement the dismiss
				// interface, and it keeps the recorded dialog.
				if(listener instanceof FacebookSDKDialogListener) {
					((FacebookSDKDialogListener)listener).onDismiss(dialog);
				}
			}
        });
    }

    // Dialog listener that is also notified when the dialog is dismissed
    public interface FacebookSDKDialogListener extends DialogListener, DialogInterface.OnDismissListener {
    }

    private void clearLastDialog() {
        lastDialogContext = null;
        lastDialogUrl = null;
        lastDialogListener = null;
    }

    /**
     * Override of the eponymous method from the super class in order to use an
     * own FBDialog.
     */
    @Override
    public void dialog(Context context, String action, Bundle parameters, final DialogListener listener) {
        String endpoint;
        // Login goes to the OAuth endpoint with a user-agent redirect; any other action goes to
        // the UI server with the action as method.
        if (action.equals(LOGIN)) {
            endpoint = "https://graph.facebook.com/oauth/authorize";
            parameters.putString("type", "user_agent");
            parameters.putString("redirect_uri", "fbconnect://success");
        } else {
            endpoint = "https://www.facebook.com/connect/uiserver.php";
            parameters.putString("method", action);
            parameters.putString("next", "fbconnect://success");
        }

        parameters.putString("display", "touch");

        // An existing valid token is sent along so the page can use the current session.
        if (isSessionValid()) {
            parameters.putString("access_token", getAccessToken());
        }
        String url = endpoint + "?" + Util.encodeUrl(parameters);
        showFbDialog(context, url, listener);
    }

	private void showFbDialog(Context context, String url,
			DialogListener listener) {
		lastDialogContext = context;
		lastDialogUrl = url;
		lastDialogListener = listener;
		
		// The URL and listener are recorded even when no dialog can be shown now (no activity, or
		// it is finishing), so restoreFbDialog can show it later.
		if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
		    fbDialog = new FbDialog(context, url, listener);
		    // Only the extended listener type can receive dismissals.
		    if (listener instanceof FacebookSDKDialogListener) {
			fbDialog.setOnDismissListener((FacebookSDKDialogListener) listener);
		    }
		    fbDialog.show();
		}
	}
	
	public void removeFbDialog() {
		if(fbDialog != null) {
			// Detach the dismiss listener so that dismissing does not call onDismiss
			fbDialog.setOnDismissListener(null);
			fbDialog.dismiss();
			fbDialog = null;
		}
	}
	
	public void restoreFbDialog() {
		// Does nothing once the wrapper has forgotten the dialog or before any dialog was
		// requested.
		if(lastDialogContext != null && lastDialogUrl != null && lastDialogListener != null) {
			showFbDialog(lastDialogContext, lastDialogUrl, lastDialogListener);
		}
	}
}

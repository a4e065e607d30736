/*
 * Connects the app user to a Facebook account and caches the resulting account details.
 * startFacebookConnectAuth fetches the Facebook app id and permissions from the server on a
 * background task. It then checks any stored token with a Graph "me" request and either reports
 * success at once or clears cookies and opens the login dialog. The dialog runs through a
 * FacebookSDK owned by one static instance, and that instance is also the dialog listener.
 * onComplete reads the profile on a new thread and reports to the FBConnectListener, while
 * onDismiss clears the static instance, so pause and restore only act while a flow is running.
 * Account id, token and app id live in ClientSession properties, and profile names are cached in
 * static fields.
 */
package com.ralnerex.android.fbconnect;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.ui.AsyncTaskWithSpinner;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.control.AccountControl;
import com.ralnerex.sdk.network.RestServiceCaller;
import com.ralnerex.sdk.network.RestfulResult;
import com.ralnerex.util.Log;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBConnectHelper implements FacebookSDK.FacebookSDKDialogListener {
    private static final String TAG = FBConnectHelper.class.getSimpleName();
    /**
     * The connect flow in progress: set inside the background task and cleared on failure, cancel
     * or dialog dismissal; while non-null, isInProgress is true and startFacebookConnectAuth only
     * reattaches to it.
     */
    private static FBConnectHelper instance;
    private FBConnectListener listener;
    /**
     * Filled by requestFBConnectParams; while it is null that method asks the server again.
     */
    private String appId;
    /**
     * Split from the server's comma-separated list; stays null if the server sends no permissions.
     */
    private String[] permissions;
    private final FacebookSDK facebookSDK;
    // Did the user open the FB facebook auth Dialog AND it was not closed yet
    private volatile boolean showingDialog = true;
    // Was the user notified by onComplete()?
    private volatile boolean complete = false;
    private Activity activity;
    /**
     * Profile names shared by all callers; null means not read yet, and setGoodFacebookAccount
     * resets all three so the next getter fetches them again.
     */
    private static String facebookName;
    private static String facebookFirstName;
    private static String facebookLastName;


    /**
     * Friend entry from the Graph friends list; equals and hashCode both use id and name, so two
     * entries with the same id but different names are not equal.
     */
    public static class FacebookFriend {
		final private String id;
		final private String name;

		public FacebookFriend(String id, String name) {
			super();
			this.id = id;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			FacebookFriend other = (FacebookFriend) obj;
			if (id == null) {
				if (other.id != null) return false;
			} else if (!id.equals(other.id)) return false;
			if (name == null) {
				if (other.name != null) return false;
			} else if (!name.equals(other.name)) return false;
			return true;
		}

		@Override
		public String toString() {
			return "FacebookFriend [id=" + id + ", name=" + name + "]";
		}		
    }

    /**
     * Stores and persists the account, drops cached names so they are read again for this account,
     * then saves the data manager. Passing null for both is how Graph errors elsewhere disconnect
     * the account.
     */
    public static void setGoodFacebookAccount(String facebookId, String accessToken) {
        ClientSession.setProperty("facebook_id", facebookId);
        ClientSession.setProperty("facebook_accessToken", accessToken);
        ClientSession.persist();
        
        facebookName = null;
        facebookFirstName = null;
        facebookLastName = null;
        
        XmsControl.getInstance().getDataManager().saveChanges();
    }

    public static boolean isConnected() {
        // Only the stored id is checked; the token is not validated here.
        return ClientSession.getProperty("facebook_id") != null;
    }
    
    /**
     * The first call reads the profile over the network and blocks; if that read fails the field
     * stays null, null is returned, and the next call tries again.
     */
    public static String getFacebookName() {
    	if (facebookName == null) {
    		retrieveFacebookNames();
    	}
    	
        return facebookName;
    }

    public static String getFacebookFirstName() {
    	if (facebookFirstName == null) {
    		retrieveFacebookNames();
    	}
        return facebookFirstName;
    }

    public static String getFacebookLastName() {
    	if (facebookLastName == null) {
    		retrieveFacebookNames();
    	}
        return facebookLastName;
    }
    
    /**
     * This method is blocking, do not call on main thread.
     * 
     * @return a list (empty or not) of facebook friends 
     */
    public static List<FacebookFriend> getFacebookFriends() {
        // Stays empty when there is no token or when any step below fails.
        List<FacebookFriend> listOfFriends = new ArrayList<FacebookFriend>();

    	String fbAccessToken = ClientSession.getProperty("facebook_accessToken");
    	if (fbAccessToken != null) {
            try {
            	Facebook fb = new Facebook(ClientSession.getProperty("facebook_appid"));
            	fb.setAccessToken(fbAccessToken);
            	String meResponse = fb.request("me/friends");
            	JSONObject json = Util.parseJson(meResponse);
            	// optJSONArray gives null when there is no "data" key, so such a response yields
            	// an empty list.
            	JSONArray array = json.optJSONArray("data");
            	if (array != null) {
            	    for (int i = 0; i < array.length(); i++) {
            	        String name = array.getJSONObject(i).getString("name");
            	        String id = array.getJSONObject(i).getString("id");
            	        FacebookFriend facebookFriend = new FacebookFriend(id, name);
            	        listOfFriends.add(facebookFriend);
            	    }
            	}
            } catch (FacebookError e) {
                Log.e(TAG, "Could not retrieve friends from facebook.", e);
                setGoodFacebookAccount(null, null);
            } catch (Exception e) {
                Log.e(TAG, "Could not retrieve friends from facebook.", e);
            }
    	}
        return listOfFriends;
    }
    
    /**
     * This method is blocking, do not call on main thread.
     * 
     * @return whether the facebookNames were parsed correctly 
     */
    private static boolean retrieveFacebookNames() {
		String fbAccessToken = ClientSession.getProperty("facebook_accessToken");
		boolean facebookNamesRetrieved = false;
		if (fbAccessToken != null) {
            try {
            	Facebook fb = new Facebook(ClientSession.getProperty("facebook_appid"));
            	fb.setAccessToken(fbAccessToken);
            	String meResponse = fb.request("me");
            	JSONObject json = Util.parseJson(meResponse);
            	
            	fillFacebookNamesFromJSON(json);
            	// Set only after all three names were parsed; a missing field throws before this
            	// line and the method returns false.
            	facebookNamesRetrieved = true;            	
            } catch (FacebookError e) {
                Log.e(TAG, "Could not retrieve user name from facebook.", e);
                setGoodFacebookAccount(null, null);
            } catch (Exception e) {
                Log.e(TAG, "Could not retrieve user name from facebook.", e);
            }
		}
		return facebookNamesRetrieved;
    }

	/**
	 * Fields are assigned in order, so if "first_name" is missing, facebookName is already updated
	 * while the other two keep their previous values.
	 */
	private static void fillFacebookNamesFromJSON(JSONObject json) throws JSONException {
		facebookName = json.getString("name");
		facebookFirstName = json.getString("first_name");
		facebookLastName = json.getString("last_name");
	}

    /**
     * This method is blocking, do not call on main thread.
     * 
     * @return whether the stored connection in the client session is still valid 
     */
    private boolean hasValidConnection() {
    	// Both token and id must be stored; one "me" request that parses without error counts as
    	// valid. This method only reports the result and clears nothing.
    	if (ClientSession.getProperty("facebook_accessToken") != null && ClientSession.getProperty("facebook_id") != null) {
    		// are details stored valid?
    		boolean shouldClear = true;

            try {
            	Facebook fb = new Facebook(ClientSession.getProperty("facebook_appid"));
            	fb.setAccessToken(ClientSession.getProperty("facebook_accessToken"));
            	String meResponse = fb.request("me");
            	Util.parseJson(meResponse);

            	shouldClear = false;
            } catch (FacebookError e) {
                Log.e(TAG, "Could not use facebook accessToken.", e);
            } catch (Exception e) {
                Log.e(TAG, "Could not use facebook accessToken.", e);
            }
            
            return shouldClear == false;
        }
    	return false;
    }

    /**
     * Called for connecting with Facebook.
     * @param activity 
     * 
     * @param listener
     *            a callback that is called back after success/failure
     * @param showSpinner
     *            should the user be notified with a spinner that something is
     *            goin on
     */
    public static void startFacebookConnectAuth(final Activity activity, final FBConnectListener listener, boolean showSpinner) {
    	Log.d("FBConnectHelper", "startFacebookConnectAuth() called");
        // A running flow is given the new activity and listener instead of starting a second one.
        if(instance != null) {
            restore(activity, listener);
        } else {
            new AsyncTaskWithSpinner<FBConnectHelper, Boolean, Boolean>(showSpinner) {
                @Override
                protected Boolean doInBackground(FBConnectHelper... params) {
                    // instance is published only when the task body runs, so isInProgress becomes
                    // true before the server call finishes.
                    instance = params[0];
                    try {
						// This may clear the stored id and token when the app id changed, so the
						// validity check below then sees no login.
						instance.requestFBConnectParams(XmsControl.getInstance().getClient().getSession());
						if (instance.appId != null) {
							// Only a missing or invalid stored login leads to the dialog: cookies
							// are removed so the web view starts without an old Facebook session,
							// and true tells onPostExecute to open it.
							if (!instance.hasValidConnection()) { // should we clear old details stored?
	    						CookieSyncManager.createInstance(activity);
	    						CookieManager cookieManager = CookieManager.getInstance();
	    						cookieManager.removeAllCookie();
	    						return true;
							} else {
								// A still-valid stored login is reported straight from the
								// background thread, and the false return makes onPostExecute drop
								// the instance.
								listener.onFBConnectSuccessful(ClientSession.getProperty("facebook_id"), ClientSession.getProperty("facebook_accessToken"));
							}
						} else {
		            		listener.onFBConnectFailed(activity.getString(R.string.fbconnect_cannot_connect));
		            		Log.e(TAG, "No FB appId received. Connecting with Facebook is currently not available.");
						}
					} catch (IOException e) {
	                    listener.onFBConnectFailed(activity.getString(R.string.fbconnect_cannot_connect));
	                    Log.e(TAG, "IOException. Connecting with Facebook is currently not available.", e);
					}
					return false;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // The dialog is opened here because onPostExecute runs on the main thread; it
                    // uses instance.activity, which restore may have replaced since the task
                    // started.
                    if (result && !isCancelled()) {
                    	Log.d(TAG, "authorize() called");
                        instance.facebookSDK.authorize(instance.activity, instance.appId, instance.permissions, instance);
                        // instance will receive a callback and clear itself.
                    } else {
                        instance = null;
                    }
                }

                @Override
                protected void onCancelled() {
                    instance = null;
                }
            }.execute(new FBConnectHelper(activity, listener));
        }
    }

    /**
     * The SDK detaches the dismiss listener before dismissing, so onDismiss does not fire and the
     * instance and showingDialog survive for a later restore.
     */
    public static void pause() {
    	if(instance != null && instance.showingDialog) {
			Log.d("FBConnectHelper", "Removing FB webview dialog");
    		instance.facebookSDK.removeFbDialog();
    	}
    }
    
    /**
     * The dialog is shown again with the context, URL and listener the SDK saved at authorize
     * time, not with the activity passed here.
     */
    public static void restore(Activity activity, FBConnectListener listener) {
    	if(instance != null) {
    		instance.activity = activity;
    		instance.listener = listener;
    		if(instance.showingDialog) {
    			Log.d("FBConnectHelper", "Restoring FB webview dialog");
    			instance.facebookSDK.restoreFbDialog();
    		}
    	}
    }
    
    public static boolean isInProgress() {
        return (instance != null);
    }

    public FBConnectHelper(Activity activity, FBConnectListener listener) {
    	this.activity = activity;
        this.listener = listener;
        // Each helper owns its own FacebookSDK, so dialog state is not shared between flows.
        facebookSDK = new FacebookSDK();
    }

    public FacebookSDK getFacebookSDK() {
        return facebookSDK;
    }

    @Override
    public void onComplete(Bundle values) {
    	// Set before anything else so that the dismissal following a successful login does not
    	// also report a cancel.
    	complete = true;
    	
    	Log.d("FBConnectHelper", "onComplete: " + values);

        // Do a blocking JSON read for the user details content in a new thread
        new Thread() {
            @Override
            public void run() {
                try {
                    String meResponse = facebookSDK.request("me");
                    JSONObject json = Util.parseJson(meResponse);
                    // A non-string id throws ClassCastException, which lands in the generic catch
                    // below.
                    String uid = (String) json.get("id");
                    String accessToken = facebookSDK.getAccessToken();
                    
                    // Caching the names here spares the getters another request.
                    fillFacebookNamesFromJSON(json);
                    
                    Log.i("FBConnectHelper", "Got Facebook access token for id " + uid);

                    if (accessToken != null) {
                        listener.onFBConnectSuccessful(uid, accessToken);
                    } else {
                        // Each failure path reports its own message: [2] when no token is held,
                        // [4] for a Graph error, [3] for any other exception.
                        listener.onFBConnectFailed("Connecting with Facebook failed. [2]");
                    }
                } catch (FacebookError e) {
                    Log.e("FBConnectHelper", "Error on retrieving JSON content.", e);
                    listener.onFBConnectFailed("Connecting with Facebook failed. [4]");
                } catch (Exception e) {
                    Log.e("FBConnectHelper", "Error on retrieving JSON content.", e);
                    listener.onFBConnectFailed("Connecting with Facebook failed. [3]");
                }
            }
        }.start();
    }

    @Override
    public void onFacebookError(FacebookError error) {
    	Log.d("FBConnectHelper", "onFacebookError: " + error.getMessage());
        // A "user_denied" message is not passed on as a failure; nothing is reported from here in
        // that case.
        if (!"user_denied".equals(error.getMessage())) {
            listener.onFBConnectFailed(error.getMessage());
        }
    }

    @Override
    public void onError(DialogError error) {
    	Log.d("FBConnectHelper", "onError: " + error.getMessage());
        listener.onFBConnectFailed(error.getMessage());
    }

    @Override
    public void onCancel() {
    	Log.d("FBConnectHelper", "onCancel");
    	
        listener.onFBConnectCancelled();
    }

	@Override
	public void onDismiss(DialogInterface dialog) {
    	Log.d("FBConnectHelper", "onDismiss");
    	
    	showingDialog = false;
		instance = null;
		if(!complete) {
			listener.onFBConnectCancelled();
		}
	}

    /**
     * The server is asked only while appId is null; a null result, a not-ok result or a missing
     * "apiAppId" leaves it null, which startFacebookConnectAuth reports as unavailable.
     */
    private void requestFBConnectParams(ClientSession clientSession) throws IOException {
        if (appId == null) {
            Hashtable<String, String> parameters = new Hashtable<String, String>();
            parameters.put("client_id", ClientSession.getProperty("client_id"));
            parameters.put("client_secret", ClientSession.getProperty("client_secret"));
            parameters.put("context", "discovery_share");
            RestfulResult result = RestServiceCaller.getInstance().callService4(AccountControl.facebookConnectParams, parameters);
            if (result != null) {
                if (result.isOk()) {
                    appId = result.getValue("apiAppId");
                    String p = result.getValue("permissions");
                    if (p != null)
                    permissions = p.split(",");

                    // When the server's app id differs from the stored one, the stored id and
                    // token are dropped and the new app id is saved; the static Graph helpers
                    // build their client from this stored app id.
                    if(appId != null && !appId.equals(clientSession.getProperty("facebook_appid"))) {
                        // Clear facebook credentials. New app id detected.
                        clientSession.setProperty("facebook_appid", appId);
                        clientSession.setProperty("facebook_id", null);
                        clientSession.setProperty("facebook_accessToken", null);
                        clientSession.persist();
                    }
                }
            }
        }
    }

    /**
     * Outcome of a connect flow; some calls arrive from the background task or the onComplete
     * worker thread rather than the main thread.
     */
    public interface FBConnectListener {
        void onFBConnectFailed(String errorMessage);

        void onFBConnectSuccessful(String uid, String accessToken);

        void onFBConnectCancelled();
    }
}

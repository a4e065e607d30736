package com.ralnerex.android.xms;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.ralnerex.android.xms.helpers.ActivityHolder;
import com.ralnerex.android.xms.helpers.DialogTask;
import com.ralnerex.android.xms.ui.HomeActivity;
import com.ralnerex.android.xms.ui.SplashScreenActivity;
import com.ralnerex.sdk.ClientVerificationException;
import com.ralnerex.sdk.ErrorCodeException;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.util.Log2;

import java.io.IOException;

/**
 * Verifies the session state at start-up and chooses the activity to show,
 * or reports a connection error on the home screen.
 */
public class StartUpTask extends DialogTask {
    static final String TAG = StartUpTask.class.getSimpleName();

    /**
     * Set when startIfNotRunning starts a task and cleared at the end of doInBackground;
     * startIfNotRunning starts a task just while it is false.
     */
    private static volatile boolean isRunning = false;
    private Intent pendingIntent;
    final ActivityHolder host;

	/**
	 * Returns false and starts nothing while a start-up task is pending or in its background work.
	 */
	public static boolean startIfNotRunning(ActivityHolder host, Intent pendingIntent) {
        if (!isRunning) {
            isRunning = true;
            new StartUpTask(host, pendingIntent).execute();
            return true;
        }
        return false;
    }

	private StartUpTask(ActivityHolder host, Intent pendingIntent) {
        super(host);
        this.host = host;
        this.pendingIntent = pendingIntent;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        boolean sessionStateVerified = false;
        Intent currentMessage = null;

        isRunning = true;
        XmsControl xmsControl = XmsControl.getInstance();

        // When the control is already running no check is made and null is returned, so
        // onPostExecute falls back to the pending intent or the home screen.
        sessionStateVerified = xmsControl.isRunning();
        Log2.debug(TAG, new StringBuilder("StartUpTask started...sessionStateVerified = ").append(sessionStateVerified).toString());

        if (!sessionStateVerified) {
            currentMessage = getCurrentMessage();
        }

        // Status refresh runs on both paths before the flag is cleared.
        xmsControl.getStatusControl().startPreload(xmsControl.getAppContext());
        isRunning = false;
        return currentMessage;
    }

    @Override
    protected void onPostExecute(Object intent) {
        Intent msg = (Intent) intent;
        if (msg != null) {
            host.getActivity().startActivity(msg);
            // With FLAG_ACTIVITY_NEW_TASK the host activity is finished after starting the target.
            if ( (msg.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
                host.getActivity().finish();
            }
        } else if (pendingIntent != null) {
            host.getActivity().startActivity(pendingIntent);
            // Cleared so the pending intent starts only once.
            pendingIntent = null;
        } else {
            FragmentActivity act = XmsControl.getInstance().getFragmentActivity();
            if (act instanceof HomeActivity) {
                ((HomeActivity) act).onShown();
            }
        }
        super.onPostExecute(msg);
    }

    /**
     * Success starts the login thread, marks registration complete and returns null. Code 502
     * leads to the splash screen, 501 logs out and checks again, 503 to welcome back only when
     * user info is stored. Other codes return null.
     */
    private Intent getCurrentMessage() {
        Log2.debug(TAG, "verifySessionState() called!");

		Intent currentMessage = null;
		XmsControl xmsControl = XmsControl.initialize(host.getActivity());
        try {
            xmsControl.getClient().checkCredentials();
            Thread thread = new LoginThread(this);
            // At the lowest priority the address-book sync yields to other threads.
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            xmsControl.setRunning(true);
            RegistrationControl.markRegistrationComplete(xmsControl);
        } catch (ErrorCodeException e) {
        	switch (e.getCode()) {
        	case ClientVerificationException.LOGIN_NO_CREDENTIALS:
				Log2.info(TAG, "Verify session state: no credentials, going to registration flow.");
				currentMessage = dismissCurrent();
				break;
			case ClientVerificationException.LOGIN_NO_ACCESSTOKEN:
        		Log2.info(TAG, "Verify session state: no access token, going to authorize.");
        		try {
	                xmsControl.getClient().logOut();
	                // Checks again after logOut; each further 501 recurses once more.
	                currentMessage = getCurrentMessage();
        		} catch (IOException ioe) {
        			showError(ioe);
        		} catch(ProtocolException2 pe) {
	                // Error 108 is not forwarded to the dispatcher, but every protocol error here
	                // leads to the splash screen.
	                if (pe.getErrorId() != ProtocolException.USER_UNKNOWN) {
	                    xmsControl.getEventDispatcher().accept(pe);
	                }
	                Log2.error(TAG, "Could not authorize current credentials while missing the accessToken", pe);
	                Log2.info(TAG, "Verify session state: no credentials, going to registration flow.");
	                currentMessage = dismissCurrent();
            	}
				break;
			case ClientVerificationException.LOGIN_MISSING_USERINFO:
				if (xmsControl.getStorage().isLoggedIn()) {
					Log2.info(TAG, "Verify session state: no user info, going to welcome back.");
					currentMessage = xmsControl.getSessionCache(true).createWelcomeBackIntent(true);
				} else {
					Log2.info(TAG, "Verify session state: no user info, registration not finished, starting registration flow.");
					currentMessage = dismissCurrent();
				}
				break;
			}
        }
        return currentMessage;
    }

    private Intent dismissCurrent() {
        return new Intent(host.getActivity(), SplashScreenActivity.class);
    }

    /**
     * May run on a background thread; the error is posted to the UI thread and shown only when the
     * host is the home screen.
     */
    void showError(IOException e) {
        Log2.error(TAG, e.getMessage(), e);
        android.app.Activity act = host.getActivity();
        if (act instanceof HomeActivity) {
            HomeActivity homeAct = (HomeActivity)act;
            homeAct.runOnUiThread(new HomeRefreshRunnable(this, homeAct));
        }
    }
}

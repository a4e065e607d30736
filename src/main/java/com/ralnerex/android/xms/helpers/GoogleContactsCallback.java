/*
 * Finishes a Google connection by registering the resolved id and token with the client and
 * uploading the token, showing a toast when that fails. Server error 201 retries the registration
 * once. Error 344 restarts the token flow with the cached token invalidated. Other protocol errors
 * go to the event dispatcher. Cancellation and other failures from the token flow become toasts.
 */
package com.ralnerex.android.xms.helpers;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.widget.Toast;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.control.AccountControl;
import com.ralnerex.util.Log2;

import java.io.IOException;

public class GoogleContactsCallback implements AuthCallback {
	private static final String TAG = GoogleContactsCallback.class.getSimpleName();

	private final Activity activity;
	private final Account account;

	public GoogleContactsCallback(Activity activity, Account account) {
		this.activity = activity;
		this.account = account;
	}

	public void onSuccess(String id, String accessToken) {
		String errorMessage = null;
		XmsControl.getInstance().getClient().getSessionControl();
		// A missing id or token is treated as a connection failure.
		if (id != null && accessToken != null) {
			try {
				XmsControl.getInstance().getClient()
						.registerGoogle(id, accessToken);
				AccountControl.uploadGoogleAccessToken(accessToken);
			} catch (ProtocolException2 e) {
				switch (e.getErrorId()) {
				case 201: {
					// Retry the import once
					try {

						XmsControl.getInstance().getClient()
								.registerGoogle(id, accessToken);
						AccountControl.uploadGoogleAccessToken(accessToken);
					} catch (ProtocolException2 ex) {
						XmsControl.getInstance().getEventDispatcher()
								.accept(ex);
					} catch (IOException ex) {
			            Log2.error(TAG, "IOException scanning Google contacts", e);

            			errorMessage = activity.getString(R.string.error_connect_account);
					}
					break;
				}

				case 344: {
					GoogleHelper googleHelper = XmsControl.getInstance().getUtilityHelper();
	                // The true flag makes the new fetch invalidate the cached token before asking
	                // again, and a new callback handles that attempt's outcome.
	                googleHelper.connectAccount(activity, account,  new GoogleContactsCallback(activity, account), true);
					break;
				}

				default: {
					XmsControl.getInstance().getEventDispatcher().accept(e);
					break;
				}

				}
			} catch (IOException e) {
	            Log2.error(TAG, "IOException scanning Google contacts", e);

    			errorMessage = activity.getString(R.string.error_connect_account);
			}
		} else {
			errorMessage = activity.getString(R.string.error_connect_account);
		}
		// Only the IOException and missing-value paths set a message; dispatched protocol errors
		// show no toast here.
		if (errorMessage != null) {
			AndroidUtils.runToast(activity, errorMessage, Toast.LENGTH_SHORT,
					false);
		}
	}

	@Override
	public void onCanceled(OperationCanceledException e) {
		AndroidUtils.postToast(activity, R.string.connect_cancelled,
				Toast.LENGTH_SHORT, false);
	}

	@Override
	public void onError(Exception e) {
		AndroidUtils.postToast(activity, R.string.error_connect_account,
				Toast.LENGTH_SHORT, false);
	}

}

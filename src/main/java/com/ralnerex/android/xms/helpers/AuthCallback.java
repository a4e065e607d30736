/*
 * Reports how a Google sign-in attempt ended: user id and token, cancellation, or another failure.
 */
package com.ralnerex.android.xms.helpers;

import android.accounts.OperationCanceledException;

public interface AuthCallback {

	public void onSuccess(String userId, String authToken);

	public void onCanceled(OperationCanceledException e);

	public void onError(Exception ex);

}

package com.facebook;

import android.content.Intent;

/**
 * What the Facebook SDK's login screen (LoginActivity) hands back once the user has logged in: the
 * access token for the request it was started with. The login itself is a sign-in service that is
 * not rebuilt; the SDK's own classes take the result from here on.
 */
public final class FacebookLoginResult {
	private FacebookLoginResult() {
	}

	public static Intent loggedIn(Intent loginRequest, String accessToken) {
		AuthorizationClient.AuthorizationRequest request = (AuthorizationClient.AuthorizationRequest) loginRequest
				.getSerializableExtra("request");
		AccessToken token = AccessToken.createFromString(accessToken, request.getPermissions(), AccessTokenSource.WEB_VIEW);
		return new Intent().putExtra(LoginActivity.RESULT_KEY, AuthorizationClient.Result.createTokenResult(request, token));
	}
}

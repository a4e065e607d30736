/*
 * A Runnable that creates and executes a new FbLoginTask for the stored authorization and its
 * activity holder, with an empty parameter array.
 */
package com.ralnerex.android.fbconnect;

final class AuthorizationStarter
    implements Runnable {

    final AbstractFBConnectXMSAuthorization authorization;

    AuthorizationStarter(AbstractFBConnectXMSAuthorization authorization) {
        super();
        this.authorization = authorization;
    }

    @Override
    public void run() {
        (new FbLoginTask(authorization, authorization.activityHolder)).execute(new Void[0]);
    }
}

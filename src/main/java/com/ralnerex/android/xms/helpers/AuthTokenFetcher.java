/*
 * Gets an OAuth2 access token for one Google account and uses it to look up the account's user id,
 * reporting the outcome through an AuthCallback. fetchAuthToken reads the scopes from the account
 * control and passes them to requestAuthToken. requestAuthToken takes the token from the owner's
 * AccountManager, records the account and token, then queries the user-info endpoint for the id.
 * The fetcher writes the owner's connectedAccount field. A 401 from the user-info call restarts
 * the flow once with the cached token invalidated.
 */
package com.ralnerex.android.xms.helpers;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.http.HttpStatusException;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ConfigInfo;
import com.ralnerex.sdk.control.AccountControl;
import com.ralnerex.sdk.network.RestfulResult;
import com.ralnerex.util.Log2;

import java.io.IOException;
import java.net.HttpURLConnection;

import lib.json.core.JsonException;
import lib.json.core.JsonObject;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

final class AuthTokenFetcher
{
    private final Account account;
    final GoogleHelper owner;
    private final AuthCallback callback;
    private final Activity activity;
    /**
     * Set when the one allowed 401 retry starts and never cleared, so a fetcher retries at most
     * once.
     */
    private boolean refreshed;
    
    protected AuthTokenFetcher(GoogleHelper googleHelper, Activity activity, Account account, AuthCallback authCallback)
    {
        owner = googleHelper;
        this.activity = activity;
        this.account = account;
        callback = authCallback;
    }

    /**
     * When refreshToken is true, the cached token is invalidated before a new one is requested.
     * Any Exception from the chain becomes a callback here, so nothing is thrown to the caller.
     * The two specific catches must stay ahead of the generic one.
     */
    protected final void fetchAuthToken(boolean refreshToken)
    {
        AccountControl accountControl;
        accountControl = XmsControl.getInstance().getClient().getSessionControl();
        try
        {
            RestfulResult restfulResult = accountControl.fetchGoogleParams();
            if(restfulResult.isOk())
            {
                // The server gives the scopes comma separated, and the request uses them space
                // separated after an oauth2: prefix, so a value of "a,b" is requested as "oauth2:a
                // b".
                requestAuthToken("oauth2:" + restfulResult.getValue("scopes").replace(',', ' '), refreshToken);
            }
        }
        catch(OperationCanceledException e)
        {
            Log2.info(GoogleHelper.TAG, "Connection error during authentication:" + e);
            callback.onCanceled(e);
        }
        catch(AuthenticatorException e)
        {
            Log2.info(GoogleHelper.TAG, "Autentication failed:" + e);
            callback.onError(e);
        }
        catch(Exception e)
        {
            Log2.info(GoogleHelper.TAG, "Connection error during authentication:" + e);
            callback.onError(e);
        }
    }

    private void requestAuthToken(String scope, boolean refreshToken) throws Exception
    {
        // getResult blocks until the account manager answers and may show a sign-in or consent
        // screen through the activity, so this must not run on the main thread; connectAccount
        // hands it to TaskExecutor. Its cancellation, authenticator and IO exceptions propagate to
        // fetchAuthToken's catches.
        String authToken = owner.accountManager.getAuthToken(account, scope, null, activity, null, null).getResult().getString("authtoken");
        if(authToken != null){
            if(refreshToken)
            {
                // Invalidating the token just received and asking again makes the account manager
                // issue a fresh one; passing false means the recursive call invalidates only once.
                owner.accountManager.invalidateAuthToken("com.google", authToken);
                requestAuthToken(scope, false);
            }
            else
            {
                    // The account, its name in preferences and the token in the session are saved
                    // before the user-info call, so they stay stored even if that call fails. The
                    // preference key must match the one GoogleHelper reads.
                    owner.connectedAccount = account;
                    XmsControl.getInstance().getPreferences().edit().putString("com.ralnerex.android.xms.helpers.GoogleHelper.CONNECTED_ACCOUNT_ID", account.name).commit();
                    XmsControl.getInstance().getClient().getSession().setString("google_accessToken", authToken);
                    ClientSession.commitEdits();
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(ConfigInfo.getProperty("ralnerex.google.userinfo.url") + "?alt=json&access_token=" + authToken);
                    httpGet.setHeader("Accept", "application/json");
                    String strRes = null;
                    try
                    {
                        // BasicResponseHandler throws HttpResponseException for any status of 300
                        // or above, and the catch below turns that into a retry or an error.
                        strRes = httpClient.execute(httpGet, new BasicResponseHandler());
                        JsonObject jResObj = new JsonObject(strRes);
                        // The id is stored in the session before onSuccess runs.
                        String userId = jResObj.getString("id");
                        XmsControl.getInstance().getClient().getSession().setString("google_id", userId);
                        ClientSession.commitEdits();
                        callback.onSuccess(userId, authToken);
                        
                    }
                    catch (HttpResponseException he) {
                        switch (he.getStatusCode()) {
                            case HttpURLConnection.HTTP_UNAUTHORIZED :
                                if(!refreshed)
                                {
                                    // The flag is set before retrying, so a second 401 during the
                                    // nested attempt falls through to the error path instead of
                                    // looping. The nested fetchAuthToken reports its own outcome,
                                    // so this request then returns normally.
                                    refreshed = true;
                                    Log2.debug(GoogleHelper.TAG, "Refreshing access token");
                                    fetchAuthToken(true);
                                    break;
                                }
                                // A second 401 after the refresh is reported as an error below.

                            default :
                                // The query string carries the access token, so only host and path are logged
                                Log2.debug(GoogleHelper.TAG, "Error on requestClientId(). response: " + he + ", url: " + httpGet.getURI().getHost() + httpGet.getURI().getPath());
                                // Reaches fetchAuthToken's generic catch and is reported through
                                // onError.
                                throw new HttpStatusException(he.getStatusCode(), he.getMessage());
                        }
                    } catch (JsonException e) {
                        // An unparseable body is reported as an IOException and reaches onError
                        // the same way.
                        throw new IOException("Content transfer not complete");
                    }
                    finally
                    {
                        // Also runs after a nested retry, because the retry happens synchronously
                        // inside the catch.
                        httpClient.getConnectionManager().shutdown();
                    }
            }
        }
        
    }
}

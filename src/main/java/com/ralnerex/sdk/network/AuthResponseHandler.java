package com.ralnerex.sdk.network;

import com.ralnerex.android.xms.forwarding.SmsForwarding;
import com.ralnerex.sdk.ActionResult;
import com.ralnerex.sdk.ClientSession;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.ResultCallback;
import com.ralnerex.sdk.events.AuthenticationEvent;
import com.ralnerex.util.Log2;

/**
 * Handles the result of the bind (authentication) action.
 */
final class AuthResponseHandler implements ResultCallback {
    
    final BaseCommunicator communicator;
    
    AuthResponseHandler( BaseCommunicator communicator ){
        this.communicator = communicator;
    }
    
    @Override
    public final void onResult(ActionResult result) {
        if(result.isOk()) {
            // The session edits made here are persisted together by the commitEdits call below,
            // after any settings have been applied.
            final String hash = result.getValue("e_hash"); //$NON-NLS-1$
            communicator.session.setString("hash", hash); //$NON-NLS-1$
            final String settings = result.getValue("e_settings"); //$NON-NLS-1$
            if(settings!=null)
                BaseCommunicator.applySettings(communicator,settings);
            ClientSession.commitEdits();
            
            SmsForwarding.applyConfig(result);
            
            // Listeners are told of success before the status changes to CONNECTED.
            communicator.authListener.dispatch( new AuthenticationEvent(AuthenticationEvent.Type.AUTHENTICATION_SUCCEED,true) );
            communicator.setConnectionStatus( ConnectionStatus.CONNECTED );
        } 
        else {
            // Any failed bind drops the stored server settings before the error is examined, so
            // every branch below starts without them.
            communicator.clearServerSettings();
            
            final ProtocolException2 error = result.getError();
            if(error!=null) {
                switch (error.getErrorId()) {
                case 109: // expired token
                    Log2.debug("BaseCommunicator", "KO on BIND (expired-token): "+result); //$NON-NLS-1$ //$NON-NLS-2$
                    // Should re-authorize
                    communicator.disconnect();
                    // A fresh authorization is fetched and the thread restarted. Failure is
                    // reported only if that step throws.
                    try {
                        RestServiceCaller.getInstance().authorize();
                        communicator.startThread();
                    } catch (Exception e) {
                        Log2.debug("BaseCommunicator", "Exception on authorize on bind: "+e); //$NON-NLS-1$ //$NON-NLS-2$
                        communicator.disconnect();
                        communicator.authListener.dispatch( new AuthenticationEvent(AuthenticationEvent.Type.AUTHENTICATION_FAILED,null,e,true) );
                    }
                    break;
                // Not reported as a failure; onError takes the reconnect path instead.
                case 307: // see other host
                    Log2.debug("BaseCommunicator", "KO on BIND (see-other-host): "+result); //$NON-NLS-1$ //$NON-NLS-2$
                    // Move to another host: handled as reconnect
                    communicator.onError();
                    break;
                default:
                    Log2.debug("BaseCommunicator", "KO on BIND: "+result); //$NON-NLS-1$ //$NON-NLS-2$
                    communicator.disconnect();
                    communicator.authListener.dispatch( new AuthenticationEvent(AuthenticationEvent.Type.AUTHENTICATION_FAILED,null,result.getError(),true) );
                    break;
                }
            } else {
                // A failed result without an error still reports AUTHENTICATION_FAILED, but with
                // no cause attached.
                Log2.debug("BaseCommunicator", "NO PE on BIND! "); //$NON-NLS-1$ //$NON-NLS-2$
                communicator.disconnect();
                communicator.authListener.dispatch( new AuthenticationEvent(AuthenticationEvent.Type.AUTHENTICATION_FAILED,null) );
            }
        }                                     
    } 
}

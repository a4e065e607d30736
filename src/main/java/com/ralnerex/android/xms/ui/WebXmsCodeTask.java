package com.ralnerex.android.xms.ui;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ActivityHolder;
import com.ralnerex.android.xms.helpers.DialogTask;
import com.ralnerex.sdk.Client;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.util.Log2;

import java.io.IOException;

/**
 * Requests a WebXMS login code in the background and shows the result.
 */
final class WebXmsCodeTask extends DialogTask {
    /**
     * Written on the background thread and read in onPostExecute on the UI thread, hence volatile.
     */
    private volatile boolean shouldRetry;
    final WebXmsLoginActivity activity;

    WebXmsCodeTask(WebXmsLoginActivity webxmsloginactivity, ActivityHolder activityholder)
    {
        super(activityholder);
        this.activity = webxmsloginactivity;
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        return showNextDialog();
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        Client.WebXmsCodeResult webxmscoderesult = (Client.WebXmsCodeResult)obj;
        super.onPostExecute(webxmscoderesult);
        // The activity's reference to this task is cleared on every completion and on cancel.
        this.activity.setRetrieveTask(null);
        if(webxmscoderesult != null)
        {
            this.activity.showResult(webxmscoderesult);
        } else
        {
            this.activity.showState(WebXmsLoginActivity.States.ERROR);
            // A null result means the request failed. The retry dialog is skipped only when
            // onBackendError returned true; IO errors always lead to it.
            if(!this.shouldRetry)
                this.activity.showRetryDialog();
        }
    }

    private Client.WebXmsCodeResult showNextDialog()
    {
        Client.WebXmsCodeResult webxmscoderesult = null;
        try
        {
            XmsControl.getInstance3().getClient();
            webxmscoderesult = Client.requestWebXmsCode();
        }
        catch(ProtocolException2 protocolexception)
        {
            // Only protocol errors set this flag; it stays false after an IOException.
            this.shouldRetry = XmsControl.getInstance3().getEventDispatcher().onBackendError(protocolexception);
        }
        catch(IOException ioexception)
        {
            Log2.logError("WebXmsLoginActivity", "Exception on getting code: " + ioexception.toString());
        }
        return webxmscoderesult;
    }

    @Override
    protected final void onPreExecute()
    {
        super.onPreExecute();
        // onShown runs before the LOADING state is shown.
        this.activity.onShown();
        this.activity.showState(WebXmsLoginActivity.States.LOADING);
    }

    @Override
    protected final void onTaskCancelled()
    {
        super.onTaskCancelled();
        this.activity.setRetrieveTask(null);
        // Cancelling restores the state shown before loading began.
        this.activity.showState(this.activity.previousState);
    }
}

/*
 * Requests a web login code and shows the result. onPreExecute marks the screen LOADING,
 * showNextDialog fetches the code, and onPostExecute delivers it or switches to ERROR. Cancelling
 * restores the activity's previousState. Each end clears the activity's retrieve task.
 */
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
     * Set only when a ProtocolException2 is accepted by the event dispatcher. Being volatile, the
     * value written during the request is visible where onPostExecute reads it.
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
        // The retrieve task is cleared before the result is handled, on success and on failure
        // alike.
        WebXmsLoginActivity.clearRetrieveTask(this.activity, null);
        if(webxmscoderesult != null)
        {
            WebXmsLoginActivity.deliverResult(this.activity, webxmscoderesult);
        } else
        {
            WebXmsLoginActivity.changeState(this.activity, WebXmsLoginActivity.States.ERROR);
            // A null result means the request failed. The retry dialog is skipped only when
            // accept returned true; IO errors always lead to it.
            if(!this.shouldRetry)
                WebXmsLoginActivity.showErrorDialog(this.activity);
        }
    }

    private Client.WebXmsCodeResult showNextDialog()
    {
        Client.WebXmsCodeResult webxmscoderesult = null;
        try
        {
            XmsControl.getInstance().getClient();
            webxmscoderesult = Client.requestWebXmsCode();
        }
        catch(ProtocolException2 protocolexception)
        {
            // The code result stays null here, so onPostExecute takes the ERROR path; the
            // dispatcher's answer decides whether the error dialog follows.
            this.shouldRetry = XmsControl.getInstance().getEventDispatcher().accept(protocolexception);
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
        this.activity.onShown();
        WebXmsLoginActivity.changeState(this.activity, WebXmsLoginActivity.States.LOADING);
    }

    @Override
    protected final void onTaskCancelled()
    {
        // Cancellation returns the screen to previousState rather than ERROR, and shows no error
        // dialog.
        super.onTaskCancelled();
        WebXmsLoginActivity.clearRetrieveTask(this.activity, null);
        WebXmsLoginActivity.changeState(this.activity, this.activity.previousState);
    }
}

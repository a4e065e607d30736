package com.ralnerex.android.xms.ui;

import android.os.CountDownTimer;

import com.ralnerex.sdk.Client;

/**
 * Counts down the remaining validity of a WebXMS code, ticking once per second.
 */
final class WebXmsCountdownTimer extends CountDownTimer {
    final WebXmsLoginActivity activity;
    Client.WebXmsCodeResult codeResult;

    public WebXmsCountdownTimer(WebXmsLoginActivity webxmsloginactivity, Client.WebXmsCodeResult webxmscoderesult)
    {
        // The duration is the remaining seconds in milliseconds, e.g. 90 seconds gives 90000 ms,
        // with one tick every 1000 ms.
        super(1000L * Long.valueOf(webxmscoderesult.getRemainingSeconds()).longValue(), 1000L);
        this.activity = webxmsloginactivity;
        this.codeResult = webxmscoderesult;
        // Shows the full value at once, before the first tick.
        WebXmsLoginActivity.showTimeLeft(webxmsloginactivity, webxmscoderesult.getRemainingSeconds());
    }

    @Override
    public final void onTick(long l)
    {
        // Integer division rounds down, so 4999 ms left shows as 4.
        WebXmsLoginActivity.showTimeLeft(this.activity, (int)(l / 1000L));
    }

    @Override
    public final void onFinish()
    {
        // The expired code is dropped with the timer, so it is not saved and shown again.
        this.activity.onShown();
        WebXmsLoginActivity.changeState(this.activity, WebXmsLoginActivity.States.EXPIRED);
    }
}

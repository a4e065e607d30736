package com.google.android.gms.common;

import android.app.PendingIntent;

/**
 * Stand-in for Google Play Services' ConnectionResult (obfuscated name as the code uses it): an
 * error code, 0 meaning success (a() = isSuccess, under both names as the code calls it).
 */
public class a_2 {

    private final int errorCode;

    public a_2(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
    }

    public boolean a() {
        return isSuccess();
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

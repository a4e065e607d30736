/*
 * Receives service-state changes and publishes each one to SmsUtils under SmsUtils.lock, waking
 * any thread blocked in isSmsServiceReady.
 */
package com.ralnerex.android.commons;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import com.ralnerex.util.Log2;

final class ServiceStateListener extends PhoneStateListener {

    final PhoneStateListenerInstaller installer;
    
    ServiceStateListener(PhoneStateListenerInstaller installer) {
        this.installer = installer;
    }
    
    @Override
    public final void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);

        Log2.debug("SmsUtils", "onServiceStateChanged --> " + serviceState);
        synchronized (SmsUtils.lock) {
            SmsUtils.lastServiceState = serviceState;
            Log2.debug("SmsUtils", "setLastKnownServiceState --> " + serviceState);
            if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
                // Only ever sets phoneCapable to true; an out-of-service state leaves the earlier
                // value.
                SmsUtils.phoneCapable = Boolean.TRUE;
            }
            // Wakes the wait loop in isSmsServiceReady, which stops once lastServiceState is
            // non-null.
            SmsUtils.lock.notifyAll();
        }
    }
}

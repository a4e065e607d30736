/*
 * When run, creates the shared phone-state listener and stores it in SmsUtils.
 */
package com.ralnerex.android.commons;

final class PhoneStateListenerInstaller implements Runnable {

    @Override
    public final void run() {
        SmsUtils.phoneStateListener = new ServiceStateListener(this);
    }
    
    
}

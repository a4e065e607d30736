/*
 * Receives the MediaEvent MediaControl sends after each upload succeeds or fails.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.events.MediaEvent;

public interface MediaEventListener
{
    void mediaStateChanged(MediaEvent me);
}

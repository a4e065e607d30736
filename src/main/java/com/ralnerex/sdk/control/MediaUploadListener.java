/*
 * Marks listeners that receive MediaEvent notifications through the generic EventListener
 * contract.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.events.EventListener;
import com.ralnerex.sdk.events.MediaEvent;

public interface MediaUploadListener extends EventListener<MediaEvent> {
}

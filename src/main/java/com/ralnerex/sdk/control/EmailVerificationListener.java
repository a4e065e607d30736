package com.ralnerex.sdk.control;

import com.ralnerex.sdk.events.EmailVerificationEvent;
import com.ralnerex.sdk.events.EventListener;

/**
 * Listener for email verification events.
 */
public interface EmailVerificationListener extends EventListener<EmailVerificationEvent> {
}

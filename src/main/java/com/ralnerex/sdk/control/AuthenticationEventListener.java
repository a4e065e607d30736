/*
 * Typed listener for AuthenticationEvent, fixing EventListener's type parameter.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.events.AuthenticationEvent;
import com.ralnerex.sdk.events.EventListener;

public interface AuthenticationEventListener extends EventListener<AuthenticationEvent>
{
}

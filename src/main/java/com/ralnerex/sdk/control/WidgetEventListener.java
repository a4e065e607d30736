/*
 * Typed listener for WidgetEvent, fixing EventListener's type parameter.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.events.EventListener;
import com.ralnerex.sdk.events.WidgetEvent;

public interface WidgetEventListener extends EventListener<WidgetEvent>
{
}

/*
 * Receives the server result of a create action sent by WidgetController.createWidget. On failure
 * it publishes a CREATION_FAILURE event carrying the widget id, the descriptor's type and the
 * error. On success it publishes nothing to listeners and only records an analytics event with the
 * descriptor's type and name.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.sdk.ActionResult;
import com.ralnerex.sdk.ResultCallback;
import com.ralnerex.sdk.events.WidgetEvent;
import com.ralnerex.sdk.model.WidgetDescriptor;
import com.ralnerex.util.EventParams;
import com.ralnerex.util.Log2;

final class WidgetCreateCallback implements ResultCallback
{
    final WidgetController controller;
    final String widgetId;
    final WidgetDescriptor descriptor;

    WidgetCreateCallback(WidgetController controller, String widgetId, WidgetDescriptor descriptor)
    {
        this.controller = controller;
        this.widgetId = widgetId;
        this.descriptor = descriptor;
    }

    @Override
    public final void onResult(ActionResult result)
    {
        Log2.debug(WidgetController.logTag, "Result for createWidget() :: widgetId == " + widgetId + ":" + result);
        // Only the failure branch reaches listeners, so a successful creation is visible to them
        // only through later widget data.
        if (!result.isOk()) {
            controller.publishEvent(new WidgetEvent(WidgetEvent.Type.CREATION_FAILURE, widgetId, descriptor.getType(), result.getError()));
        } else {
            EventParams params = new EventParams();
            params.put("type", descriptor.getType());
            params.put("name", descriptor.getName());
            FlurryLogger.getInstance().logEventWithParams(FlurryLogger.EventType.WIDGET_CREATION_SUCCESS, params);
        }
    }
}

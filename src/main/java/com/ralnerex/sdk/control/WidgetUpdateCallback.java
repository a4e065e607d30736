/*
 * Reports the outcome of a notification update sent by updateWidget. Only a failed result produces
 * an event, UPDATE_FAILURE with the widget's id, type and error; a successful result is logged and
 * nothing is published.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.ActionResult;
import com.ralnerex.sdk.ResultCallback;
import com.ralnerex.sdk.events.WidgetEvent;
import com.ralnerex.sdk.model.Widget;
import com.ralnerex.util.Log2;

final class WidgetUpdateCallback implements ResultCallback
{
    final WidgetController controller;
    final Widget widget;

    WidgetUpdateCallback(WidgetController controller, Widget widget)
    {
        this.controller = controller;
        this.widget = widget;
    }

    @Override
    public final void onResult(ActionResult result)
    {
        Log2.debug(WidgetController.logTag, "Result for udpateWidget() :: widgetId == " + widget.getWidgetId() + ":" + result);
        if (!result.isOk()) {
            controller.publishEvent(new WidgetEvent(WidgetEvent.Type.UPDATE_FAILURE, widget.getWidgetId(), widget.getWidgetType(), result.getError()));
        }
    }
}

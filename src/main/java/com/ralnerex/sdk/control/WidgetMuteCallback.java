/*
 * Completes a mute or unmute request started by setWidgetMuted. Only on an ok result does it write
 * the requested state into the controller's mute cache and publish MUTED or UNMUTED. A failed
 * result is only logged, so the cache keeps its earlier entry or stays empty, and later reads fall
 * back to the server.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.ActionResult;
import com.ralnerex.sdk.ResultCallback;
import com.ralnerex.sdk.events.WidgetEvent;
import com.ralnerex.sdk.model.Widget;
import com.ralnerex.util.Log2;

final class WidgetMuteCallback implements ResultCallback
{
    final WidgetController controller;
    final String networkWidgetId;
    final boolean muted;
    final Widget widget;

    WidgetMuteCallback(WidgetController controller, String networkWidgetId, boolean muted, Widget widget)
    {
        this.controller = controller;
        this.networkWidgetId = networkWidgetId;
        this.muted = muted;
        this.widget = widget;
    }

    @Override
    public final void onResult(ActionResult result)
    {
        Log2.debug(WidgetController.logTag, "muteWidget result: " + result);
        if (result.isOk()) {
            controller.muteStatusCache.put(networkWidgetId, muted);
            controller.publishEvent(new WidgetEvent(muted ? WidgetEvent.Type.MUTED : WidgetEvent.Type.UNMUTED, widget.getWidgetId(), widget.getWidgetType()));
        }
    }
}

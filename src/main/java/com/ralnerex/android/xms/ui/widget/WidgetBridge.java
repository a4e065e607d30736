/*
 * Callbacks for a widget closing, sending data or info, and being muted or unmuted; all but the
 * mute pair take the widget id.
 */
package com.ralnerex.android.xms.ui.widget;

interface WidgetBridge {
    public void onWidgetClosed(String widgetId);

    public void onWidgetData(String widgetId, String data);

    public void onWidgetInfo(String widgetId, String title, String displayString, String wcId, String initiator, boolean initiatedWte);

    public void onWidgetMuted();

    public void onWidgetUnmuted();
}

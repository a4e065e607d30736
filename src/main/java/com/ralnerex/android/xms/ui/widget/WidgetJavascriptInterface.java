/*
 * Object exposed to the widget web page. Each @JavascriptInterface method forwards the call to the
 * single attached WidgetBridge, or drops it when none is attached. Page calls map to bridge
 * callbacks as follows: groupWidgetClose to onWidgetUnmuted, requestGroupUserData to
 * onWidgetMuted, addEventToCalendar to onWidgetInfo, groupWidgetCreate to onWidgetData, and
 * groupWidgetUpdate to onWidgetClosed.
 */
package com.ralnerex.android.xms.ui.widget;

import android.webkit.JavascriptInterface;

class WidgetJavascriptInterface {
    private WidgetBridge listener = null;

    public void addListener(WidgetBridge listener2) {
        this.listener = listener2;
    }

    public void removeListener(WidgetBridge widgetBridge) {
        // Clears the listener whatever bridge is passed, since only one is held.
        this.listener = null;
    }

    @JavascriptInterface
    public void groupWidgetClose() {
        if (this.listener != null) {
            this.listener.onWidgetUnmuted();
        }
    }

    @JavascriptInterface
    public void requestGroupUserData() {
        if (this.listener != null) {
            this.listener.onWidgetMuted();
        }
    }

    @JavascriptInterface
    public void addEventToCalendar(String title, String description, String location, String beginDate, String endDate,
            boolean allDay) {
        if (this.listener != null) {
            this.listener.onWidgetInfo(title, description, location, beginDate, endDate, allDay);
        }
    }

    @JavascriptInterface
    public void groupWidgetCreate(String title, String description) {
        if (this.listener != null) {
            this.listener.onWidgetData(title, description);
        }
    }

    @JavascriptInterface
    public void groupWidgetUpdate(String idString) {
        if (this.listener != null) {
            this.listener.onWidgetClosed(idString);
        }
    }
}

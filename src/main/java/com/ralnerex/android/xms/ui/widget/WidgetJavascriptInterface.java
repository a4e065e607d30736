package com.ralnerex.android.xms.ui.widget;

class WidgetJavascriptInterface {
    private WidgetBridge listener = null;

    public void addListener(WidgetBridge listener2) {
        this.listener = listener2;
    }

    public void removeListener(WidgetBridge widgetBridge) {
        this.listener = null;
    }

    public void groupWidgetClose() {
        if (this.listener != null) {
            this.listener.onWidgetUnmuted();
        }
    }

    public void requestGroupUserData() {
        if (this.listener != null) {
            this.listener.onWidgetMuted();
        }
    }

    public void addEventToCalendar(String title, String description, String location, String beginDate, String endDate,
            boolean allDay) {
        if (this.listener != null) {
            this.listener.onWidgetInfo(title, description, location, beginDate, endDate, allDay);
        }
    }

    public void groupWidgetCreate(String title, String description) {
        if (this.listener != null) {
            this.listener.onWidgetData(title, description);
        }
    }

    public void groupWidgetUpdate(String idString) {
        if (this.listener != null) {
            this.listener.onWidgetClosed(idString);
        }
    }
}

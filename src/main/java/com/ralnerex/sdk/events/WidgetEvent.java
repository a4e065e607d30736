/*
 * Widget failures and mute changes, tagged with a widget id and detail text.
 */
package com.ralnerex.sdk.events;

public final class WidgetEvent extends Event<WidgetEvent.Type> {

    public enum Type {

        CREATION_FAILURE,
        UPDATE_FAILURE,
        MUTED,
        UNMUTED

    }

    private final String widgetId;
    private final String detail;
    
    public WidgetEvent(final Type type, final String widgetId, final String detail) {
        this(type, widgetId, detail, null);
    }

    /**
     * The exception, not the detail, is passed to Event as data; the three-argument form passes
     * null.
     */
    public WidgetEvent(final Type type, final String widgetId, final String detail, final Exception exception) {
        super(type, exception);
        this.widgetId = widgetId;
        this.detail = detail;
    }
    
    public String getWidgetId() { return widgetId; }

    /**
     * Prints the type and widget id only.
     */
    public String toString() {
        return "WidgetEvent: " + getType() + " for " + widgetId;
    }

}

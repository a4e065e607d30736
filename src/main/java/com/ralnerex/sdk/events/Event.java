package com.ralnerex.sdk.events;

/**
 * Base class for events fired by the SDK, carrying a type and optional data.
 */
public class Event<E extends Enum<?>> {

    private final E type;
    private final Object data;

    /**
     * The data is null when only a type is given.
     */
    public Event(E type) {
        this(type, null);
    }

    public Event(E type, Object data) {
        this.type = type;
        this.data = data;
    }

    public final E getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}

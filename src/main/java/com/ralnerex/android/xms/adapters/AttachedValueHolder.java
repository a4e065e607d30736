package com.ralnerex.android.xms.adapters;

/**
 * Abstract holder for a single value.
 */
public abstract class AttachedValueHolder
{
    private Object value;

    public final void setValue(Object obj)
    {
        value = obj;
    }

    public final Object getValue()
    {
        return value;
    }
}

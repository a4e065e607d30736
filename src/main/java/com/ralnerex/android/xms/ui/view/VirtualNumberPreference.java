package com.ralnerex.android.xms.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;

import com.ralnerex.android.xms.R;

/**
 * The settings row of the virtual (SMS forwarding) number: the number as summary and the
 * operator's branding as icon.
 */
public class VirtualNumberPreference extends Preference {

    public VirtualNumberPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.settings_virtual_number);
    }

    public final void setBranding(final Drawable branding) {
        setIcon(branding);
    }
}

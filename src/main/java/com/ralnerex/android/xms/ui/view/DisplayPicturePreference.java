package com.ralnerex.android.xms.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ralnerex.android.xms.R;

/**
 * The settings row of the own profile picture, with a spinner while a new picture is on its way.
 */
public class DisplayPicturePreference extends com.ralnerex.android.xms.ui.DisplayPicturePreference {
    private boolean loading;

    public DisplayPicturePreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setLoading(final boolean loading) {
        this.loading = loading;
        notifyChanged();
    }

    /**
     * Binds the row again, which reads the current picture.
     */
    public final void refreshPicture() {
        notifyChanged();
    }

    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);
        view.findViewById(R.id.progressBar).setVisibility(loading ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.setting_edit_display_pic_img).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    }
}

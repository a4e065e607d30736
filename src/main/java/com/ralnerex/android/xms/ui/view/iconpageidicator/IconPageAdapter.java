/*
 * Contract the pager's adapter must meet for BitmapIconPageIndicator: a tab count and a way to
 * fill each tab's ImageView.
 */
package com.ralnerex.android.xms.ui.view.iconpageidicator;

import android.content.Context;
import android.widget.ImageView;

public interface IconPageAdapter {
    void loadIcon(Context context, int position, ImageView icon);

    int getCount();
}

/*
 * A paged screen that hands the base pager activity a fixed layout id and two whats_new page
 * layouts.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.android.commons.ui.PreziActivity;
import com.ralnerex.android.xms.R;

public class WhatsNewActivity extends PreziActivity {
    @Override
    protected final int getLayoutId() {
        return 2130903223;
    }

    @Override
    protected final int[] getPageIds() {
        return new int[]{R.layout.whats_new_1, R.layout.whats_new_2};
    }
}

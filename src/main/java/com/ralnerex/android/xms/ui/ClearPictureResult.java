/*
 * Applies the outcome of clearing the display picture on the UI thread, then saves data changes,
 * ends the preference's loading state and redraws the settings list.
 */
package com.ralnerex.android.xms.ui;

import com.ralnerex.android.xms.XmsControl;

final class ClearPictureResult implements Runnable {
    final ClearPictureTask owner;
    final boolean succeeded;

    ClearPictureResult(ClearPictureTask clearpicturetask, boolean flag)
    {
        owner = clearpicturetask;
        succeeded = flag;
    }

    @Override
    public final void run()
    {
        // The picture source becomes "none" only on success; the save, loading reset and redraw
        // below happen in both cases.
        if(succeeded)
            owner.owner.activity.setPictureSource("none");
        XmsControl.getInstance().getDataManager().saveChanges();
        owner.owner.activity.displayPicturePreference.setLoading(false);
        owner.owner.activity.getListView().invalidateViews();
    }
}

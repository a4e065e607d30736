/*
 * Asks the client router on a background thread whether the fragment's widget is muted. Back on
 * the UI thread, it stores the answer through setPinned and refreshes the action bar. An IO
 * failure is logged, a toast is shown, and null is passed on instead of a result.
 */
package com.ralnerex.android.xms.ui.widget;

import android.os.AsyncTask;

import com.ralnerex.android.commons.AndroidUtils;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.util.Log2;

import java.io.IOException;

final class MuteStatusFetchTask extends AsyncTask {
    private final WidgetViewFragment fragment;

    MuteStatusFetchTask(WidgetViewFragment widgetViewFragment) {
        fragment = widgetViewFragment;
    }

    @Override
    protected final Object doInBackground(Object[] notUsed) {
        return fetchMuteStatus();
    }

    @Override
    protected final void onPostExecute(Object object) {
        // Null here means the fetch failed; setPinned receives it unchanged.
        Boolean bool = (Boolean) object;
        fragment.widget.setPinned(bool);
        fragment.refreshActionBarItems2();
    }

    private Boolean fetchMuteStatus() {
        XmsControl xmsControl = XmsControl.getInstance();
        Boolean bool;
        try {
            bool = xmsControl.getClientRouter().isWidgetMuted(fragment.widget);
        } catch (IOException ioError) {
            Log2.error(WidgetViewFragment.TAG, "Error fetching widget mute status...", ioError);
            AndroidUtils.showToast(xmsControl.getAppContext(), 2131165357);
            bool = null;
        }
        return bool;
    }
}

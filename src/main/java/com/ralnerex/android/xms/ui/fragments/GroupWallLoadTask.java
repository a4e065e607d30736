/*
 * Loads a group wall's widgets off the main thread and updates the fragment's loading, error and
 * list views with the result. onPreExecute shows the loading state. doInBackground connects and
 * fetches the widgets for the group contact. onPostExecute stores the list in the fragment and
 * chooses which views to show. A null result means the fetch failed, and an empty list means the
 * wall has no widgets.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.os.AsyncTask;
import android.view.View;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.control.WidgetController;
import com.ralnerex.sdk.model.Widget;
import com.ralnerex.util.Log2;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

final class GroupWallLoadTask extends AsyncTask<Void, Void, List<Widget>> {
    final GroupWallFragment fragment;

    GroupWallLoadTask(final GroupWallFragment fragment1) {
        super();
        fragment = fragment1;
    }

    @Override
    protected final List<Widget> doInBackground(final Void params[]) {
        return loadWidgets();
    }

    @Override
    protected final void onPostExecute(final List<Widget> list) {
        // The fragment may have been detached while the fetch ran. Without an activity, none of
        // its views are touched.
        if (fragment.getActivity() == null) return;
        super.onPostExecute(list);
        fragment.widgets = list;
        // Null only comes from a caught failure in loadWidgets. Only the spinner is hidden, and a
        // status message is shown in its place.
        if (list == null) {
            fragment.loadingSpinner.setVisibility(View.GONE);
            fragment.statusText.setText(2131165809);
        } else if (list.size() > 0) {
            fragment.loadingPanel.setVisibility(View.GONE);
            fragment.progressContainer.setVisibility(View.GONE);
            fragment.updateWidgetList();
        } else {
            fragment.progressContainer.setVisibility(View.GONE);
            fragment.emptyText.setVisibility(View.GONE);
            fragment.loadingPanel.setVisibility(View.GONE);
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        fragment.showLoadingState();
    }

    /**
     * Each of the three failure types is logged under the fragment's tag and turned into null, so
     * onPostExecute sees a single error value.
     */
    private List<Widget> loadWidgets() {
        List<Widget> result;
        try {
            // Connects before fetching; both run on the background thread.
            XmsControl.getInstance().connectSafely();
            result = WidgetController.fetchWidgetsForGroup(fragment.groupChat.getContactId());
        } catch (ProtocolException2 e) {
            Log2.error(GroupWallFragment.TAG, e.getMessage(), e);
            result = null;
        } catch (IOException e1) {
            Log2.error(GroupWallFragment.TAG, e1.getMessage(), e1);
            result = null;
        } catch (JSONException e2) {
            Log2.error(GroupWallFragment.TAG, e2.getMessage(), e2);
            result = null;
        }
        return result;
    }
}

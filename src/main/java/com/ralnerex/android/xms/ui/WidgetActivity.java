/*
 * Hosts a widget fragment in one of two modes chosen by the intent action. ACTION_CREATE shows
 * WidgetCreateFragment, titled from the WidgetDescriptor extra, and any other action shows
 * WidgetViewFragment, titled from the Widget extra. FlurryLogger sessions span onStart to onStop,
 * and the home item finishes the screen.
 */
package com.ralnerex.android.xms.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.MenuItem;
import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.ui.fragments.WebFragment;
import com.ralnerex.android.xms.ui.widget.WidgetCreateFragment;
import com.ralnerex.android.xms.ui.widget.WidgetViewFragment;
import com.ralnerex.sdk.model.Widget;
import com.ralnerex.sdk.model.WidgetDescriptor;

public class WidgetActivity extends FragmentWrapperActivity {

    @Override
    protected final Fragment onShown() {
        Fragment fragment;
        if (isCreateAction()) {
            fragment = new WidgetCreateFragment();
        } else {
            fragment = new WidgetViewFragment();
        }
        return fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set title
        if (isCreateAction()) {
            // Create mode needs the descriptor extra, since its name is read directly, and view
            // mode likewise needs the widget extra.
            final WidgetDescriptor descriptor = getIntent().getParcelableExtra(WidgetCreateFragment.DESCRIPTOR_ARG);
            setTitle(descriptor.getName());
        } else {
            final Widget widget = getIntent().getParcelableExtra("com.ralnerex.android.xms.ui.WidgetViewFragment.WIDGET");
            setTitle(widget.getName());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryLogger.getInstance().startSession(this);
    }

    @Override
    public void onStop() {
        // The session is ended before super.onStop(), the reverse of onStart's order.
        FlurryLogger.getInstance().endSession(this);
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Configuration changes go to the fragment cast as WebFragment, so whichever fragment
        // onShown returned must be one.
        super.onConfigurationChanged(newConfig);
        ((WebFragment) getFragment()).onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean accept;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Only view mode sends RESULT_OK with its launching intent back; create mode sets
                // no result here before finishing.
                if (!isCreateAction()) {
                    setResult(RESULT_OK, getIntent());
                }
                finish();
                accept = true;
                break;

            default:
                accept = super.onMenuItemSelected(featureId, item);
                break;
        }

        return accept;
    }

    private boolean isCreateAction() {
        return "com.ralnerex.android.xms.ui.WidgetActivity.ACTION_CREATE".equals(getIntent().getAction());
    }

}

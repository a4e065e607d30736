/*
 * Base activity for the action bar. The home item acts as up and finishes the activity, the
 * settings item opens SettingsActivity, and the logo comes from the XmsControl analytics object.
 * Between onResume and onPause the activity is registered on the event bus, so cobranding
 * activation events refresh the logo.
 */
package com.ralnerex.android.xms.ui.base;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.ralnerex.android.cobranding.ActivationFlag;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.lifecycle.ResumeNotifier;
import com.ralnerex.android.xms.ui.SettingsActivity;
import com.ralnerex.sdk.events2.BusProvider;
import com.ralnerex.util.Log2;
import com.squareup.otto.Subscribe;

public abstract class ActionBarActivity extends AsyncTaskWithSpinnerActivity
{
    private static final String TAG = ActionBarActivity.class.getSimpleName();

    /**
     * Optional injected instance; when it is null, getXmsApp falls back to XmsControl.initialize.
     */
    private XmsControl xmsApp;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPause()
    {
        // Balances the register call made in onResume.
        BusProvider.getBus().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reports the resume and applies the logo before the bus registration lets events arrive.
        ResumeNotifier.onActivityResumed();
        onShown();
        BusProvider.getBus().register(this);
    }

    @Subscribe
    public void onCobrandingResourceProviderEvent(final ActivationFlag event)
    {
        Log2.debug(TAG, "onCobrandingResourceProviderEventCobranding resources available:" + event.enabled);
        final boolean enabled = event.enabled;
        // Reapplies the logo when cobranding availability changes; the enabled flag is only
        // logged.
        onShown();
    }

    private void onShown() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setLogo(getXmsApp().getAnalytics().getLogo());
        }
    }

    protected final XmsControl getXmsApp() {
        // The fallback result is not stored in xmsApp, so each call without an injected instance
        // goes through XmsControl.initialize again.
        return this.xmsApp == null ? XmsControl.initialize(getApplicationContext()) : this.xmsApp;
    }

    /**
     * Sets the instance returned by {@link #getXmsApp()}.
     *
     * @param xmsApp the {@link XmsControl} to use
     */
    protected final void setXmsApp(XmsControl xmsApp)
    {
        this.xmsApp = xmsApp;
    }

    /**
     * Finishes the activity on the home item and opens the settings on the settings item.
     * */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result;
        final int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            finish();
            result = true;
        } else if (itemId == 2131362340) { // Settings
            // REORDER_TO_FRONT brings an existing SettingsActivity in this task to the front
            // instead of stacking a new one.
            startActivity(new Intent(this.getApplicationContext(), SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            result = true;
        } else {
            // Other items go to the superclass, and its result is returned.
            result = super.onMenuItemSelected(featureId, item);
        }

        return result;
    }
}

/*
 * Forwards activity lifecycle calls and activity results to a Facebook SDK UiLifecycleHelper, each
 * one after the superclass has handled it. Every forward is guarded by a null check on the helper
 * field.
 */
package com.ralnerex.android.xms.ui.base;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.UiLifecycleHelper;

public abstract class FacebookEnabledActionBarActivity extends ActionBarActivity
{
    private UiLifecycleHelper facebookHelper;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the field left null, as it is here, the guard below and each later guarded forward
        // do nothing.
        this.facebookHelper = null;
        if (this.facebookHelper != null) {
            this.facebookHelper.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (this.facebookHelper != null) {
            this.facebookHelper.onResume();
        }
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        if (this.facebookHelper != null) {
            this.facebookHelper.onPause();
        }
    }


    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.facebookHelper != null) {
            this.facebookHelper.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.facebookHelper != null) {
            this.facebookHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (this.facebookHelper != null) {
            this.facebookHelper.onDestroy();
        }
    }
}

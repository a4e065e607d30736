package com.ralnerex.android.xms.ui.base;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ralnerex.android.xms.helpers.ActivityHolder;
import com.ralnerex.android.xms.helpers.DialogTask;

/**
 * A base activity that attaches itself to and detaches itself from {@link DialogTask} along its lifecycle.
 */
public class AsyncTaskWithSpinnerActivity extends SherlockFragmentActivity
{

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Attached here and again on every resume, because every pause detaches.
        DialogTask.attach(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        DialogTask.attachActivity(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        DialogTask.detach();
    }

    /**
     * @return an {@link ActivityHolder} created by {@link DialogTask} for this activity.
     */
    public final ActivityHolder getSpinnerState()
    {
        return DialogTask.createActivityHolder(this);
    }

}

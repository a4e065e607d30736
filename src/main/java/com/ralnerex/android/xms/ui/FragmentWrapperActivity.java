package com.ralnerex.android.xms.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.ui.base.ActionBarActivity;

/**
 * Superclass of all Activities dedicated to
 * host a single Fragment. It manages adding
 * the fragment instance to the Activity view
 * and passes the intent extras to it as
 * fragment arguments.
 *
 * @param <T> the type of the target Fragment.
 */
public abstract class FragmentWrapperActivity<T extends Fragment>
        extends ActionBarActivity {

    /**
     * Target fragment.
     */
    private T fragment;

    /**
     * Called when the activity is starting.
     * @param savedInstanceState if the activity is being re-initialized after
     *     previously being shut down then this Bundle contains the data it most
     *     recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it is null.</b>
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final FrameLayout container = new FrameLayout(this);
        // Id 1 must match the container id in transaction.add below.
        container.setId(1);

        setContentView(
            container,
            new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        );

        final FragmentManager fm = getSupportFragmentManager();
        // After recreation the existing fragment is found by tag and reused, so no duplicate is
        // added.
        fragment = (T) fm.findFragmentByTag("fragment");

        if (fragment == null) {
            final FragmentTransaction transaction = fm.beginTransaction();
            final Bundle extras = getIntent().getExtras();
            // onShown() is asked for a new fragment only when none exists. Intent extras become
            // its arguments; with no extras it gets none.
            fragment = onShown();
            if (extras != null) {
                fragment.setArguments(extras);
            }
            transaction.add(1, fragment, "fragment");
            transaction.commit();
        }
    }

    protected final T getFragment() {
        return fragment;
    }

    /**
     * Called when the activity will start interacting with the user.
     * At this point the activity is at the top of the activity stack,
     * with user input going to it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume; onPause clears the activity again.
        XmsControl.initialize(getApplicationContext()).setActivity(this);
    }

    /**
     * Called to create a target fragment.
     * @return a fragment instance.
     */
    protected abstract T onShown();

    /**
     * Called when the current activity is being paused and
     * the previous activity is being resumed.
     */
    @Override
    protected void onPause() {
        // The activity reference is cleared before super.onPause.
        XmsControl.initialize(getApplicationContext()).setActivity((Activity) null);
        super.onPause();
    }
}

/*
 * Supplies a new NearbyFragment to the wrapper activity each time onShown is called.
 */
package com.ralnerex.android.xms.ui;

import android.support.v4.app.Fragment;

import com.ralnerex.android.xms.ui.fragments.NearbyFragment;

public class NearbyActivity extends FragmentWrapperActivity {

    @Override
    protected final Fragment onShown() {
        return new NearbyFragment();
    }

}

/*
 * Hosts AddContactsFragment in the fragment wrapper and keeps an analytics session open through
 * FlurryLogger while the screen is visible. If the core control is not set up yet, it opens the
 * home screen. Activity results are passed straight to the fragment.
 */
package com.ralnerex.android.xms.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ralnerex.android.xms.FlurryLogger;
import com.ralnerex.android.xms.XmsControl;
import com.ralnerex.android.xms.helpers.ActivityHelper;
import com.ralnerex.android.xms.ui.fragments.AddContactsFragment;

public class AddContactsActivity extends FragmentWrapperActivity {

    private boolean needsSetup = false;

    @Override
    protected final Fragment onShown() {
        return new AddContactsFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An IllegalStateException from getInstance sends the user to the home screen and sets
        // needsSetup.
        try {
            XmsControl.getInstance();
        }
        catch (IllegalStateException e) {
            needsSetup = true;
            ActivityHelper.openHome((Context) this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The session starts in onStart and ends in onStop, so it matches visibility. The
        // add-contacts event is logged on every start, including a return from another screen.
        FlurryLogger.getInstance().startSession(this);
        FlurryLogger.getInstance().logEvent(FlurryLogger.EventType.ACT_ADD_CONTACTS);
    }

    @Override
    protected void onStop() {
        FlurryLogger.getInstance().endSession(this);

        super.onStop();
    }

    /**
     * getFragment is cast to AddContactsFragment, the type that onShown creates.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        ((AddContactsFragment)getFragment()).onActivityResult(
                requestCode, resultCode, resultData);
    }
}

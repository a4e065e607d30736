package com.ralnerex.android.xms.ui.view;

import android.content.Intent;

import com.ralnerex.android.xms.ui.FragmentWrapperActivity;
import com.ralnerex.android.xms.ui.fragments.GroupWallFragment;

/**
 * Hosts the group wall; the intent extras (CONTACT_ID, ARG_GROUP_HAS_MESSAGES) become the
 * fragment's arguments.
 */
public class GroupWallActivity extends FragmentWrapperActivity<GroupWallFragment> {

    @Override
    protected final GroupWallFragment onShown() {
        return new GroupWallFragment();
    }

    /**
     * The contact selection that the wall's add button starts (request 2) answers here; the
     * fragment adds the picked contacts.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK) {
            getFragment().handleSelectionResult(data);
        }
    }
}

package com.ralnerex.android.xms.ui.view;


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
}

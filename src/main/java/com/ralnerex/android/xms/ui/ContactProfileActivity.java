/*
 * Hosts ContactProfileFragment in the fragment wrapper. The screen closes itself when an activity
 * it started with request code 1 returns RESULT_OK, and it ignores every other result.
 */
package com.ralnerex.android.xms.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.ralnerex.android.xms.ui.fragments.ContactProfileFragment;

public class ContactProfileActivity extends FragmentWrapperActivity {

    @Override
    protected final Fragment onShown() {
        return new ContactProfileFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 1:
                finish();
                break;
            default:
                break;
            }
        }
    }
}

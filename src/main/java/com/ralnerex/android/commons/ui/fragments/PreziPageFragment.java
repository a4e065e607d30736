/*
 * A pager page that only inflates one layout. newInstance stores the layout ID in the arguments
 * bundle, onCreate reads it back into layoutId, and onCreateView inflates it. So the fragment must
 * come from newInstance, or carry a LAYOUT_ID argument, before onCreate runs.
 */
package com.ralnerex.android.commons.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PreziPageFragment extends Fragment {
    private int layoutId;

    public static final PreziPageFragment newInstance(int layoutId) {
        PreziPageFragment pageFragment = new PreziPageFragment();
        Bundle bundle = new Bundle(1);
        bundle.putInt("LAYOUT_ID", layoutId);
        pageFragment.setArguments(bundle);
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = getArguments().getInt("LAYOUT_ID");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.setUserVisibleHint(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout_ attributes on the XML root are not applied.
        return inflater.inflate(layoutId, null);
    }
}

/*
 * Shows the stamps of one category as a grid. newInstance stores the category in the fragment
 * arguments. The grid adapter built in onCreateView gets the fragment itself, so it can read the
 * category back through getCategory.
 */
package com.ralnerex.android.xms.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ralnerex.android.xms.R;
import com.ralnerex.android.xms.ui.SelectStampActivity.StampCategory;

public class StampFragment extends SherlockFragment {
    public static StampFragment newInstance(final StampCategory category) {
        final StampFragment fragment = new StampFragment();
        final Bundle args = new Bundle();
        // The category is kept in the arguments so that it is restored when the system recreates
        // the fragment.
        args.putSerializable("stampCategory", category);
        fragment.setArguments(args);

        return fragment;
    }

    public final StampCategory getCategory() {
        // This needs the fragment to have been made by newInstance; without arguments,
        // getArguments returns null.
        return (StampCategory) getArguments().getSerializable("stampCategory");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.stamp_grid, container, false);
        final GridView grid = (GridView) view.findViewById(R.id.stamp_grid);
        grid.setAdapter(new StampGridAdapter(this));

        return view;
    }
}
